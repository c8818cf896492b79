package com.renranor.datalock_resources.services;
import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.renranor.datalock_resources.R;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.CPPUtils;
import com.renranor.datalock_resources.utils.SampleGattAttributes;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Service that runs GATT command writes as AsyncTasks. Each task marks its device's command flag
 * false, writes one command, sets the flag true only after the write succeeds, then clears the
 * device's busy state and disconnects on failure.
 */
public class BluetoothScanQueueService extends Service {
    private static String TAG = "Action";

    public Context context = this;
    /**
     * Copy-on-write, so tasks can read entries from background threads while other threads add or
     * remove devices, without a ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<DeviceData> deviceList = new CopyOnWriteArrayList<>();

    /**
     * Writes an encrypted fixed command to the secure command characteristic. The arguments are
     * MAC, session key and decimal counter, in that order.
     */
    public class GetSecureRoleDev extends AsyncTask<String, Void, Boolean> {
        String Mac, computSessionKeyC, counter;
        BluetoothGatt bGatt;
        BluetoothGattCharacteristic charac;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... arg0) {
            try {
                Mac = arg0[0];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                computSessionKeyC = arg0[1];
                counter = arg0[2];

                byte[] bArray;

                // Reset before the write, so a failed or interrupted write leaves the flag false
                // for whoever checks it next.
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                bGatt = getGattObject(Mac);
                // Encryption runs before the characteristic check, so a bad counter fails here
                // even when the GATT is missing.
                bArray = CPPUtils.getStringByte(CPPUtils.encryptMessage("1531", Integer.parseInt(counter), computSessionKeyC, deviceList.get(getGattObjectPosition(Mac)).getUUID()));
                if (!checkCharacNGatt(mGattCharacteristics, bGatt)) {
                    return false;
                }
                charac = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                if (!writeSuccessToCharac(charac, bArray, bGatt, "GetSecureRoleDev")) {

                    Log.e(TAG, "Writing Command : " + bGatt.getDevice().getName() + " --: " + false + "  " + "Get Role");
                    return false;
                }
                // Reached only when the write call reported success.
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Runs on every result, so the device is released for the next queued command even
            // after a failure.
            setDeviceBusy(Mac, false);
            Log.e(TAG, "onPostExecute: " + Mac + " :" + " GetSecureRoleDev");
            try {
                if (!result) {
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the single raw byte 44 (0x2C) to the plain command characteristic. Only the MAC
     * argument is used.
     */
    public class secureQuery extends AsyncTask<String, Void, Boolean> {
        String Mac, serialNumber;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the writing indicator. The matching hide is in onPostExecute, so the two must
            // stay paired.
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", true, getString(R.string.writing));
        }

        @Override
        protected Boolean doInBackground(String... arg0) {
            try {
                Mac = arg0[0];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();

                byte[] bArray;

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                BluetoothGatt bGatt = getGattObject(Mac);
                if (!checkCharacNGatt(mGattCharacteristics, bGatt))
                    return false;
                BluetoothGattCharacteristic charac = mGattCharacteristics.get(SampleGattAttributes.command_Characteristics_pos[0]).get(SampleGattAttributes.command_Characteristics_pos[1]);

                // 44 decimal is 0x2C, the same value reported as "2c" in the success broadcast.
                bArray = new byte[1];
                bArray[0] = 44;

                if (!writeSuccessToCharac(charac, bArray, bGatt, "secureQuery"))
                    return false;

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            setDeviceBusy(Mac, false);
            Log.e(TAG, "onPostExecute: " + Mac + " :" + " secureQuery");
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", false, getString(R.string.writing));
            try {
                if (!result) {
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);
                } else {
                    // Receivers match on this exact string.
                    sentLocalBroadCast(Mac, "2c");
                }
            } catch (Exception e) {
            }

        }
    }

    /**
     * Sends the last AM1 chunk prefixed with the byte 42 (0x2A) on the plain command
     * characteristic.
     */
    public class SecureFinish extends AsyncTask<String, Void, Boolean> {
        String Mac;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", true, getString(R.string.writing));
        }

        @Override
        protected Boolean doInBackground(String... arg0) {
            try {
                Mac = arg0[0];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();

                byte[] bArray;

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                BluetoothGatt bGatt = getGattObject(Mac);
                if (!checkCharacNGatt(mGattCharacteristics, bGatt))
                    return false;
                BluetoothGattCharacteristic charac = mGattCharacteristics.get(SampleGattAttributes.command_Characteristics_pos[0]).get(SampleGattAttributes.command_Characteristics_pos[1]);

                byte[] bArrayBuffer1 = {42};
                // Uses the last chunk in the list. An empty list gives index -1, which throws and
                // is caught, so the task returns false and disconnects.
                byte[] argBytes = deviceList.get(getGattObjectPosition(Mac)).getAM1Chunk().get(deviceList.get(getGattObjectPosition(Mac)).getAM1Chunk().size() - 1);

                bArray = AppConstants.combineBytes(bArrayBuffer1, argBytes);
                if (!writeSuccessToCharac(charac, bArray, bGatt, "SecureFinish"))
                    return false;
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            setDeviceBusy(Mac, false);
            Log.e(TAG, "onPostExecute: " + Mac + " :" + " SecureFinish");
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", false, getString(R.string.writing));
            try {
                if (!result) {
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);
                } else {
                    // The trailing space and upper case differ from the "2c" broadcast. Receivers
                    // compare these strings as sent.
                    sentLocalBroadCast(Mac, "2A ");
                }
            } catch (Exception e) {
            }
        }
    }

    // Writes the AM1 chunk selected by chunkCounter to the command characteristic
    public class appendArgument extends AsyncTask<String, Void, Boolean> {
        String Mac, chunkCounter;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", true, getString(R.string.writing));
        }

        @Override
        protected Boolean doInBackground(String... arg0) {
            try {
                Mac = arg0[0];
                // A decimal index into the device's AM1 chunk list. An out-of-range or non-numeric
                // value throws and leads to a disconnect.
                chunkCounter = arg0[1];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();

                byte[] bArray;

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                BluetoothGatt bGatt = getGattObject(Mac);
                if (!checkCharacNGatt(mGattCharacteristics, bGatt))
                    return false;
                BluetoothGattCharacteristic charac = mGattCharacteristics.get(SampleGattAttributes.command_Characteristics_pos[0]).get(SampleGattAttributes.command_Characteristics_pos[1]);

                bArray = deviceList.get(getGattObjectPosition(Mac)).getAM1Chunk().get(Integer.parseInt(chunkCounter));

                Log.e(TAG, "appendArgument COMMAND: " + AppConstants.bytesToHex(bArray));
                if (!writeSuccessToCharac(charac, bArray, bGatt, "appendArgument"))
                    return false;
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Exception append argument...." + e.getMessage());
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            setDeviceBusy(Mac, false);
            Log.e(TAG, "onPostExecute: " + Mac + " :" + " appendArgument");
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", false, getString(R.string.writing));
            try {
                if (!result) {
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);
                } else {
                    // Echoes the chunk index, e.g. chunkCounter "3" gives "11 3", so the receiver
                    // knows which chunk was written and can send the next.
                    sentLocalBroadCast(Mac, "11 " + chunkCounter);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Encrypted counterpart of appendArgument. It writes the selected AM1 chunk to the secure
     * command characteristic and sends no success broadcast and no writing-indicator updates.
     */
    public class secureAppendArgument extends AsyncTask<String, Void, Boolean> {
        String Mac, chunkCounter;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... arg0) {
            try {
                Mac = arg0[0];
                chunkCounter = arg0[1];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();

                byte[] bArray;

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                BluetoothGatt bGatt = getGattObject(Mac);
                if (!checkCharacNGatt(mGattCharacteristics, bGatt))
                    return false;

                byte[] argBytes = deviceList.get(getGattObjectPosition(Mac)).getAM1Chunk().get(Integer.parseInt(chunkCounter));

                // The counter comes from the device entry, not from the task arguments as in the
                // other secure tasks.
                int encKey = deviceList.get(getGattObjectPosition(Mac)).getEncryptionCounter(context, context.getResources().getString(R.string.app_name_bt));
                // Spaces are stripped from the chunk's string form before it is passed to
                // encryptMessage.
                String encMsg = CPPUtils.encryptMessage(CPPUtils.bytesString(argBytes).replaceAll(" ", ""), encKey, deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());
                bArray = CPPUtils.getStringByte(encMsg);
                BluetoothGattCharacteristic charac = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);

                // Logs the chunk before encryption. The bytes actually written are bArray.
                Log.e(TAG, "appendArgument COMMAND: " + AppConstants.bytesToHex(argBytes));
                // Passes the label "appendArgument", so write logs from this task and the plain
                // one carry the same name.
                if (!writeSuccessToCharac(charac, bArray, bGatt, "appendArgument"))
                    return false;
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Exception append argument...." + e.getMessage());
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            setDeviceBusy(Mac, false);
            Log.e(TAG, "onPostExecute: " + Mac + " :" + " appendArgument");
            try {
                if (!result) {
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Writes the encrypted fixed command "31" to the secure command characteristic. The arguments
     * are MAC, session key and decimal counter.
     */
    public class secureNewSerialNo extends AsyncTask<String, Void, Boolean> {
        String Mac, computeSessionkeyC, counter;
        BluetoothGatt bGatt;
        BluetoothGattCharacteristic charac;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... arg0) {
            try {
                Mac = arg0[0];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                computeSessionkeyC = arg0[1];
                counter = arg0[2];

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                bGatt = getGattObject(Mac);

                if (!checkCharacNGatt(mGattCharacteristics, bGatt))
                    return false;

                charac = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                // replaceAll leaves these literals unchanged because they contain no spaces. It
                // only matters if a spaced hex string is put here.
                byte[] bArray = CPPUtils.getStringByte(CPPUtils.encryptMessage("31".replaceAll(" ", ""), Integer.parseInt(counter), computeSessionkeyC, deviceList.get(getGattObjectPosition(Mac)).getUUID()));
                if (!writeSuccessToCharac(charac, bArray, bGatt, "secureNewSerialNo")) {

                    Log.e(TAG, "Writing Command : " + bGatt.getDevice().getName() + " --: " + false + "  " + "Serial Number");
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
        protected void onPostExecute(Boolean result) {
            // The device is released before the base call. The base onPostExecute does nothing, so
            // this order has no effect.
            setDeviceBusy(Mac, false);
            Log.e(TAG, "onPostExecute: " + Mac + " :" + " secureNewSerialNo");
            super.onPostExecute(result);
            try {
                if (!result) {
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Same flow as secureNewSerialNo, with the fixed command "520c".
     */
    public class secureNewSerialNoLongResponse extends AsyncTask<String, Void, Boolean> {
        String Mac, computeSessionkeyC, counter;
        BluetoothGatt bGatt;
        BluetoothGattCharacteristic charac;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... arg0) {
            try {
                Mac = arg0[0];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                computeSessionkeyC = arg0[1];
                counter = arg0[2];

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                bGatt = getGattObject(Mac);

                if (!checkCharacNGatt(mGattCharacteristics, bGatt))
                    return false;
                charac = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                // Encrypts with the session key stored on the device entry. The session key passed
                // in as arg0[1] is kept in computeSessionkeyC but is not used here.
                byte[] bArray = CPPUtils.getStringByte(CPPUtils.encryptMessage("520c".replaceAll(" ", ""), Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID()));
                if (!writeSuccessToCharac(charac, bArray, bGatt, "secureNewSerialNoLongResponse")) {

                    Log.e(TAG, "Writing Command : " + bGatt.getDevice().getName() + " --: " + false + "  " + "Serial Number Long");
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
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            setDeviceBusy(Mac, false);
            Log.e(TAG, "onPostExecute: " + Mac + " :" + " secureNewSerialNoLongResponse");
            try {
                if (!result) {
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);
                }
            } catch (Exception e) {
            }
        }
    }

}
