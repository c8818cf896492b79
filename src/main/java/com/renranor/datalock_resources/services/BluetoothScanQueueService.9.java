package com.renranor.datalock_resources.services;
import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.AsyncTask;
import android.util.Log;

import com.renranor.datalock_resources.R;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.CPPUtils;
import com.renranor.datalock_resources.utils.Preferences;
import com.renranor.datalock_resources.utils.SampleGattAttributes;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Service that keeps one DeviceData entry per connected device and runs each secure command as an
 * AsyncTask against that entry. deviceList is a CopyOnWriteArrayList so background tasks and the
 * main thread can read it at the same time without a ConcurrentModificationException.
 */
public class BluetoothScanQueueService extends Service {
    private static String TAG = "Action";
    private CopyOnWriteArrayList<DeviceData> deviceList = new CopyOnWriteArrayList<>();

  /**
   * Sends command "1d" with a one-byte timing value. Expects params as MAC, timing (decimal),
   * session key, counter, admin flag. The command is encrypted with the key held on the device
   * entry, not with params[2].
   */
  public class secureSetInActivityTimeOut extends AsyncTask<String, Void, Boolean> {
        String Mac;
        String computesessionKeyC;
        String counter;
        boolean isAdminApp;
        String strTiming;
        int TimingValue;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_AUTOLOCK_SCREEN", true, getString(R.string.writing));
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                Mac = params[0];
                TimingValue = Integer.parseInt(params[1]);
                computesessionKeyC = params[2];
                counter = params[3];
                isAdminApp = Boolean.parseBoolean(params[4]);
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                // Cleared before any work so that an early return or an exception leaves the entry
                // marked as not executed. It is set to true only after the write succeeds.
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                BluetoothGatt mBluetoothGatt = getGattObject(Mac);

                if (!checkCharacNGatt(mGattCharacteristics, mBluetoothGatt)) {
                    return false;
                }

                // The timing byte is always two lowercase hex digits for values 0 to 255. For 0 to
                // 9, decimal and hex digits are the same, e.g. 5 gives "05". Larger values are
                // hex, e.g. 30 gives "1e" and 255 gives "ff".
                if (TimingValue <= 9) {
                    strTiming = "0" + TimingValue;
                } else {
                    strTiming = "" + Integer.toHexString(TimingValue);
                }

                // Only values 10 to 15 reach this with one digit, e.g. 12 gives "c", which becomes
                // "0c". Values above 255 give three or more digits and are not trimmed.
                if (strTiming.length() < 2) {
                    strTiming = "0" + strTiming;
                }
                // A counter that is not a number throws NumberFormatException here. The catch
                // turns this into false, and onPostExecute then disconnects.
                String payload = CPPUtils.encryptMessage("1d" + strTiming, Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());
                BluetoothGattCharacteristic mBluetoothGattCharacteristic = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                byte[] commandByte = CPPUtils.getStringByte(payload);
                boolean isSuccess = writeSuccessToCharac(mBluetoothGattCharacteristic, commandByte, mBluetoothGatt, "secureSetInActivityTimeOut");
                if (!isSuccess) {
                    return false;
                }
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        /**
         * Runs on the main thread. The busy flag is cleared before anything else, so it is
         * released on success and failure alike. The false broadcast pairs with the true one sent
         * in onPreExecute.
         */
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            setDeviceBusy(Mac, false);
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_AUTOLOCK_SCREEN", false, getString(R.string.writing));
            try {
                if (!aBoolean) {
                    //disconnect
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);
                } else {
                    int device_pos = getGattObjectPosition(Mac);
                    // A timing of 0 also clears the auto-locked state. The timing is stored as a
                    // decimal string, not the hex sent to the device, e.g. 30 is stored as "30".
                    if (TimingValue == 0) {
                        deviceList.get(device_pos).setInActivityAutoLocked(false);
                    }
                    deviceList.get(device_pos).setAutoLockTiming(TimingValue + "");


                }
            } catch (Exception e) {

            }


        }
    }

    /**
     * Sends command "2e" with "0060" when enabling and "0000" when disabling. Params are MAC,
     * enabled flag, session key, counter.
     */
    public class secureSetProximity extends AsyncTask<String, Void, Boolean> {
        String Mac;
        String computeSessionKeyC;
        String counter;
        boolean Enabled;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", true, getString(R.string.writing));
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                Mac = params[0];
                // Only "true" in any letter case enables. Any other text disables, and a missing
                // value throws and ends in false.
                Enabled = params[1].equalsIgnoreCase("true");
                computeSessionKeyC = params[2];
                counter = params[3];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                BluetoothGatt mBluetoothGatt = getGattObject(Mac);

                if (!checkCharacNGatt(mGattCharacteristics, mBluetoothGatt)) {
                    return false;
                }
                BluetoothGattCharacteristic mBluetoothGattCharacteristic = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);

                String payload = "";
                if (Enabled) {
                    payload = CPPUtils.encryptMessage("2e" + "0060", Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());
                } else
                    payload = CPPUtils.encryptMessage("2e" + "0000", Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());

                byte[] commandByte = CPPUtils.getStringByte(payload);
                boolean isSuccess = writeSuccessToCharac(mBluetoothGattCharacteristic, commandByte, mBluetoothGatt, "secureSetProximity");
                if (!isSuccess) {
                    return false;
                }
                // The preference is written only after the device accepted the write, so a failed
                // write leaves the stored setting unchanged. The key is built from the MAC passed
                // through AppConstants.removeCollons.
                Preferences.setValue(getApplicationContext(), "BOOL_PROXIMITY_AUTOLOCK_" + AppConstants.removeCollons(Mac), Enabled);
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // The busy flag is released before the possible disconnect below.
            setDeviceBusy(Mac, false);

            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", false, getString(R.string.writing));
            try {
                if (!aBoolean) {
                    //disconnect
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends command "33". Reads the MAC from params[0] and the counter from params[2]; params[1]
     * is not read.
     */
    public class GetNickName extends AsyncTask<String, Void, Boolean> {
        String Mac;
        String counter, computSessionKeyC;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                Mac = params[0];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                counter = params[2];
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);

                BluetoothGatt mBluetoothGatt = getGattObject(Mac);
                String lockStatus = "33";

                // Unlike the set commands, the payload is encrypted before the characteristic and
                // GATT check, so an encryption failure ends the task even when the check would
                // have failed.
                String payload = CPPUtils.encryptMessage(lockStatus, Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());
                if (!checkCharacNGatt(mGattCharacteristics, mBluetoothGatt)) {
                    Log.e(TAG, "doInBackground: checkCharacNGatt");
                    return false;
                }
                BluetoothGattCharacteristic mBluetoothGattCharacteristic = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                byte[] commandByte = CPPUtils.getStringByte(payload);

                boolean isSuccess = writeSuccessToCharac(mBluetoothGattCharacteristic, commandByte, mBluetoothGatt, "GetNickName");
                if (!isSuccess) {
                    return false;
                }

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            setDeviceBusy(Mac, false);
            Log.e(TAG, "onPostExecute: " + Mac + " : Get Nick Name");


            try {
                if (!aBoolean) {
                    //disconnect
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);
                }
            } catch (Exception e) {

            }
        }


    }

    /**
     * Sends command "19". It uses the same parameter layout as GetNickName: MAC in params[0],
     * counter in params[2].
     */
    public class GetLastAuth extends AsyncTask<String, Void, Boolean> {
        String Mac;
        String counter, computSessionKeyC;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                Mac = params[0];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                counter = params[2];
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);

                BluetoothGatt mBluetoothGatt = getGattObject(Mac);
                String lastAuth = "19";

                String payload = CPPUtils.encryptMessage(lastAuth, Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());
                if (!checkCharacNGatt(mGattCharacteristics, mBluetoothGatt)) {
                    Log.e(TAG, "doInBackground: checkCharacNGatt");
                    return false;
                }
                BluetoothGattCharacteristic mBluetoothGattCharacteristic = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                byte[] commandByte = CPPUtils.getStringByte(payload);

                boolean isSuccess = writeSuccessToCharac(mBluetoothGattCharacteristic, commandByte, mBluetoothGatt, "GetLastAuth");
                if (!isSuccess) {
                    Log.e(TAG, "doInBackground: writeSuccessToCharac");
                    return false;
                }

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            setDeviceBusy(Mac, false);
            Log.e(TAG, "onPostExecute: " + Mac + " : GetLastAuth");
            try {
                if (!aBoolean) {
                    //disconnect
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);
                }

            } catch (Exception e) {

            }
        }


    }



    /**
     * Sends command "23" followed by the caller's value. Params are MAC, session key, counter,
     * value.
     */
    public class SecureSetAppData extends AsyncTask<String, Void, Boolean> {
        String Mac;
        String counter, computeSessionKeyC, value;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            broadcastUpdate_PD("com.renranor.datalock_bt.SET_APP_DATA", true, getString(R.string.writing));
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                Mac = params[0];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                computeSessionKeyC = params[1];
                counter = params[2];
                value = params[3];
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);

                BluetoothGatt mBluetoothGatt = getGattObject(Mac);
                if (!checkCharacNGatt(mGattCharacteristics, mBluetoothGatt)) {
                    return false;
                }
                String lockStatus = "23" + value;
                // Removes every space from the whole command, so the value may be passed with
                // spaces between its hex pairs. For example, "01 02" gives "230102".
                lockStatus = lockStatus.replaceAll(" ", "");
                // This command passes the device address as the last argument to encryptMessage,
                // where the other commands pass the UUID.
                byte[] commandByte = CPPUtils.getStringByte(CPPUtils.encryptMessage(lockStatus, Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getDeviceAddress()));
                BluetoothGattCharacteristic mBluetoothGattCharacteristic = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);

                boolean isSuccess = writeSuccessToCharac(mBluetoothGattCharacteristic, commandByte, mBluetoothGatt, "SecureSetAppData");
                if (!isSuccess) {
                    return false;
                }
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            setDeviceBusy(Mac, false);
            try {
                if (!aBoolean) {
                    //disconnect
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Sends command "24" followed by the caller's value. It uses the same parameter layout and
     * encryption arguments as SecureSetAppData.
     */
    public class SecureGetAppData extends AsyncTask<String, Void, Boolean> {
        String Mac;
        String counter, computeSessionKeyC, value;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                Mac = params[0];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                computeSessionKeyC = params[1];
                counter = params[2];
                value = params[3];
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);

                BluetoothGatt mBluetoothGatt = getGattObject(Mac);
                if (!checkCharacNGatt(mGattCharacteristics, mBluetoothGatt)) {
                    return false;
                }
                String lockStatus = "24" + value;
                // Removes spaces from the combined command before encryption, as in
                // SecureSetAppData.
                lockStatus = lockStatus.replaceAll(" ", "");
                // This command also passes the device address, not the UUID, to encryptMessage.
                byte[] commandByte = CPPUtils.getStringByte(CPPUtils.encryptMessage(lockStatus, Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getDeviceAddress()));
                BluetoothGattCharacteristic mBluetoothGattCharacteristic = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);

                boolean isSuccess = writeSuccessToCharac(mBluetoothGattCharacteristic, commandByte, mBluetoothGatt, "SecureGetAppData");
                if (!isSuccess) {
                    return false;
                }
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            setDeviceBusy(Mac, false);
            try {
                if (!aBoolean) {
                    //disconnect
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);
                }
            } catch (Exception e) {

            }
        }
    }
}
