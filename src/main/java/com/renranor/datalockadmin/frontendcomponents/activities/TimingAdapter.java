/*
 * Shows a list of TimingData rows, each with the entry's time text and a selection icon that is
 * visible only when the entry is selected. getView reuses row views: it stores a ViewHolder as
 * each row's tag so that a recycled row skips the view lookups.
 */
package com.renranor.datalockadmin.frontendcomponents.activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renranor.datalock_resources.models.TimingData;
import com.renranor.datalock_resources.utils.AppLog;
import com.renranor.datalockadmin.R;

import java.util.ArrayList;

public class TimingAdapter extends ArrayAdapter<TimingData> {

    /**
     * This is the same list object passed to the superclass in the constructor, so getItem here
     * and getCount from the superclass both count the same collection.
     */
    ArrayList<TimingData> items = new ArrayList<>();
    Context mContext;

    public TimingAdapter(Context context, int textViewResourceId,
                         ArrayList<TimingData> objects) {

        super(context, textViewResourceId, objects);

        mContext = context;
        items = objects;
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        // A recycled row already carries its ViewHolder as its plain tag, so the three
        // findViewById lookups run only when a new row is inflated.
        if (convertView == null) {

            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            // Because the parent passed to inflate is null, the root layout params in row_timing
            // are not resolved against the list.
            convertView = vi.inflate(R.layout.row_timing, null);

            holder = new ViewHolder();
            holder.tv_timing = convertView.findViewById(R.id.tv_timing);
            holder.iv_selected = convertView.findViewById(R.id.iv_selected);
            holder.ll_row_root = convertView.findViewById(R.id.ll_row_root);

            convertView.setTag(holder);
            convertView.setTag(R.id.tv_timing, holder.tv_timing);
            convertView.setTag(R.id.iv_selected, holder.iv_selected);
            convertView.setTag(R.id.ll_row_root, holder.ll_row_root);

        }else {

            holder = (ViewHolder) convertView.getTag();
        }

        // Each bind stamps the current position on the views, because a recycled row may have been
        // showing a different item before.
        holder.tv_timing.setTag(position);
        holder.iv_selected.setTag(position);

        holder.tv_timing.setText(items.get(position).getTimeString());

        AppLog.e("TAG", "getView: .." + items.get(position).isSelected() +position);
        // Visibility is set in both branches because a recycled row keeps whatever visibility the
        // previous item left on it.
        if(items.get(position).isSelected()){
            holder.iv_selected.setVisibility(View.VISIBLE);
        }else {
            holder.iv_selected.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public TimingData getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    static class ViewHolder {

        TextView tv_timing;
        ImageView iv_selected;
        LinearLayout ll_row_root;
    }

}
