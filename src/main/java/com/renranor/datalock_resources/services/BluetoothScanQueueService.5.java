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

// Nested AsyncTask classes that send secure commands to a connected device over Bluetooth GATT.
public class BluetoothScanQueueService extends Service {




    /**
     * Entries are read and updated from AsyncTask background threads and from the UI thread.
     * CopyOnWriteArrayList lets them iterate without ConcurrentModificationException while another
     * thread adds or removes a device.
     */
    private CopyOnWriteArrayList<DeviceData> deviceList = new CopyOnWriteArrayList<>();
    private static String TAG = "Action";



    /**
     * Sends the fixed "1530" secure command to the device at params[0]. params[2] is the counter,
     * params[1] is not read.
     */
    public class GetAdminSecureRoleDev extends AsyncTask<String, Void, Boolean> {
        String Mac, counter, computSessionKeyC;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {

                Mac = params[0];           //Mac Address
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                counter = params[2];              // Counter

                // Cleared before any work. Every early return or exception leaves it false; only a
                // completed write sets it back to true.
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);

                /** Getting GATT Object from Mac address */
                BluetoothGatt mBLEGATT = getGattObject(Mac);

                // Encrypted with the session key and UUID stored on the device entry. A
                // non-numeric counter throws NumberFormatException, so the task returns false and
                // onPostExecute disconnects.
                String command = CPPUtils.encryptMessage("1530", Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());

                // Checked before indexing into the characteristic lists below.
                if (!checkCharacNGatt(mGattCharacteristics, mBLEGATT))
                    return false;

                BluetoothGattCharacteristic command_Characteristics = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                byte[] command1 = CPPUtils.getStringByte(command);
                if (!writeSuccessToCharac(command_Characteristics, command1, mBLEGATT, "GetAdminSecureRoleDev"))
                    return false;
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;

            } catch (Exception e) {
                return false;
            }


        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Cleared before the result check, so the device is released on success and on failure
            // alike.
            setDeviceBusy(Mac, false);
            Log.e(TAG, "onPostExecute: "+Mac+" : GetSecureRoleDev");


            // Wrapped so a failing disconnect cannot throw on the UI thread.
            try {
                if (!result) {
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);

                }

            } catch (Exception ignored) {

            }

        }
    }

    /**
     * Writes the admin password. params: [0] MAC, [1] serial number, [2] password, [3] session
     * key, [4] counter. The progress broadcast is shown in onPreExecute and hidden in
     * onPostExecute.
     */
    public class secureCreateAdminPassword extends AsyncTask<String, Void, Boolean> {
        String Mac, serialNumber, password, counter, computeSessionkeyC;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the "creating password" progress. It is hidden again in onPostExecute; a
            // cancelled AsyncTask calls onCancelled instead, which does not hide it.
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CREATE_PWD_SCREEN", true, getString(R.string.creating_password));

        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                Mac = params[0];           //Mac Address
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                serialNumber = params[1];
                // A "0" is put in front of the entered password, e.g. "1234" becomes "01234".
                password = "0"+params[2];
                computeSessionkeyC = params[3];   // ComputedSessionKeyC
                counter = params[4];             // Counter
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);

                /** Getting GATT Object from Mac address */
                BluetoothGatt mBLEGATT = getGattObject(Mac);

                if (!checkCharacNGatt(mGattCharacteristics, mBLEGATT))
                    return false;

                BluetoothGattCharacteristic command_Characteristics = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                // The payload is "1a" followed by the hex of the password bytes with spaces
                // stripped. With single-byte characters, "01234" gives five bytes after "1a".
                String command = CPPUtils.encryptMessage(("1a" + CPPUtils.bytesString(password.getBytes())).replaceAll(" ", ""), Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());
                byte[] command1 = CPPUtils.getStringByte(command);
                if (!writeSuccessToCharac(command_Characteristics, command1, mBLEGATT, "secureCreateAdminPassword")) {
                    Log.e(TAG, "command_Characteristics write Failed");
                    return false;
                }

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;

            } catch (Exception e) {
                return false;
            }


        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            setDeviceBusy(Mac, false);
            // Hides the progress shown in onPreExecute, whatever the result.
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CREATE_PWD_SCREEN", false, getString(R.string.creating_password));

            try {
                if (!result) {
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);

                }

            } catch (Exception ignored) {

            }

        }
    }


    /**
     * Sends "34" plus a four-digit timing field. params: [0] MAC, [1] timing as a decimal integer,
     * [2] session key, [3] counter, [4] admin flag as "true"/"false".
     */
    public class SetUnlockByKeypadCounter extends AsyncTask<String, Void, Boolean> {
        String Mac, counter, computesessionKeyC, strTiming;
        int TimingValue;
        boolean isAdminApp;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                Mac = params[0];           //Mac Address
                // A non-numeric timing throws here and the task returns false.
                TimingValue = Integer.parseInt(params[1]);
                computesessionKeyC = params[2];
                counter = params[3];              // Counter
                isAdminApp = Boolean.parseBoolean(params[4]);

                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);

                /** Getting GATT Object from Mac address */
                BluetoothGatt mBLEGATT = getGattObject(Mac);

                if (!checkCharacNGatt(mGattCharacteristics, mBLEGATT))
                    return false;

                // Values 0 to 9 are padded as decimal digits, and larger values are written in
                // hex. Examples: 5 gives "0005", 30 gives "001e", 255 gives "00ff", so the command
                // is "34001e" for 30.
                if (TimingValue <= 9) {
                    strTiming = "000" + TimingValue;
                } else {
                    strTiming = "00" + Integer.toHexString(TimingValue);
                }

                if (strTiming.length() < 2) {
                    strTiming = "000" + strTiming;
                }

                // Only strTiming changes between this task and SetDEKPurgeDelay. The leading
                // string must stay as it is for each task.
                String command = CPPUtils.encryptMessage("34" + strTiming, Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());

                BluetoothGattCharacteristic command_Characteristics = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                byte[] command1 = CPPUtils.getStringByte(command);
                if (!writeSuccessToCharac(command_Characteristics, command1, mBLEGATT, "SetUnlockByKeypadCounter"))
                    return false;
                // Logs the plain command before encryption, e.g. "COMMAND:  34001e".
                Log.i("Write Command", "COMMAND:  34" + strTiming);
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
            try {
                if (!result) {
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);

                } else {
                    getGattObjectPosition(Mac);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Same layout and timing encoding as SetUnlockByKeypadCounter, with "35" as the leading
     * string.
     */
    public class SetDEKPurgeDelay extends AsyncTask<String, Void, Boolean> {
        String Mac, counter, computesessionKeyC, strTiming;
        int TimingValue;
        boolean isAdminApp;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                Mac = params[0];           //Mac Address
                TimingValue = Integer.parseInt(params[1]);
                computesessionKeyC = params[2];
                counter = params[3];             // Counter
                isAdminApp = Boolean.parseBoolean(params[4]);

                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);

                /** Getting GATT Object from Mac address */
                BluetoothGatt mBLEGATT = getGattObject(Mac);

                if (!checkCharacNGatt(mGattCharacteristics, mBLEGATT))
                    return false;

                // Examples: 9 gives "0009", 12 gives "000c", so the command is "35000c" for 12.
                if (TimingValue <= 9) {
                    strTiming = "000" + TimingValue;
                } else {
                    strTiming = "00" + Integer.toHexString(TimingValue);
                }

                if (strTiming.length() < 2) {
                    strTiming = "000" + strTiming;
                }

                String command = CPPUtils.encryptMessage("35" + strTiming, Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());

                BluetoothGattCharacteristic command_Characteristics = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                byte[] command1 = CPPUtils.getStringByte(command);
                if (!writeSuccessToCharac(command_Characteristics, command1, mBLEGATT, "SetDEKPurgeDelay"))
                    return false;
                Log.i("Write Command", "COMMAND:  35" + strTiming);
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
            try {
                if (!result) {
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);

                } else {
                    getGattObjectPosition(Mac);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Writes the self-destruct PIN. params: [0] MAC, [1] PIN, [2] session key, [3] counter, [4]
     * admin flag.
     */
    public class SetSelfDestructPin extends AsyncTask<String, Void, Boolean> {
        String Mac, password, counter, computeSessionKeyC;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        boolean isAdminApp;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {

                Mac = params[0];           //Mac Address
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                computeSessionKeyC = params[2];   // ComputedSessionKeyC
                counter = params[3];             // Counter
                isAdminApp = Boolean.parseBoolean(params[4]);

                // A "Z" is put in front of the PIN before hex encoding, e.g. "4321" becomes
                // "Z4321". SetRecoveryPin uses "A" with the same "1a" leading string, so the
                // prefix is the only difference between the two payloads.
                password = "Z" + params[1];

                // Both flags are cleared first. They are set to true together only after the write
                // succeeds, so a failed or thrown write leaves both false.
                deviceList.get(getGattObjectPosition(Mac)).setSelfDestructPinSet(false);

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);

                /** Getting GATT Object from Mac address */
                BluetoothGatt mBLEGATT = getGattObject(Mac);

                if (!checkCharacNGatt(mGattCharacteristics, mBLEGATT))
                    return false;

                BluetoothGattCharacteristic command_Characteristics = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                // Built the same way as the admin password: "1a" plus the hex of the prefixed PIN
                // bytes, with no spaces.
                String command = CPPUtils.encryptMessage(("1a" + CPPUtils.bytesString(password.getBytes())).replaceAll(" ", ""), Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());
                byte[] command1 = CPPUtils.getStringByte(command);
                // Both branches perform the same write. The admin branch only adds an error log on
                // failure.
                if (!isAdminApp) {
                    if (!writeSuccessToCharac(command_Characteristics, command1, mBLEGATT, "SetSelfDestructPin"))
                        return false;
                } else {
                    if (!writeSuccessToCharac(command_Characteristics, command1, mBLEGATT, "SetSelfDestructPin")) {
                        Log.e(TAG, "command_Characteristics write Failed");
                        return false;
                    }
                }
                // The command carries the PIN, so it is not logged
                Log.i("Write Command", "COMMAND SetSelfDestructPin");
                // Set only after a successful write. Callers reading this flag see false during
                // the write and after any failure.
                deviceList.get(getGattObjectPosition(Mac)).setSelfDestructPinSet(true);
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;

            } catch (Exception e) {
                return false;
            }


        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The device is released before the disconnect decision, as in the other tasks.
            setDeviceBusy(Mac, false);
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
     * Writes the recovery PIN. params: [0] MAC, [1] PIN, [2] session key, [3] counter, [4] admin
     * flag.
     */
    public class SetRecoveryPin extends AsyncTask<String, Void, Boolean> {
        String Mac, password, counter, computeSessionKeyC;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        boolean isAdminApp;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                Mac = params[0];           //Mac Address
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                computeSessionKeyC = params[2];   // ComputedSessionKeyC
                counter = params[3];             // Counter
                isAdminApp = Boolean.parseBoolean(params[4]);

                // An "A" is put in front of the PIN, e.g. "4321" becomes "A4321". This prefix is
                // what differs from the self-destruct payload.
                password = "A" + params[1];

                // Reset before the write and restored to true only after it succeeds, together
                // with the command flag.
                deviceList.get(getGattObjectPosition(Mac)).setRecoveryPinSet(false);

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);

                /** Getting GATT Object from Mac address */
                BluetoothGatt mBLEGATT = getGattObject(Mac);

                if (!checkCharacNGatt(mGattCharacteristics, mBLEGATT))
                    return false;

                BluetoothGattCharacteristic command_Characteristics = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                String command = CPPUtils.encryptMessage(("1a" + CPPUtils.bytesString(password.getBytes())).replaceAll(" ", ""), Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());
                byte[] command1 = CPPUtils.getStringByte(command);
                if (!isAdminApp) {
                    if (!writeSuccessToCharac(command_Characteristics, command1, mBLEGATT, "SetRecoveryPin"))
                        return false;
                } else {
                    if (!writeSuccessToCharac(command_Characteristics, command1, mBLEGATT, "SetRecoveryPin")) {
                        Log.e(TAG, "command_Characteristics write Failed");
                        return false;
                    }
                }
                // The command carries the PIN, so it is not logged
                Log.i("Write Command", "COMMAND SetRecoveryPin");
                // Set only after a successful write, so a failure leaves the device marked as
                // having no recovery PIN.
                deviceList.get(getGattObjectPosition(Mac)).setRecoveryPinSet(true);
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;

            } catch (Exception e) {
                return false;
            }


        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The device is released first. Any failure of this task, including a thrown
            // exception, then disconnects the device.
            setDeviceBusy(Mac, false);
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



}
