// A small stand-in for the com.daimajia.swipe library (AndroidSwipeLayout), written for this
// project: only the members the app uses, with the behaviour the device list needs.
package com.daimajia.swipe.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.util.Attributes;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A RecyclerView adapter whose rows hold a SwipeLayout. Rows are recycled, so the open rows are
 * remembered by position, and each bind puts its row back in the state of its position.
 * Subclasses call mItemManger.bindView at the end of onBindViewHolder.
 */
public abstract class RecyclerSwipeAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public final SwipeItemManager mItemManger = new SwipeItemManager();

    /**
     * The id of the SwipeLayout inside the row at position.
     */
    public abstract int getSwipeLayoutResourceId(int position);

    public void setMode(Attributes.Mode mode) {
        mItemManger.mMode = mode;
    }

    /**
     * Keeps track of which positions are open and of the SwipeLayout each bound row uses.
     */
    public class SwipeItemManager implements SwipeLayout.SwipeListener {

        private Attributes.Mode mMode = Attributes.Mode.Single;
        private final Set<Integer> mOpenPositions = new HashSet<>();
        /**
         * Every SwipeLayout bound so far, with the position it shows now.
         */
        private final Map<SwipeLayout, Integer> mBoundPositions = new HashMap<>();

        /**
         * Finds the row's SwipeLayout and opens or closes it as its position was left.
         */
        public void bindView(View itemView, int position) {
            SwipeLayout swipeLayout = (SwipeLayout) itemView.findViewById(getSwipeLayoutResourceId(position));
            // The position is updated before the state is set, so the callbacks below refer to
            // it and not to the position this recycled row showed before.
            mBoundPositions.put(swipeLayout, position);
            swipeLayout.setSwipeListener(this);
            if (mOpenPositions.contains(position)) {
                swipeLayout.open();
                // The row stays closed when its swipe is now switched off, so it is forgotten.
                if (!swipeLayout.isOpen()) {
                    mOpenPositions.remove(position);
                }
            } else {
                swipeLayout.close(false);
            }
        }

        public void closeAllItems() {
            mOpenPositions.clear();
            for (SwipeLayout swipeLayout : mBoundPositions.keySet()) {
                swipeLayout.close(true);
            }
        }

        @Override
        public void onOpen(SwipeLayout layout) {
            if (mMode == Attributes.Mode.Single) {
                mOpenPositions.clear();
                for (SwipeLayout other : mBoundPositions.keySet()) {
                    if (other != layout) {
                        other.close(true);
                    }
                }
            }
            mOpenPositions.add(mBoundPositions.get(layout));
        }

        @Override
        public void onClose(SwipeLayout layout) {
            mOpenPositions.remove(mBoundPositions.get(layout));
        }
    }
}
