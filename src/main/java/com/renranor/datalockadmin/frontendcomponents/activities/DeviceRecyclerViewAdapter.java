/*
 * Shows scanned storage devices as swipeable list rows and turns a tap on a row into the next
 * provisioning step. Rows read their entries from a CopyOnWriteArrayList passed in by the owning
 * ProvisioningActivity. onBindViewHolder sets each row's name, address, status text and icons from
 * the entry's flags, and decides whether the right swipe is allowed. A tap either broadcasts an
 * action intent carrying the device address, asks the Bluetooth scan queue service for a firmware
 * version, or shows a one-button alert. Subclasses supply the lock and delete actions and the
 * "connection in progress" check; each gets the row's current adapter position.
 */
package com.renranor.datalockadmin.frontendcomponents.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.SettingsDataManager;
import com.renranor.datalockadmin.R;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Abstract so that the owning screen decides what locking, deleting and the connecting check mean.
 * mItemManger, inherited from RecyclerSwipeAdapter, keeps track of the open or closed state of
 * each row's swipe layout.
 */
public abstract class DeviceRecyclerViewAdapter extends RecyclerSwipeAdapter<DeviceRecyclerViewAdapter.DeviceViewHolder> {
    private ProvisioningActivity mContext;
    /**
     * Kept by reference, not copied, so getItemCount and every bind see whatever the caller has
     * added or removed. A CopyOnWriteArrayList can be changed on another thread without breaking
     * an iteration that is already running.
     */
    private CopyOnWriteArrayList<DeviceData> mDataset;
    private ProgressDialog progress;
    private int progressCount = 0;
    private BluetoothScanQueueService bluetoothScanQueueService;

    public DeviceRecyclerViewAdapter(ProvisioningActivity context, CopyOnWriteArrayList<DeviceData> objects,
                                     BluetoothScanQueueService bluetoothScanQueueService) {
        mContext = context;
        mDataset = objects;
        this.bluetoothScanQueueService = bluetoothScanQueueService;
        // Built with the activity as its context and made non-cancelable, so the user can't
        // dismiss it by tapping outside it or pressing back.
        progress = new ProgressDialog(mContext);
        progress.setMessage("Loading...");
        progress.setCancelable(false);
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    @Override
    public int getSwipeLayoutResourceId(int i) {
        // Every position uses the same view id, which the swipe library uses to find the
        // SwipeLayout inside each row.
        return R.id.sl_SwipeLayout;
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; passing the parent
        // still gives the row the right layout params.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_devices, parent, false);
        DeviceViewHolder vh = new DeviceViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final DeviceViewHolder viewHolder, int position) {
        // Captured as final so that the tap listener set up below acts on the entry bound in this
        // pass. The listeners are recreated on every bind, so a recycled holder never keeps acting
        // on an older device.
        final DeviceData item = mDataset.get(viewHolder.getAdapterPosition());
        String deviceName = item.getDeviceName();

        // A null or empty name falls back to the unknown_device string instead of being run
        // through getDisplayableName.
        if (deviceName != null && deviceName.length() > 0) {
            deviceName = AppConstants.getDisplayableName(deviceName);
            viewHolder.tv_DeviceName.setText(deviceName);
        } else {
            viewHolder.tv_DeviceName.setText(R.string.unknown_device);
        }

        viewHolder.tv_DeviceAddress.setText(item.getDeviceAddress());

        // The lock status holds a string resource id. A value of 0 means "no status" and gives
        // empty text, because getString(0) would throw Resources.NotFoundException.
        viewHolder.tv_Status.setText(item.getLockStatus() == 0 ? "" : mContext.getString(item.getLockStatus()));

        // Defaults are reset first because holders are recycled and may still show the previous
        // device's swipe and icon state. The swipe stays off unless the authenticated check below
        // turns it on.
        viewHolder.sl_SwipeLayout.setRightSwipeEnabled(false);
        viewHolder.iv_Inactivity.setVisibility(View.INVISIBLE);
        viewHolder.iv_Proximity.setVisibility(View.INVISIBLE);

        // Hide all the status icons if the status is disconnected
        if (item.getLockStatus() == R.string.Status_Disconnected) {
            viewHolder.iv_Status.setVisibility(View.INVISIBLE);
            viewHolder.iv_ReadOnly.setVisibility(View.INVISIBLE);
            viewHolder.iv_Inactivity.setVisibility(View.INVISIBLE);
            viewHolder.iv_Paired.setVisibility(View.INVISIBLE);
            viewHolder.tv_Encryption.setVisibility(View.INVISIBLE);
            viewHolder.tv_SecureSerialNo.setVisibility(View.INVISIBLE);
            viewHolder.iv_Proximity.setVisibility(View.INVISIBLE);
        } else { //status is scanned in screen
            viewHolder.iv_Status.setVisibility(View.VISIBLE);
            viewHolder.iv_ReadOnly.setVisibility(View.VISIBLE);
            viewHolder.iv_Inactivity.setVisibility(View.VISIBLE);
            viewHolder.iv_Paired.setVisibility(View.VISIBLE);
            viewHolder.tv_SecureSerialNo.setVisibility(View.VISIBLE);
            viewHolder.iv_Proximity.setVisibility(View.VISIBLE);
        }

        // GONE rather than INVISIBLE, so the completed marker leaves no blank space in rows that
        // haven't finished.
        if(item.isProcessCompleted) {
            viewHolder.processCompleted.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.processCompleted.setVisibility(View.GONE);
        }
        // The status icons are only meaningful once the device's status has been read. Otherwise
        // the else branch clears the status image, hides every flag icon and keeps the swipe off.
        if (item.isStatusFound()) {
            // These settings are stored per device, keyed by its address. The proximity icon shows
            // when step-away auto-lock is prohibited for this device.
            if (SettingsDataManager.getInstance(mContext, item.getDeviceAddress()).getStepAwayAutoLockProhibited()) {
                viewHolder.iv_Proximity.setVisibility(View.VISIBLE);
            } else {
                viewHolder.iv_Proximity.setVisibility(View.INVISIBLE);
            }
            if (item.isReadOnly()) {
                viewHolder.iv_ReadOnly.setVisibility(View.VISIBLE);
            } else {
                viewHolder.iv_ReadOnly.setVisibility(View.INVISIBLE);
            }
            // Right swipe is enabled only for authenticated devices. The locked branch
            // further down turns it off again, so that check must stay after this one.
            if (item.isAuthenticated()) {
                viewHolder.iv_Paired.setVisibility(View.VISIBLE);
                viewHolder.sl_SwipeLayout.setRightSwipeEnabled(true);
            } else {
                viewHolder.iv_Paired.setVisibility(View.INVISIBLE);
                viewHolder.sl_SwipeLayout.setRightSwipeEnabled(false);
            }
            if (item.isInActivityAutoLocked()) {
                viewHolder.iv_Inactivity.setVisibility(View.VISIBLE);
            } else {
                viewHolder.iv_Inactivity.setVisibility(View.INVISIBLE);
            }
            // The serial number appears only after a secure query, formatted through
            // lbl_SerialNumber. In every other case the text is cleared explicitly, so a recycled
            // row doesn't keep another device's serial.
            if (item.isSecureQueryPerformed()) {
                final String serialNumber = mDataset.get(position).getSerialNumber();
                if (!serialNumber.isEmpty()) {
                    viewHolder.tv_SecureSerialNo.setText(mContext.getResources().getString(R.string.lbl_SerialNumber, serialNumber));
                } else {
                    viewHolder.tv_SecureSerialNo.setText("");
                }
            } else {
                viewHolder.tv_SecureSerialNo.setText("");
            }

// device locked or unlocked
            viewHolder.tv_Status.setVisibility(View.VISIBLE);
            // Blank wins over locked or unlocked. It hides the paired icon but leaves the swipe as
            // the authenticated check set it. For example, a blank, authenticated device ends up
            // with the swipe on, the paired icon hidden and the Status_Blank text shown.
            if (item.isBlank()) {
                viewHolder.iv_Status.setImageResource(R.drawable.ic_blank);
                viewHolder.iv_Paired.setVisibility(View.INVISIBLE);
                viewHolder.tv_Status.setText(R.string.Status_Blank);

            } else {
                // A locked device always loses the right swipe and the paired icon, even when
                // authenticated. This is the case the comment above relies on.
                if (item.isDeviceLocked()) {
                    viewHolder.iv_Status.setImageResource(R.drawable.ic_locked);
                    viewHolder.sl_SwipeLayout.setRightSwipeEnabled(false);
                    viewHolder.iv_Paired.setVisibility(View.INVISIBLE);
                    viewHolder.tv_Status.setVisibility(View.VISIBLE);
                    viewHolder.tv_Status.setText(R.string.Status_Locked);
                } else {
                    viewHolder.iv_Status.setImageResource(R.drawable.ic_unlocked);
                    viewHolder.tv_Status.setVisibility(View.VISIBLE);
                    viewHolder.tv_Status.setText(R.string.Status_Unlocked);
                }
            }
        } else {
            // Resource id 0 clears the drawable from the status image.
            viewHolder.iv_Status.setImageResource(0);
            viewHolder.sl_SwipeLayout.setRightSwipeEnabled(false);
            viewHolder.iv_Paired.setVisibility(View.INVISIBLE);
            viewHolder.iv_Inactivity.setVisibility(View.INVISIBLE);
            viewHolder.iv_ReadOnly.setVisibility(View.INVISIBLE);
            viewHolder.iv_Proximity.setVisibility(View.INVISIBLE);
        }

        // The row is closed with animation before the subclass deletes it, and the position is
        // read at click time, so the current adapter position is used even if rows moved after
        // binding.
        viewHolder.fl_DeleteDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewHolder.sl_SwipeLayout.close(true);
                deleteDevice(viewHolder.getAdapterPosition(), viewHolder);
            }
        });

        TextUtils.isEmpty(mDataset.get(viewHolder.getAdapterPosition()).getDeviceID());

        // Row tap. It does nothing while the subclass reports a connection in progress. After
        // that, the path depends on whether a secure query was done. Each path sends a blank
        // device to password setup (directly or through the firmware lookup), warns about an
        // unlocked one, and sends a locked one to device-ID checking unless remote-management
        // enforcement forbids it.
        viewHolder.ll_cv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isDeviceConnecting()) {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.Alert_Please_Wait), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Secure path example: query done, ID fetched, status found, not blank, not
                // unlocked, step-away auto-lock off, the device is RM-enforced and the launching
                // intent has isRmEnforce true; this ends in the ACTION_START_CHECKING_DEVICE_ID
                // broadcast.
                if (item.isSecureQueryPerformed()) {

                    // The tap is refused until the device ID has been read, because the checks
                    // below depend on it.
                    if (!item.isDeviceIDFetched()) {
                        Toast.makeText(mContext, "Fetching Serial No.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // If the status hasn't been found yet, the tap on this path does nothing and
                    // shows no message.
                    if (item.isStatusFound()) {
                        if (item.isBlank()) {
                            // The action goes out as a broadcast carrying only the device address.
                            // Whatever receiver registers this action performs the next step.
                            Intent cpIntent = new Intent("com.renranor.datalockadmin.ACTION_START_CREATE_PASSWORD_ADMIN");
                            cpIntent.putExtra("com.renranor.datalock_bt.EXTRA_ADDRESS", item.getDeviceAddress());
                            mContext.sendBroadcast(cpIntent);
                        } else {
                            // An unlocked drive isn't provisioned; the user is told to unplug and
                            // replug it instead.
                            if (item.isUnlocked) {
                                AppConstants.ShowAlertWithOneButton(
                                        mContext.getString(R.string.Alert_ProvisioningAlert_Title),
                                        mContext.getString(R.string.Alert_Unplug_Plug_Provisioning_Message),
                                        mContext.getResources().getString(R.string.Alert_Ok),
                                        false,
                                        mContext);
                            } else {
                                // The app-wide setting (null address) is checked. When step-away
                                // auto-lock is on, device-ID checking starts at once and the
                                // RM-enforcement check is skipped.
                                if (SettingsDataManager.getInstance(mContext, null).getStepAwayAutoLock()) {
                                    Intent cdidIntent = new Intent("com.renranor.datalockadmin.ACTION_START_CHECKING_DEVICE_ID");
                                    cdidIntent.putExtra("com.renranor.datalock_bt.EXTRA_ADDRESS", item.getDeviceAddress());
                                    mContext.sendBroadcast(cdidIntent);
                                }
                                else {
                                    // An RM-enforced device only goes ahead if the intent that
                                    // launched the activity carried isRmEnforce true. If there is
                                    // no intent or no extra, the value stays false and a warning
                                    // alert is shown instead.
                                    if(item.isRmEnforced()){
                                        boolean isRmEnforce= false;
                                        if(mContext.getIntent()!=null){
                                            isRmEnforce= mContext.getIntent().getBooleanExtra("isRmEnforce",false);
                                        }
                                        if(isRmEnforce){
                                            Intent cdidIntent = new Intent("com.renranor.datalockadmin.ACTION_START_CHECKING_DEVICE_ID");
                                            cdidIntent.putExtra("com.renranor.datalock_bt.EXTRA_ADDRESS", item.getDeviceAddress());
                                            mContext.sendBroadcast(cdidIntent);
                                        }else{
                                            AppConstants.ShowAlertWithOneButton(
                                                    mContext.getResources().getString(R.string.Alert_Warning_Title),
                                                    mContext.getResources().getString(R.string.Alert_Cant_Provisioned_RM_Drive),
                                                    mContext.getResources().getString(R.string.Alert_Ok),
                                                    false,
                                                    mContext);
                                        }
                                    }else{
                                        Intent cdidIntent = new Intent("com.renranor.datalockadmin.ACTION_START_CHECKING_DEVICE_ID");
                                        cdidIntent.putExtra("com.renranor.datalock_bt.EXTRA_ADDRESS", item.getDeviceAddress());
                                        mContext.sendBroadcast(cdidIntent);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a secure query, neither the fetched-ID check nor the found-status
                    // check is made. A blank device clears this address's admin-password-set flag
                    // and asks the scan queue service for its firmware version, instead of
                    // broadcasting password creation.
                    if (item.isBlank()) {
                        SettingsDataManager.getInstance(mContext, mDataset.get(viewHolder.getAdapterPosition()).getDeviceAddress()).setAdminPasswordAlreadySet(false);
                        bluetoothScanQueueService.getFirmwareVersion(item.getDeviceAddress());
                    } else {
                        // Same decision as the secure path, but the alert uses the
                        // Alert_Unplug_Drive_Message text.
                        if (item.isUnlocked) {
                            AppConstants.ShowAlertWithOneButton(
                                    mContext.getString(R.string.Alert_ProvisioningAlert_Title),
                                    mContext.getString(R.string.Alert_Unplug_Drive_Message),
                                    mContext.getResources().getString(R.string.Alert_Ok),
                                    false,
                                    mContext);
                        } else {
                            // From here on the steps match the secure path: the step-away
                            // auto-lock check first, then the RM-enforcement check against the
                            // launching intent.
                            if (SettingsDataManager.getInstance(mContext, null).getStepAwayAutoLock()) {
                                Intent cdidIntent = new Intent("com.renranor.datalockadmin.ACTION_START_CHECKING_DEVICE_ID");
                                cdidIntent.putExtra("com.renranor.datalock_bt.EXTRA_ADDRESS", item.getDeviceAddress());
                                mContext.sendBroadcast(cdidIntent);
                            }
                            else {
                                if(item.isRmEnforced()){
                                    boolean isRmEnforce= false;
                                    if(mContext.getIntent()!=null){
                                        isRmEnforce= mContext.getIntent().getBooleanExtra("isRmEnforce",false);
                                    }
                                    if(isRmEnforce){
                                        Intent cdidIntent = new Intent("com.renranor.datalockadmin.ACTION_START_CHECKING_DEVICE_ID");
                                        cdidIntent.putExtra("com.renranor.datalock_bt.EXTRA_ADDRESS", item.getDeviceAddress());
                                        mContext.sendBroadcast(cdidIntent);
                                    }else{
                                        AppConstants.ShowAlertWithOneButton(
                                                mContext.getResources().getString(R.string.Alert_Warning_Title),
                                                mContext.getResources().getString(R.string.Alert_Cant_Provisioned_RM_Drive),
                                                mContext.getResources().getString(R.string.Alert_Ok),
                                                false,
                                                mContext);
                                    }
                                }else{
                                    Intent cdidIntent = new Intent("com.renranor.datalockadmin.ACTION_START_CHECKING_DEVICE_ID");
                                    cdidIntent.putExtra("com.renranor.datalock_bt.EXTRA_ADDRESS", item.getDeviceAddress());
                                    mContext.sendBroadcast(cdidIntent);
                                }
                            }
                        }
                    }
                }
            }
        });

        // Like delete, this closes the swipe first and passes the click-time adapter position to
        // the subclass.
        viewHolder.fl_LockDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewHolder.sl_SwipeLayout.close(true);
                onLockDevice(viewHolder.getAdapterPosition());
            }
        });

        // Registers the row with the swipe library's item manager, so the open or closed state
        // follows the position and not the recycled view.
        mItemManger.bindView(viewHolder.itemView, viewHolder.getAdapterPosition());
    }

    protected abstract void onLockDevice(int adapterPosition);

    /**
     * Checked on every row tap. Returning true blocks the tap and shows the please-wait toast.
     */
    protected abstract boolean isDeviceConnecting();

    /**
     * Receives the holder as well as the position, so the subclass can work on the row's views.
     */
    protected abstract void deleteDevice(int adapterPosition, DeviceViewHolder viewHolder);

    /**
     * Looks up each row's child views once per inflated row, so binding doesn't repeat the
     * findViewById calls.
     */
    public static class DeviceViewHolder extends RecyclerView.ViewHolder {
        private SwipeLayout sl_SwipeLayout;
        public TextView tv_DeviceName, tv_DeviceAddress, tv_Status, tv_Encryption;
        public ImageView iv_Status, iv_Paired, iv_Inactivity, iv_Proximity, iv_ReadOnly;
        public TextView btn_connect;
        public TextView tv_SecureSerialNo;
        public ImageView processCompleted;
        private FrameLayout fl_LockDevice;
        private FrameLayout fl_DeleteDevice;
        public LinearLayout ll_cv;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            tv_DeviceName = itemView.findViewById(R.id.tv_DeviceName);
            tv_DeviceAddress = itemView.findViewById(R.id.tv_DeviceAddress);
            tv_Status = itemView.findViewById(R.id.tv_Status);
            tv_Encryption = itemView.findViewById(R.id.tv_Encryption);
            iv_Status = itemView.findViewById(R.id.iv_Status);
            iv_Paired = itemView.findViewById(R.id.iv_Paired);
            // The serial number field is bound to the view id tv_new_serial_no, not one matching
            // its own name.
            tv_SecureSerialNo = itemView.findViewById(R.id.tv_new_serial_no);
            processCompleted = itemView.findViewById(R.id.process_status_image_view_row_device_item);
            iv_Inactivity = itemView.findViewById(R.id.iv_Inactivity);
            iv_Proximity = itemView.findViewById(R.id.iv_Proximity);
            iv_ReadOnly = itemView.findViewById(R.id.iv_ReadOnly);
            ll_cv = itemView.findViewById(R.id.ll_cv);
            sl_SwipeLayout = itemView.findViewById(R.id.sl_SwipeLayout);
            // In LayDown mode the bottom view stays in place and the surface slides off to uncover
            // it.
            sl_SwipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
            // Dragging from the left edge uncovers the bottom_wrapper view of this row.
            sl_SwipeLayout.addDrag(SwipeLayout.DragEdge.Left, sl_SwipeLayout.findViewById(R.id.bottom_wrapper));

            fl_LockDevice = itemView.findViewById(R.id.fl_LockDevice);
            fl_DeleteDevice = itemView.findViewById(R.id.fl_DeleteDevice);
            btn_connect=itemView.findViewById(R.id.btn_connect);
        }
    }
}
