package com.renranor.datalock_resources.services;
import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.AsyncTask;
import android.os.Binder;
import android.util.Log;

import com.renranor.datalock_resources.R;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.AppLog;
import com.renranor.datalock_resources.utils.SampleGattAttributes;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs one command write per AsyncTask against a device found by Mac, and disconnects that device
 * when the write fails.
 */
public class BluetoothScanQueueService extends Service {
    
    private static String TAG = "Action";
    /**
     * These lists are read from AsyncTask worker threads and from the main thread, so
     * copy-on-write lets them be walked without locks.
     */
    private CopyOnWriteArrayList<DeviceData> deviceList = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<DeviceData> connectedDeviceCandidateList = new CopyOnWriteArrayList<>();
    
    /**
     * Writes 0x12 followed by the low byte of counter. If the write succeeds, it sends a "12
     * <counter>" local broadcast.
     */
    public class readResponse extends AsyncTask<String, Void, Boolean> {
        
        String Mac;
        String serialNumber;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        int counter;
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", true, getString(R.string.writing));
        }
        
        @Override
        protected Boolean doInBackground(String... strings) {
            // Any exception in here, such as a missing argument, a bad number or a failed lookup,
            // ends in false, so onPostExecute disconnects.
            try {
                Mac = strings[0];
                
                // Only the low 8 bits of counter reach the packet. For example, 5 gives {0x12,
                // 0x05} but 258 gives {0x12, 0x02}, while the broadcast still carries the full
                // decimal value.
                counter = Integer.parseInt(strings[1]);
                if (deviceList.size() > 0) {
                    mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                }
                // This get runs even when the list is empty. An empty list throws here, which
                // leads to the false result.
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                BluetoothGatt mBluetoothGatt = getGattObject(Mac);
                
                if (checkCharacNGatt(mGattCharacteristics, mBluetoothGatt)) {
                    
                    BluetoothGattCharacteristic characteristic = mGattCharacteristics.get(SampleGattAttributes.command_Characteristics_pos[0]).get(SampleGattAttributes.command_Characteristics_pos[1]);
                    byte[] packet = AppConstants.combineBytes(new byte[]{0x12}, new byte[]{(byte) counter});
                    
                    if (writeSuccessToCharac(characteristic, packet, mBluetoothGatt, "readResponse")) {
                        
                        if (deviceList.size() > 0) {
                            // The flag is set back to true only after a confirmed write, so a
                            // reader sees false for any attempt that failed or is still running.
                            deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                        }
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
        
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // The busy flag is cleared before anything else, so a later disconnect or broadcast
            // failure cannot leave the device marked busy.
            setDeviceBusy(Mac, false);
            Log.e(TAG, "onPostExecute: " + Mac + " : readResponse");
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", false, getString(R.string.writing));
            // Exceptions are swallowed here because this runs on the main thread, and a failed
            // disconnect or broadcast must not crash the app.
            try {
                if (!aBoolean) {
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);
                } else {
                    sentLocalBroadCast(Mac, "12 " + counter);
                }
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * Sends a single three-byte packet built in the order startCommand, startPull,
     * secureStartFast, then sends a "29 " broadcast if the write succeeds.
     */
    public class secureStart extends AsyncTask<String, Void, Boolean> {
        
        String Mac;
        String serialNumber;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", true, getString(R.string.writing));
        }
        
        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                Mac = strings[0];
                
                // Unlike readResponse, there is no size check, so an empty deviceList throws at
                // once and returns false.
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                
                BluetoothGatt mBluetoothGatt = getGattObject(Mac);
                if (checkCharacNGatt(mGattCharacteristics, mBluetoothGatt)) {
                    
                    BluetoothGattCharacteristic characteristic = mGattCharacteristics.get(SampleGattAttributes.command_Characteristics_pos[0]).get(SampleGattAttributes.command_Characteristics_pos[1]);
                    
                    byte[] startCommand = {0x29};
                    byte[] startPull = {0x2A};
                    byte[] secureStartFast = {0x06};
                    
                    byte[] packet = AppConstants.combineBytes(AppConstants.combineBytes(startCommand, startPull), secureStartFast);
                    
                    if (writeSuccessToCharac(characteristic, packet, mBluetoothGatt, "secureStart")) {
                        deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
        
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            setDeviceBusy(Mac, false);
            AppLog.e(TAG, "onPostExecute: " + Mac + " : secureStart");
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", false, getString(R.string.writing));
            
            try {
                if (!aBoolean) {
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);
                } else {
                    sentLocalBroadCast(Mac, "29 ");
                }
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * Can run for a device that is not yet in deviceList. When the deviceList lookup throws, the
     * connected-candidate list is used instead.
     */
    public class getDeviceID extends AsyncTask<String, Void, Boolean> {
        
        /**
         * This field is never read below. Inside doInBackground, the name data refers to the local
         * byte array.
         */
        DeviceData data;
        String Mac;
        String serialNumber;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        
        public getDeviceID(DeviceData deviceData) {
            super();
            this.data = deviceData;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        
        @Override
        protected Boolean doInBackground(final String... params) {
            try {
                Mac = params[0];
                // The fallback is driven by the exception alone. Any throw from the deviceList
                // lookup or the setter sends the call to the candidate list.
                try {
                    mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                    deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                } catch (Exception ex) {
                    mGattCharacteristics = connectedDeviceCandidateList.get(getGattObjectPositionCandidateList(Mac)).getmGattCharacteristics();
                    connectedDeviceCandidateList.get(getGattObjectPositionCandidateList(Mac)).setLatestCommandExecutedProperly(false);
                }
                BluetoothGatt mBluetoothGatt = getGattObject(Mac);
                if (checkCharacNGatt(mGattCharacteristics, mBluetoothGatt)) {
                    BluetoothGattCharacteristic characteristic = mGattCharacteristics.get(SampleGattAttributes.command_Characteristics_pos[0]).get(SampleGattAttributes.command_Characteristics_pos[1]);
                    byte[] data = {0x14};
                    
                    if (writeSuccessToCharac(characteristic, data, mBluetoothGatt, "getDeviceID")) {
                        
                        // The true flag must go to the same list the lookup fell back to, so the
                        // same try/catch order is repeated.
                        try {
                            deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                        } catch (Exception ex) {
                            connectedDeviceCandidateList.get(getGattObjectPositionCandidateList(Mac)).setLatestCommandExecutedProperly(true);
                        }
                        
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } catch (Exception ex) {
            }
            return false;
        }
        
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            setDeviceBusy(Mac, false);
            AppLog.e(TAG, "onPostExecute: " + Mac + " : getDeviceID");
            // This task sends no "true" progress broadcast in onPreExecute, but it still sends the
            // closing "false" one.
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", false, getString(R.string.writing));
            try {
                if (!aBoolean) {
                    AppLog.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);
                }
                
            } catch (Exception ex) {
            }
        }
    }
    
    /**
     * Writes the two bytes {84, 2} (0x54, 0x02) and keeps the same deviceList-then-candidate
     * fallback as getDeviceID.
     */
    public class GetFirmwareVersion extends AsyncTask<String, Void, Boolean> {
        
        String Mac;
        
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        
        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                Mac = strings[0];
                
                try {
                    mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                    deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                } catch (Exception ex) {
                    mGattCharacteristics = connectedDeviceCandidateList.get(getGattObjectPositionCandidateList(Mac)).getmGattCharacteristics();
                    connectedDeviceCandidateList.get(getGattObjectPositionCandidateList(Mac)).setLatestCommandExecutedProperly(false);
                }
                BluetoothGatt mBluetoothGatt = getGattObject(Mac);
                
                // The array is allocated before the check, but it is only filled and sent when
                // checkCharacNGatt passes.
                byte[] data = new byte[2];
                
                if (checkCharacNGatt(mGattCharacteristics, mBluetoothGatt)) {
                    BluetoothGattCharacteristic characteristic = mGattCharacteristics.get(SampleGattAttributes.command_Characteristics_pos[0]).get(SampleGattAttributes.command_Characteristics_pos[1]);
                    data[0] = 84;
                    data[1] = 2;
                    
                    if (writeSuccessToCharac(characteristic, data, mBluetoothGatt, "GetFirmwareVersion")) {
                        
                        try {
                            deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                        } catch (Exception ex) {
                            connectedDeviceCandidateList.get(getGattObjectPositionCandidateList(Mac)).setLatestCommandExecutedProperly(true);
                        }
                        
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } catch (Exception ex) {
                // Every failure returns false here, so onPostExecute always gets a non-null result
                // and disconnects.
                return false;
            }
        }
        
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // No settings-screen progress broadcast is sent for this task, either before the write
            // or after it.
            setDeviceBusy(Mac, false);
            AppLog.e(TAG, "onPostExecute: " + Mac + " : GetFirmwareVersion");
            try {
                if (!aBoolean) {
                    AppLog.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);
                }
                
            } catch (Exception ex) {
            }
        }
    }
    
    /**
     * Writes the single byte 50 (0x32) and uses the same deviceList-then-candidate fallback.
     */
    public class GetPackageDescription extends AsyncTask<String, Void, Boolean> {
        
        String Mac;
        
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        
        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                Mac = strings[0];
                
                try {
                    mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                    deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                } catch (Exception ex) {
                    mGattCharacteristics = connectedDeviceCandidateList.get(getGattObjectPositionCandidateList(Mac)).getmGattCharacteristics();
                    connectedDeviceCandidateList.get(getGattObjectPositionCandidateList(Mac)).setLatestCommandExecutedProperly(false);
                }
                
                BluetoothGatt mBluetoothGatt = getGattObject(Mac);
                
                byte[] data = new byte[1];
                
                if (checkCharacNGatt(mGattCharacteristics, mBluetoothGatt)) {
                    BluetoothGattCharacteristic characteristic = mGattCharacteristics.get(SampleGattAttributes.command_Characteristics_pos[0]).get(SampleGattAttributes.command_Characteristics_pos[1]);
                    // Every task writes to the characteristic at command_Characteristics_pos, so
                    // changing that pair changes where every command goes.
                    data[0] = 50;
                    if (writeSuccessToCharac(characteristic, data, mBluetoothGatt, "GetPackageDescription")) {
                        
                        try {
                            deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                        } catch (Exception ex) {
                            connectedDeviceCandidateList.get(getGattObjectPositionCandidateList(Mac)).setLatestCommandExecutedProperly(true);
                        }
                        
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } catch (Exception ex) {
                return false;
            }
        }
        
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // The busy flag is cleared whether or not the write succeeded, which frees the device
            // for the next queued command.
            setDeviceBusy(Mac, false);
            AppLog.e(TAG, "onPostExecute: " + Mac + " : PackageDescription");
            try {
                if (!aBoolean) {
                    AppLog.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);
                }
                
            } catch (Exception ex) {
            }
        }
    }
    
    // Binder that gives bound clients access to this service.
    public class BluetoothQueueServiceLocalBinder extends Binder {
        /**
         * Returns the running service instance itself, so bound clients share its device lists.
         */
        public BluetoothScanQueueService getService() {
            return BluetoothScanQueueService.this;
        }
    }
    
}
