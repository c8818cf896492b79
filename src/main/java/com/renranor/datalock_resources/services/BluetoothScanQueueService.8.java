package com.renranor.datalock_resources.services;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.AsyncTask;
import android.util.Log;

import com.renranor.datalock_resources.R;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.utils.CPPUtils;
import com.renranor.datalock_resources.utils.SampleGattAttributes;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs secure BLE commands, one AsyncTask type per command, against devices tracked in deviceList
 * and looked up by MAC. Each task marks the device's latest command as failed before it starts and
 * as successful only after the write succeeds.
 */
public class BluetoothScanQueueService extends Service {

    private static String TAG = "Action";

    /**
     * Read from background threads in doInBackground and from the main thread in onPostExecute, so
     * a copy-on-write list lets reads overlap changes without locking.
     */
    private CopyOnWriteArrayList<DeviceData> deviceList = new CopyOnWriteArrayList<>();

    /**
     * Arguments: [0] MAC, [1] new password, [2] session key, [3] decimal counter, [4]
     * "true"/"false" admin flag. A short array or a counter that won't parse throws inside the
     * try, which yields false and a disconnect.
     */
    public class secureChangePassword extends AsyncTask<String, Void, Boolean> {

        String Mac;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        String password,
                computeSessionKeyC, counter;
        boolean isAdminApp;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shows the progress state before any work. onPostExecute clears it only on failure.
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_PWD_SCREEN", true, getString(R.string.changing_password));
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                Mac = strings[0];
                int index = getGattObjectPosition(Mac);
                mGattCharacteristics = deviceList.get(index).getmGattCharacteristics();
                computeSessionKeyC = strings[2];
                counter = strings[3];
                isAdminApp = Boolean.parseBoolean(strings[4]);

                // A "1" is prepended to the given password, so "abc" becomes "1abc", which
                // getBytes encodes as 4 bytes in Android's UTF-8 default.
                password = "1" + strings[1];
                // Cleared first so the device reads as failed if any later step returns early or
                // throws.
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                BluetoothGatt mGatt = getGattObject(Mac);
                if (!checkCharacNGatt(mGattCharacteristics, mGatt))
                    return false;
                BluetoothGattCharacteristic command_Characteristics = mGattCharacteristics
                        .get(SampleGattAttributes.secure_Command_Characteristics_pos[0])
                        .get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);


                // The key and UUID used for encryption come from the device entry, not from
                // strings[2]. The spaces are stripped so the command is one continuous string
                // before encryption.
                byte[] strByte = CPPUtils.getStringByte
                        (CPPUtils.encryptMessage(("1a" + CPPUtils.bytesString(password.getBytes())).replaceAll(" ", ""), Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID()));

                // Both branches write the same bytes. Only the admin branch logs a failed write.
                if (!isAdminApp) {
                    if (!writeSuccessToCharac(command_Characteristics, strByte, mGatt, "secureChangePassword")) {
                        return false;
                    }
                } else {
                    if (!writeSuccessToCharac(command_Characteristics, strByte, mGatt, "secureChangePassword")) {
                        Log.e(TAG, "command_Characteristics write Failed");
                        return false;
                    }
                }

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;
            } catch (Exception e) {
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean b) {
            super.onPostExecute(b);
            // The busy flag is cleared on success and on failure, on the main thread, before any
            // disconnect.
            setDeviceBusy(Mac, false);
            try {
                // A false result hides the progress state and drops the connection. A true result
                // leaves the screen to later updates.
                if (!b) {
                    broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_PWD_SCREEN", false, getString(R.string.changing_password));
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Arguments: [0] MAC, [1] session key, [2] decimal counter. No progress broadcast is sent, and
     * the link is kept even on failure.
     */
    public class secureGetInActivityTimeOut extends AsyncTask<String, Void, Boolean> {
        String Mac;
        String computesessionKeyC, counter;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                Mac = strings[0];
                computesessionKeyC = strings[1];
                counter = strings[2];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                // Set to true for the length of the write. It goes back to false only after a
                // successful write, so an early return or exception leaves it true.
                deviceList.get(getGattObjectPosition(Mac)).setWritingOptionalData(true);
                BluetoothGatt mGatt = getGattObject(Mac);
                // Unlike the other tasks, this one encrypts with the key passed in and an empty
                // UUID rather than the device entry's values. The command is fixed and carries no
                // user data.
                String strCommand = CPPUtils.encryptMessage("1e31", Integer.parseInt(counter), computesessionKeyC, "");

                if (!checkCharacNGatt(mGattCharacteristics, mGatt))
                    return false;
                BluetoothGattCharacteristic writeCharacteristic = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                byte[] strByte = CPPUtils.getStringByte(strCommand);
                if (!writeSuccessToCharac(writeCharacteristic, strByte, mGatt, "secureGetInActivityTimeOut")) {
                    Log.e(TAG, "command (inactivity)_Characteristics write Failed");
                    return false;
                }
                deviceList.get(getGattObjectPosition(Mac)).setWritingOptionalData(false);
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;
            } catch (Exception e) {
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean b) {
            super.onPostExecute(b);
            setDeviceBusy(Mac, false);
        }
    }

    /**
     * Arguments: [0] MAC, [1] new name, [2] session key, [3] decimal counter, [4] "true"/"false"
     * admin flag.
     */
    public class SecureChangeName extends AsyncTask<String, Void, Boolean> {
        String Mac;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        String Name,
                computeSessionKeyC, counter;
        boolean isAdminApp;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_NAME_SCREEN", true, getString(R.string.changing_name));

        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                Mac = strings[0];
                int index = getGattObjectPosition(Mac);
                mGattCharacteristics = deviceList.get(index).getmGattCharacteristics();
                Name = strings[1];
                computeSessionKeyC = strings[2];
                counter = strings[3];
                isAdminApp = Boolean.parseBoolean(strings[4]);

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);


                BluetoothGatt mGatt = getGattObject(Mac);

                if (!checkCharacNGatt(mGattCharacteristics, mGatt))
                    return false;

                // The name is sent as its default-charset bytes with no prefix digit, unlike the
                // password commands.
                String strCommand2 = ("1b" + CPPUtils.bytesString(Name.getBytes())).replaceAll(" ", "");
                Log.e(TAG, "V_NICKNAME.." + strCommand2);
                String strCommand = CPPUtils.encryptMessage(strCommand2, Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());
                BluetoothGattCharacteristic writeCharacteristic = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                byte[] strByte = CPPUtils.getStringByte(strCommand);
                // Both branches write the same bytes and fail the same way.
                if (!isAdminApp) {
                    if (!writeSuccessToCharac(writeCharacteristic, strByte, mGatt, "SecureChangeName")) {
                        return false;
                    }
                } else {
                    if (!writeSuccessToCharac(writeCharacteristic, strByte, mGatt, "SecureChangeName")) {
                        return false;
                    }
                }
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;
            } catch (Exception e) {
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean b) {
            super.onPostExecute(b);
            setDeviceBusy(Mac, false);
            try {
                if (!b) {
                    broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_NAME_SCREEN", false, getString(R.string.changing_name));
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Arguments: [0] MAC, [1] serial number, [2] password, [3] session key, [4] decimal counter.
     */
    public class SecureResetDev extends AsyncTask<String, Void, Boolean> {

        String Mac;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        String serialNumber, Password;
        String computeSessionKeyC, counter;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN", true, getString(R.string.Resetting_Device));

        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                Mac = strings[0];
                int index = getGattObjectPosition(Mac);
                mGattCharacteristics = deviceList.get(index).getmGattCharacteristics();
                serialNumber = strings[1];
                // Stored with a "1" prefix but never written. The reset command carries only the
                // serial number.
                Password = "1" + strings[2];
                computeSessionKeyC = strings[3];
                counter = strings[4];


                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);


                BluetoothGatt mGatt = getGattObject(Mac);

                if (!checkCharacNGatt(mGattCharacteristics, mGatt))
                    return false;

                String strCommand = CPPUtils.encryptMessage(("28" + CPPUtils.bytesString(serialNumber.getBytes())).replaceAll(" ", ""), Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());
                BluetoothGattCharacteristic writeCharacteristic = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                byte[] strByte = CPPUtils.getStringByte(strCommand);
                if (!writeSuccessToCharac(writeCharacteristic, strByte, mGatt, "SecureResetDev")) {
                    return false;
                }
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;
            } catch (Exception e) {
                // Any failure, including a bad counter or a short argument array, ends here and
                // returns false.
                Log.e("Disconnecting", "V_Exception.." + e.getMessage());
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean b) {
            super.onPostExecute(b);
            setDeviceBusy(Mac, false);
            // Unlike the other tasks, the progress state is cleared on every outcome, not only on
            // failure.
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN", false, getString(R.string.Resetting_Device));
            try {
                if (!b) {
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);
                } else {
                    // The device entry's auto-lock timing is updated only after a successful
                    // reset. A missing entry throws here and is ignored.
                    deviceList.get(getGattObjectPosition(Mac)).setAutoLockTiming("00");
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Arguments: [0] MAC, [1] serial number, [2] password, [3] session key, [4] decimal counter,
     * [5] "true"/"false" admin flag. The serial number is stored but not sent.
     */
    public class secureCreatePassword extends AsyncTask<String, Void, Boolean> {
        String Mac;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        String password,
                computeSessionkeyC, counter;
        String serialNumber;
        boolean isAdminApp;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CREATE_PWD_SCREEN", true, getString(R.string.creating_password));
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {

                Mac = strings[0];
                int index = getGattObjectPosition(Mac);
                mGattCharacteristics = deviceList.get(index).getmGattCharacteristics();
                serialNumber = strings[1];
                computeSessionkeyC = strings[3];
                counter = strings[4];

                isAdminApp = Boolean.parseBoolean(strings[5]);
                // The prefix depends on the admin flag: "abc" becomes "1abc" for non-admin and
                // "0abc" for admin. Both are then sent with the same command prefix.
                if (!isAdminApp) {
                    password = "1" + strings[2];
                } else {
                    password = "0" + strings[2];
                }
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);

                BluetoothGatt mGatt = getGattObject(Mac);

                if (!checkCharacNGatt(mGattCharacteristics, mGatt))
                    return false;
                BluetoothGattCharacteristic command_Characteristics = mGattCharacteristics
                        .get(SampleGattAttributes.secure_Command_Characteristics_pos[0])
                        .get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);

                byte[] strByte = CPPUtils.getStringByte
                        (CPPUtils.encryptMessage(("1a" + CPPUtils.bytesString(password.getBytes())).replaceAll(" ", ""), Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID()));

                if (!isAdminApp) {
                    if (!writeSuccessToCharac(command_Characteristics, strByte, mGatt, "secureCreatePassword")) {
                        return false;
                    }
                } else {
                    if (!writeSuccessToCharac(command_Characteristics, strByte, mGatt, "secureCreatePassword")) {
                        Log.e(TAG, "command_Characteristics write Failed");
                        return false;
                    }
                }
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;
            } catch (Exception e) {
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean b) {
            super.onPostExecute(b);
            setDeviceBusy(Mac, false);
            try {
                if (!b) {
                    broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CREATE_PWD_SCREEN", false, getString(R.string.creating_password));
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Arguments: [0] MAC, [1] enable flag, [2] session key, [3] decimal counter, [4]
     * "true"/"false" admin flag.
     */
    public class secureSetReadOnly extends AsyncTask<String, Void, Boolean> {

        String Mac;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        boolean Enable;
        String serialNumber, computeSessionKeyC, Counter;
        boolean isAdminApp;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", true, getString(R.string.writing));

        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                Mac = strings[0];
                int index = getGattObjectPosition(Mac);
                mGattCharacteristics = deviceList.get(index).getmGattCharacteristics();
                // Only the exact lowercase "true" enables. Boolean.parseBoolean, used for the
                // admin flag, ignores case, so "TRUE" enables admin here but not read-only.
                Enable = strings[1].equals("true");
                computeSessionKeyC = strings[2];
                Counter = strings[3];
                isAdminApp = Boolean.parseBoolean(strings[4]);
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                BluetoothGatt mGatt = getGattObject(Mac);

                if (!checkCharacNGatt(mGattCharacteristics, mGatt))
                    return false;

                String writeBleCommandString = "";

                // The two fixed commands differ only in their last byte. Both use the device
                // entry's key and UUID.
                if (Enable) {
                    Log.i("dbte readOnlyCommand", "1f01");
                    writeBleCommandString = CPPUtils.encryptMessage("1f01", Integer.parseInt(Counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());
                } else {
                    Log.i("dbte readOnlyCommand", "1f00");
                    writeBleCommandString = CPPUtils.encryptMessage("1f00", Integer.parseInt(Counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());
                }


                BluetoothGattCharacteristic writeCharacteristic = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                byte[] byteToWrite = CPPUtils.getStringByte(writeBleCommandString);

                // Both branches write the same bytes. The admin flag does not change this command.
                if (!isAdminApp) {
                    if (!writeSuccessToCharac(writeCharacteristic, byteToWrite, mGatt, "secureSetReadOnly"))
                        return false;
                } else {
                    if (!writeSuccessToCharac(writeCharacteristic, byteToWrite, mGatt, "secureSetReadOnly"))
                        return false;
                }
                Log.e(TAG, "doInBackground: Set Read Only");

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;


            } catch (Exception e) {
                Log.e(TAG, "V_Exception REad Only.." + e.getMessage());
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean b) {
            super.onPostExecute(b);
            setDeviceBusy(Mac, false);
            try {
                if (!b) {
                    broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", false, getString(R.string.writing));
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
