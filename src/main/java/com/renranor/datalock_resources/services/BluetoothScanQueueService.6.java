package com.renranor.datalock_resources.services;
import android.annotation.SuppressLint;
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
 * Each nested task reads and updates entries of deviceList from a worker thread in doInBackground
 * and from the main thread in onPostExecute. The copy-on-write list lets those reads run while the
 * list is being changed elsewhere.
 */
public class BluetoothScanQueueService extends Service {

    private static String TAG = "Action";
    /**
     * Entries are found by MAC through getGattObjectPosition, and the lookup is repeated for every
     * access. An entry is never cached across steps in the tasks below, except in getSerialNumber.
     */
    private CopyOnWriteArrayList<DeviceData> deviceList = new CopyOnWriteArrayList<>();



    /**
     * The lint warning is suppressed. Each inner task keeps an implicit reference to this service
     * until it finishes.
     */
    @SuppressLint("StaticFieldLeak")
    //0- String Mac, 1- Enable , 2- serial, 3-ComputeSessionKeyc, 4- counter
    public class SecureAssociateOnePhoneKey extends AsyncTask<String, Void, Boolean> {
        boolean Enable;
        String Mac,computeSessionKeyc,counter,serialNumber;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                Mac = strings[0];
                // This is an exact, case-sensitive match. "True" yields false here, while the
                // other tasks use Boolean.parseBoolean, which accepts any casing.
                Enable = strings[1].equals("true");
                // Any exception in this block returns false, which makes onPostExecute disconnect.
                // That covers too few arguments, an unknown MAC, or a counter that is not a
                // decimal int.
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                serialNumber = strings[2];
                computeSessionKeyc = strings[3];
                counter = strings[4];
                // The flag is cleared before the write. It becomes true only when the write below
                // is accepted, so a failure at any step leaves it false.
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                BluetoothGatt gattObject = getGattObject(Mac);
                if (checkCharacNGatt(mGattCharacteristics, gattObject)) {
                    // No spaces are stripped here, unlike the other commands, so the serial number
                    // must arrive without them.
                    String command = "26" + serialNumber;
                    BluetoothGattCharacteristic characteristic = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                    // This task encrypts with the key from argument 3 and an empty fourth
                    // argument. The other secure tasks take both the key and the UUID from the
                    // DeviceData entry.
                    byte[] bytes = CPPUtils.getStringByte(CPPUtils.encryptMessage(command, Integer.parseInt(counter), computeSessionKeyc, ""));
                    if (writeSuccessToCharac(characteristic, bytes, gattObject, "SecureAssociateOnePhoneKey")) {
                        deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                        return true;
                    } else {

                        Log.e(TAG, "command (Associate 1PhnKey)_Characteristics write Failed");
                    }
                }
            } catch (Exception e) {
                return false;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean Status) {
            super.onPostExecute(Status);
            // The stored key is cleared whenever the task disables, even if the write failed.
            if (!Enable) {
                Preferences.setValue(getApplicationContext(),
                        "STR_ONEPHONEKEY_NEW_" + AppConstants.removeCollons(Mac), "");
            }

            // Unlike the other tasks, this one does not call setDeviceBusy on completion.
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", false, getString(R.string.writing));
            try {
                if (!Status) {
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    // A failed or thrown command drops the connection. Any exception from
                    // disconnect is ignored.
                    disconnect(Mac);
                }
            } catch (Exception e) {
            }
        }
    }


    @SuppressLint("StaticFieldLeak")
    //0-MAc , 1-ComputeSeesionKey , 2-Counter , 3-password , 4-isAdminApp
    public class SecureAuthenticate extends AsyncTask<String, Void, Boolean> {
        String Mac,computeSessionKeyC,counter,Password,serialNumber;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        boolean isAdminApp;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The true flag is paired with the false broadcast in onPostExecute.
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN", true, getString(R.string.unlocking_device));

        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                Mac = strings[0];
                // The key in argument 1 is stored but not used for encryption. The DeviceData key
                // is used instead.
                computeSessionKeyC = strings[1];
                counter = strings[2];
                Password = strings[3];
                isAdminApp = Boolean.parseBoolean(strings[4]);
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                String command = "";
                // Password.getBytes() uses the platform default charset, so non-ASCII passwords
                // depend on it.
                command = isAdminApp ? "16" + "31" + CPPUtils.bytesString(Password.getBytes()) : "16" + "30" + CPPUtils.bytesString(Password.getBytes());
                command = command.replaceAll(" ", "");
                // Encryption happens before the GATT check, so a missing characteristic still
                // costs one encryptMessage call.
                String encryptmsg = CPPUtils.encryptMessage(command, Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                BluetoothGatt gattObject = getGattObject(Mac);
                if (checkCharacNGatt(mGattCharacteristics, gattObject)) {
                    BluetoothGattCharacteristic characteristic = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                    byte[] bytes = CPPUtils.getStringByte(encryptmsg);
                    Log.e(TAG, "SecureAuthenticate: " + isAdminApp + "  " + Mac);
                    // Both branches write the same bytes; isAdminApp only changes the command
                    // prefix above.
                    if (!isAdminApp) {
                        if (writeSuccessToCharac(characteristic, bytes, gattObject, "SecureAuthenticate")) {
                            deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                            return true;
                        }
                    } else {
                        if (writeSuccessToCharac(characteristic, bytes, gattObject, "SecureAuthenticate")) {
                            deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                            return true;
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean Status) {
            super.onPostExecute(Status);
            // The device is marked idle before the UI update and any disconnect, whatever the
            // result.
            setDeviceBusy(Mac, false);
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN", false, getString(R.string.unlocking_device));
            try {
                if (!Status) {
                    Log.e("Disconnecting", "Disconnecting Initiated");

                    disconnect(Mac);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    //0-MAc , 1-password , 2-ComputeSeesionKey , 3-Counter
    public class SecureAdminChangePassword extends AsyncTask<String, Void, Boolean> {
        String Mac,computeSessionKeyC,counter,password;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_PWD_SCREEN", true, getString(R.string.changing_password));

        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                Mac = strings[0];
                // The characteristics are read before the other arguments. An unknown MAC
                // therefore fails before anything is parsed.
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                password = strings[1];
                computeSessionKeyC = strings[2];
                counter = strings[3];
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                BluetoothGatt gattObject = getGattObject(Mac);
                if (checkCharacNGatt(mGattCharacteristics, gattObject)) {
                    // Any spaces in the joined string are removed before encryption.
                    String command = "1a" + "30" + CPPUtils.bytesString(password.getBytes());
                    command = command.replaceAll(" ", "");
                    // Only the counter is taken from the arguments. The session key and UUID come
                    // from the DeviceData entry.
                    String encryptmsg = CPPUtils.encryptMessage(command, Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());
                    BluetoothGattCharacteristic characteristic = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                    byte[] bytes = CPPUtils.getStringByte(encryptmsg);
                    if (writeSuccessToCharac(characteristic, bytes, gattObject, "SecureAdminChangePassword")) {
                        deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                        return true;
                    } else {
                        Log.e(TAG, "command_Characteristics write Failed");

                    }

                }
            } catch (Exception e) {
                return false;
            }
            return false;
        }


        @Override
        protected void onPostExecute(Boolean Status) {
            super.onPostExecute(Status);
            setDeviceBusy(Mac, false);
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_PWD_SCREEN", false, getString(R.string.changing_password));

            try {
                if (!Status) {
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);
                }
            } catch (Exception e) {
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    //0-MAc , 1-password , 2-ComputeSeesionKey , 3-Counter
    public class SecureAdminDeleteAll extends AsyncTask<String, Void, Boolean> {
        String Mac,computeSessionKeyC,counter,password;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // This task reuses the change-password screen action and text for its UI broadcasts.
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_PWD_SCREEN", true, getString(R.string.changing_password));

        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                Mac = strings[0];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                password = strings[1];
                computeSessionKeyC = strings[2];
                counter = strings[3];
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                BluetoothGatt gattObject = getGattObject(Mac);
                if (checkCharacNGatt(mGattCharacteristics, gattObject)) {
                    String command = "27" + "30" + CPPUtils.bytesString(password.getBytes());
                    command = command.replaceAll(" ", "");
                    String encryptmsg = CPPUtils.encryptMessage(command, Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());
                    BluetoothGattCharacteristic characteristic = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                    byte[] bytes = CPPUtils.getStringByte(encryptmsg);
                    if (writeSuccessToCharac(characteristic, bytes, gattObject, "SecureAdminDeleteAll")) {
                        deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                        return true;
                    }

                }
            } catch (Exception e) {
                return false;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean Status) {
            super.onPostExecute(Status);
            setDeviceBusy(Mac, false);
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_PWD_SCREEN", false, getString(R.string.changing_password));
            try {
                if (!Status) {
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);
                }
            } catch (Exception e) {
            }
        }
    }


    /**
     * This task works on the DeviceData given to the constructor rather than looking up the entry
     * by MAC. It still resolves the GATT object by MAC.
     */
    public class getSerialNumber extends AsyncTask<String, Void, Boolean> {
        String Mac, serialNumber;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        DeviceData data;

        public getSerialNumber(DeviceData data) {
            this.data = data;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                Mac = strings[0];
                mGattCharacteristics = data.getmGattCharacteristics();
                data.setLatestCommandExecutedProperly(false);
                BluetoothGatt gattObject = getGattObject(Mac);
                if (checkCharacNGatt(mGattCharacteristics, gattObject)) {
                    // This command goes to the plain command characteristic, not the secure one,
                    // and is sent unencrypted.
                    BluetoothGattCharacteristic characteristic = mGattCharacteristics.get(SampleGattAttributes.command_Characteristics_pos[0]).get(SampleGattAttributes.command_Characteristics_pos[1]);
                    // This is the single byte with decimal value 20 (0x14). It is not the
                    // two-character hex text used by the secure commands.
                    byte[] bytes = new byte[]{20};
                    if (writeSuccessToCharac(characteristic, bytes, gattObject, "getSerialNumber")) {
                        data.setLatestCommandExecutedProperly(true);
                        return true;
                    }

                }
            } catch (Exception e) {
                return false;
            }
            return false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected void onPostExecute(Boolean Status) {
            super.onPostExecute(Status);
            // Mac is null here if strings[0] was never read.
            setDeviceBusy(Mac, false);
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", false, getString(R.string.writing));

            try {
                if (!Status) {
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);
                }
            } catch (Exception e) {
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    //0-MAc , 1-ComputeSeesionKey , 2-Counter , 3-status
    public class SecureSetRemoteEnforced extends AsyncTask<String, Void, Boolean> {
        /**
         * A task that never reaches the write still returns false, and onPostExecute then
         * disconnects.
         */
        String Mac,computeSessionKeyC,counter,status;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                Mac = strings[0];
                // Any exception returns false; onPostExecute then marks the device idle and
                // disconnects.
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                computeSessionKeyC = strings[1];
                counter = strings[2];
                status = strings[3];
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                BluetoothGatt gattObject = getGattObject(Mac);
                if (checkCharacNGatt(mGattCharacteristics, gattObject)) {
                    // The status argument is appended as given; only spaces are removed.
                    String command = "21" + status;
                    command = command.replaceAll(" ", "");
                    Log.e(TAG, "V_RM_ENFORCED.." + command);
                    // The counter must parse as a decimal int, or the task returns false.
                    String encryptmsg = CPPUtils.encryptMessage(command, Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());
                    byte[] bytes = CPPUtils.getStringByte(encryptmsg);
                    BluetoothGattCharacteristic characteristic = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                    if (writeSuccessToCharac(characteristic, bytes, gattObject, "SecureSetRemoteEnforced")) {
                        deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                        return true;
                    }
                }

            } catch (Exception e) {
                return false;
            }
            return false;
        }


        /**
         * No UI broadcast is sent by this task, either before or after the write.
         */
        @Override
        protected void onPostExecute(Boolean Status) {
            super.onPostExecute(Status);
            setDeviceBusy(Mac, false);
            try {
                if (!Status) {
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @SuppressLint("StaticFieldLeak")
    //0-MAc , 1-ComputeSeesionKey , 2-Counter , 3-password , 4-isAdminApp
    public class SecureUnlockAdmin extends AsyncTask<String, Void, Boolean> {
        String Mac,serialNumber,computeSessionKeyC,counter,Password;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        boolean isAdminApp;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN", true, getString(R.string.unlocking_device));
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                Mac = strings[0];
                // The key in argument 1 is stored but unused. Encryption takes the key and UUID
                // from the DeviceData entry.
                computeSessionKeyC = strings[1];
                counter = strings[2];
                Password = strings[3];
                // isAdminApp is parsed but does not change the command built below.
                isAdminApp = Boolean.parseBoolean(strings[4]);
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                // The command prefix is fixed and does not depend on isAdminApp.
                String command = "17" + "30" + CPPUtils.bytesString(Password.getBytes());
                String instantCommand = command.replaceAll(" ", "");
                String encryptmsg = CPPUtils.encryptMessage(instantCommand, Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                BluetoothGatt gattObject = getGattObject(Mac);
                if (checkCharacNGatt(mGattCharacteristics, gattObject)) {
                    BluetoothGattCharacteristic characteristic = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                    byte[] bytes = CPPUtils.getStringByte(encryptmsg);
                    // Both branches write the same bytes to the same characteristic.
                    if (!isAdminApp) {
                        if (writeSuccessToCharac(characteristic, bytes, gattObject, "SecureUnlockAdmin")) {
                            deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                            return true;
                        }
                    } else {
                        if (writeSuccessToCharac(characteristic, bytes, gattObject, "SecureUnlockAdmin")) {
                            deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                            return true;
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean Status) {
            super.onPostExecute(Status);
            // The busy flag is cleared before the UI broadcast and any disconnect.
            setDeviceBusy(Mac, false);

            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN", false, getString(R.string.unlocking_device));
            try {
                if (!Status) {
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);
                }
            } catch (Exception e) {
            }

        }
    }

}
