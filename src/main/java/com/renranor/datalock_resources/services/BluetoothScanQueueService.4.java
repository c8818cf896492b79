package com.renranor.datalock_resources.services;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.renranor.datalock_resources.R;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.AppLog;
import com.renranor.datalock_resources.utils.SettingsDataManager;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class BluetoothScanQueueService extends Service {
    private static String TAG = "Action";
    /**
     * Reads need no lock and never see a half-applied change, because every add or set copies the
     * backing array. This suits a list read from async command callbacks.
     */
    private CopyOnWriteArrayList<DeviceData> deviceList = new CopyOnWriteArrayList<>();

    /**
     * mContext must be an Activity, because Cancel finishes it. The name parameter is the key used
     * to find the device in deviceList, while deviceName is not read here.
     */
    private void ShowAlertResetSerialEntry(String deviceName, final Context mContext, final String name, final String encryptionRole, final String activity, final boolean preBuild) {
        Typeface typeface;

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        final Activity act = (Activity) mContext;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater.inflate(R.layout.alert_with_edittext, null);

        final EditText et_general = (EditText) dialogLayout.findViewById(R.id.et_general);
        et_general.setHint(getString(R.string.Enter_serialNumber));
        // The serial field accepts at most the DeviceSerialNumberLimit resource value in
        // characters.
        et_general.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.DeviceSerialNumberLimit))});

        typeface = Typeface.DEFAULT;
        et_general.setTypeface(typeface);
        // The serial is masked as it is typed.
        et_general.setTransformationMethod(new PasswordTransformationMethod());
        builder.setView(dialogLayout);
        // Not cancelable, so only OK or Cancel closes the dialog.
        builder.setMessage(R.string.unPlug_Alert)
                .setCancelable(false)
                .setPositiveButton(R.string.Alert_Ok, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {

                        // The dialog is dismissed before the input is checked, so empty input only
                        // shows a toast and the reset has to be started again.
                        dialog.dismiss();
                        if (!TextUtils.isEmpty(et_general.getText().toString())) {

                            int position = getGattObjectPosition(name);
                            DeviceData deviceData = deviceList.get(position);
                            // The counter is incremented and persisted under the app_name_bt key
                            // before the reset command is sent. The same count travels with the
                            // command.
                            int count = deviceData.incrementEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt));

                            // Re-reading the slot picks up any DeviceData object that replaced the
                            // one at this position during the increment.
                            deviceData = deviceList.get(position);
                            deviceData.setEncryptionCounter(count, mContext, mContext.getResources().getString(R.string.app_name_bt));
                            secureResetDevice(name, et_general.getText().toString(), encryptionRole, count, preBuild);

                        } else
                            Toast.makeText(getApplicationContext(), "Please enter valid Device Id", Toast.LENGTH_LONG).show();


                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();
                        // Cancelling the serial entry closes the whole host activity.
                        act.finish();
                    }
                });

        AlertDialog alert = builder.create();
        // The soft input mode must be set after create and before show, so the keyboard opens with
        // the dialog.
        alert.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alert.show();
    }

    /**
     * An interrupt ends the sleep early. The exception is only printed, and the thread's interrupt
     * status is left cleared.
     */
    public void aSleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    // set the value for setappdata
    public int generateSetAppDataCommandValue(String name) {

        // Builds a five-bit flag mask, so the result is always 0..31. Step-away auto lock is bit
        // 0, remember password bit 1, touch ID prohibited bit 2, inactivity timeout bit 3 and read
        // only bit 4. For example, step-away plus read only gives 1 | 16 = 17.
        int period = 0;
        // name must contain a "/" or name_addr[1] throws. The part after the slash selects the
        // per-device settings.
        String[] name_addr = name.split("/");
        if (SettingsDataManager.getInstance(getApplicationContext(), name_addr[1]).getStepAwayAutoLock()) {
            period |= 1;
        }
        if (SettingsDataManager.getInstance(getApplicationContext(), name_addr[1]).getRememberPassword()) {

            period |= 1 << 1;
        }

        if (SettingsDataManager.getInstance(getApplicationContext(), name_addr[1]).getTouchIDProhibited()) {

            period |= 1 << 2;
        }
        // Inactivity timeout and read only are read from the settings instance keyed by null, not
        // the per-device one.
        if (SettingsDataManager.getInstance(getApplicationContext(), null).isInActivityTimeoutTurnedOn()) {

            period |= 1 << 3;
        }
        if (SettingsDataManager.getInstance(getApplicationContext(), null).getReadOnly()) {

            period |= 1 << 4;
        }

        return period;
    }

    //To read package description
    public void getPackageDescription(String name) {

        AppLog.e(TAG, "Encryption Start: " + name);
        // isDeviceBusy always returns false, so only the else branch runs here and in every
        // command below. The wait-and-retry branch keeps the shape shared by all commands.
        if (isDeviceBusy(name)) {

            while (isDeviceBusy(name)) ;
            getPackageDescription(name);

        } else {

            setDeviceBusy(name, true);
            timeOutTimer(name, "getPackageDescription");
            new GetPackageDescription().execute(name);

        }
    }


    //To read firmware version
    public void getFirmwareVersion(String name) {

        if (isDeviceBusy(name)) {

            while (isDeviceBusy(name)) ;
            getFirmwareVersion(name);

        } else {

            setDeviceBusy(name, true);
            timeOutTimer(name, "getFirmwareVersion");
            new GetFirmwareVersion().execute(name);
        }
    }


    //To read device id
    public void getDeviceID(String name, DeviceData deviceData) {

        if (isDeviceBusy(name)) {

            while (isDeviceBusy(name)) ;
            getDeviceID(name, deviceData);

        } else {

            setDeviceBusy(name, true);
            timeOutTimer(name, "getDeviceID");
            new getDeviceID(deviceData).execute(name);

        }
    }


    /**
     * STEP 1 : To start the Secure chat
     * Cases : waits while the peripheral is busy before starting.
     *
     * @param name Mac Address of Peripheral
     */

    public void secureStart(String name) {


        if (isDeviceBusy(name)) {

            while (isDeviceBusy(name)) ;
            secureStart(name);

        } else {

            setDeviceBusy(name, true);
            timeOutTimer(name, "secureStart");
            new secureStart().execute(name);

        }
    }


    /**
     * STEP 3- To read the last sent message there might be more than one msg due to MTU limit we need to call this repeatedly till flag is not equal to 1
     *
     * @param name Mac Address of Peripheral
     * @param flag bit to tell whether there is other messages or not
     */

    public void readResponse(String name, int flag) {

        if (isDeviceBusy(name)) {

            while (isDeviceBusy(name)) ;
            readResponse(name, flag);

        } else {

            setDeviceBusy(name, true);
            timeOutTimer(name, "readResponse");
            new readResponse().execute(name, "" + flag);

        }
    }

    /**
     * STEP 2- To send message for authentication we are calling this method
     * Cases : if the peripheral is busy then it waits in a loop till it is free
     *
     * @param name Mac Address of Peripheral
     * @param ID   Device ID
     * @param flag bit to tell whether there is other messages or not
     */

    public void appendArgument(String name, byte[] ID, int flag) {

        if (isDeviceBusy(name)) {

            while (isDeviceBusy(name)) ;
            appendArgument(name, ID, flag);

        } else {

            setDeviceBusy(name, true);
            timeOutTimer(name, "appendArgument");
            new appendArgument().execute(name, "" + flag);
        }
    }

    /**
     * STEP 4- To finish the authentication
     *
     * @param name Mac Address of Peripheral
     * @param ID   Device ID
     */

    public void SecureFinish(String name, byte[] ID) {


        if (isDeviceBusy(name)) {

            while (isDeviceBusy(name)) ;
            SecureFinish(name, ID);

        } else {

            setDeviceBusy(name, true);
            timeOutTimer(name, "SecureFinish");
            new SecureFinish().execute(name);

        }
    }


    public void secureQuery(String name) {

        if (isDeviceBusy(name)) {

            while (isDeviceBusy(name)) ;
            secureQuery(name);

        } else {

            setDeviceBusy(name, true);

            timeOutTimerEncryption(name, "secureQuery");

            new secureQuery().execute(name);

        }
    }


    public void GetSecureRoleDev(String name, String encName, String isTempAdmin) {

        if (isDeviceBusy(name)) {

            while (isDeviceBusy(name)) ;
            GetSecureRoleDev(name, encName, isTempAdmin);

        } else {

            setDeviceBusy(name, true);
            timeOutTimerEncryption(name, "GetSecureRoleDev");
            new GetSecureRoleDev().execute(name, encName, isTempAdmin);

        }
    }

    public void GetLastAuth(String name, String encName, String isTempAdmin) {

        if (isDeviceBusy(name)) {

            while (isDeviceBusy(name)) ;
            GetLastAuth(name, encName, isTempAdmin);

        } else {

            setDeviceBusy(name, true);
            timeOutTimerEncryption(name, "GetLastAuth");
            new GetLastAuth().execute(name, encName, isTempAdmin);

        }
    }

    public void GetNickName(String name, String encName, String isTempAdmin) {

        if (isDeviceBusy(name)) {

            while (isDeviceBusy(name)) ;
            GetNickName(name, encName, isTempAdmin);

        } else {

            setDeviceBusy(name, true);
            timeOutTimerWithCommand(name, "GetNickName", "");
            new GetNickName().execute(name, encName, isTempAdmin);

        }
    }


    public void GetAdminSecureRoleDev(String name, String encName, String isTempAdmin) {


        if (isDeviceBusy(name)) {

            while (isDeviceBusy(name)) ;
            GetAdminSecureRoleDev(name, encName, isTempAdmin);

        } else {

            timeOutTimerEncryption(name, "GetAdminSecureRoleDev");
            setDeviceBusy(name, true);
            new GetAdminSecureRoleDev().execute(name, encName, isTempAdmin);

        }
    }


    public void secureNewSerialNo(String name, String serialNo, String encName) {

        if (isDeviceBusy(name)) {

            while (isDeviceBusy(name)) ;
            secureNewSerialNo(name, serialNo, encName);

        } else {

            setDeviceBusy(name, true);
            timeOutTimerEncryption(name, "secureNewSerialNo");
            new secureNewSerialNo().execute(name, serialNo, encName);

        }
    }


    public void secureNewSerialNoLongResponse(String name, String serialNo, String encName) {

        if (isDeviceBusy(name)) {

            while (isDeviceBusy(name)) ;
            secureNewSerialNoLongResponse(name, serialNo, encName);

        } else {

            setDeviceBusy(name, true);
            timeOutTimerEncryption(name, "secureNewSerialNoLongResponse");
            new secureNewSerialNoLongResponse().execute(name, serialNo, encName);

        }
    }

    public void secureGetAppDataCommand(String name, String encrypt_name, String isTempAdmin) {


        // The request carries one fixed byte, converted by AppConstants.bytesToHex like the set
        // command's value.
        byte[] tmp = new byte[1];
        tmp[0] = 0x31;

        if (isDeviceBusy(name)) {

            while (isDeviceBusy(name)) ;
            secureGetAppDataCommand(name, encrypt_name, isTempAdmin);

        } else {
            setDeviceBusy(name, true);
            timeOutTimerEncryption(name, "secureGetAppDataCommand");
            new SecureGetAppData().execute(name, encrypt_name, isTempAdmin, AppConstants.bytesToHex(tmp));

        }


    }


    /**
     * The raw byte is sent as hex text. Byte.toString records it in the timeout as signed decimal,
     * so 0x90 is recorded as -112.
     */
    public void secureSetAppDataCommand(String name, byte value, String encrypt_name, String isTempAdmin) {


        byte[] tmp = new byte[1];
        tmp[0] = value;

        if (isDeviceBusy(name)) {

            while (isDeviceBusy(name)) ;
            secureSetAppDataCommand(name, value, encrypt_name, isTempAdmin);

        } else {

            setDeviceBusy(name, true);
            timeOutTimerWithCommand(name, "SecureSetAppData", Byte.toString(value));
            new SecureSetAppData().execute(name, encrypt_name, isTempAdmin, AppConstants.bytesToHex(tmp));

        }
    }


    public void secureChangePassword(String name, String old_password, String new_password, String encrypt_name, boolean isTempAdmin) {


        if (isDeviceBusy(name)) {

            secureChangePassword(name, old_password, new_password, encrypt_name, isTempAdmin);

        } else {
            timeOutTimerWithCommand(name, "secureChangePassword", old_password);
            setDeviceBusy(name, true);
            new secureChangePassword().execute(name, old_password, new_password, encrypt_name, String.valueOf(isTempAdmin));

        }
    }


    public void secureChangeName(String name, String new_name, String encrypt_name, String isTempAdmin, boolean isForAdminCreationFlow) {

        ArrayList<byte[]> newAM1Chunk = new ArrayList<>();
        // Head chunk buffer: byte 0 is the fixed value 17, the head bytes follow, and any unused
        // trailing bytes stay 0.
        byte[] tmp = new byte[8];
        tmp[0] = 17;
        if (isDeviceBusy(name)) {

            while (isDeviceBusy(name)) ;
            secureChangeName(name, new_name, encrypt_name, isTempAdmin, isForAdminCreationFlow);

        } else {
            setDeviceBusy(name, true);
            timeOutTimerWithCommand(name, "secureChangeName", new_name);
            // Names shorter than 16 characters go out in one SecureChangeName command, and only
            // longer ones use the two-chunk append path.
            if (new_name.length() < 16) {
                new SecureChangeName().execute(name, new_name, encrypt_name, isTempAdmin, String.valueOf(isForAdminCreationFlow));
            } else {
                // Long names are sent in two chunks through append argument
                deviceList.get(getGattObjectPosition(name)).setChunkCounter(0);
                // Long names are split into a head (all but the last nine characters) and a
                // nine-character tail. tmp holds the fixed first byte plus at most seven head
                // bytes, so a 16-character name fits exactly: 7 head bytes in tmp[1..7] and a
                // 9-byte tail.
                String eightOctetName = new_name.substring(0, new_name.length() - 9);
                for (int i = 1; i <= eightOctetName.length(); i++) {
                    tmp[i] = eightOctetName.getBytes()[i - 1];
                }
                newAM1Chunk.add(tmp);

                // Second chunk: the last nine characters, with no leading marker byte.
                newAM1Chunk.add(new_name.substring(new_name.length() - 9).getBytes());

                deviceList.get(getGattObjectPosition(name)).setAM1Chunk(newAM1Chunk);
                deviceList.get(getGattObjectPosition(name)).setNameSetUsingAppendArgument(true);

                new secureAppendArgument().execute(name, "" + 0);
                deviceList.get(getGattObjectPosition(name)).setChunkCounter(1);

            }
        }
    }


    /**
     * This command skips the busy check and never marks the device busy. The timeout label differs
     * between the admin creation flow and the normal flow.
     */
    public void secureCreatePassword(String name, String old_password, String new_password, String encrypt_name, String isTempAdmin, boolean isAdminCreationFlow) {


        if (isAdminCreationFlow) {
            timeOutTimerWithCommand(name, "secureCreatePasswordAdmin", new_password);

        } else {

            timeOutTimerWithCommand(name, "secureCreatePassword", new_password);

        }
        new secureCreatePassword().execute(name, old_password, new_password, encrypt_name, isTempAdmin, String.valueOf(isAdminCreationFlow));


    }


    public void secureGetInActivityTimeOut(String name, String encrypt_name, String isTempAdmin) {

        if (isDeviceBusy(name)) {

            secureGetInActivityTimeOut(name, encrypt_name, "" + isTempAdmin);

        } else {

            setDeviceBusy(name, true);
            timeOutTimer(name, "secureGetInActivityTimeOut");
            new secureGetInActivityTimeOut().execute(name, encrypt_name, "" + isTempAdmin);
        }

    }


    public void secureLockDev(String name, String encrypt_name, String isTempAdmin) {

        if (isDeviceBusy(name)) {

            secureLockDev(name, encrypt_name, isTempAdmin);

        } else {

            timeOutTimerWithCommand(name, "secureLockDev", null);
            setDeviceBusy(name, true);
            new secureLockDev().execute(name, encrypt_name, isTempAdmin);
        }
    }

    /**
     * This variant marks the device busy but starts no timeout timer.
     */
    public void secureLockDevWithoutDialog(String name, String encrypt_name, String isTempAdmin) {

        if (isDeviceBusy(name)) {

            while (isDeviceBusy(name)) ;
            secureLockDevWithoutDialog(name, encrypt_name, isTempAdmin);

        } else {

            setDeviceBusy(name, true);
            new secureLockDevWithoutDialog().execute(name, encrypt_name, isTempAdmin);
        }
    }


    public void secureResetDevice(String name, String deviceId, String encName, int counter, boolean isPreBuild) {

        if (isDeviceBusy(name)) {

            secureResetDevice(name, deviceId, encName, counter, isPreBuild);

        } else {

            timeOutTimerWithCommand(name, "secureResetDevice", deviceId);
            setDeviceBusy(name, true);
            // A pre-build reset sends an empty password. Otherwise it sends the password stored on
            // the device entry found by name.
            new SecureResetDev().execute(name, deviceId, isPreBuild ? "" : deviceList.get(getGattObjectPosition(name)).getPassword(), encName, counter + "");

        }
    }


    /**
     * isAppRole chooses the serial entry dialog, and otherwise the confirmation dialog. deviceID
     * lands in the dialog's lookup name slot, encrypt_name in encryptionRole and isTempAdmin in
     * activity. The serial the user types becomes the deviceId of the reset.
     */
    public void secureResetDevPlus(final String deviceID, String deviceName, final Context mContext, final String encrypt_name, final String isTempAdmin, boolean isPreBuild, boolean isAppRole) {

        if (isAppRole) {
            ShowAlertResetSerialEntry(deviceName, mContext, deviceID, encrypt_name, isTempAdmin, isPreBuild);
        } else {
            ShowAlertResetConfirmation(deviceName, mContext, deviceID, encrypt_name, isTempAdmin, isPreBuild);
        }

    }


    /**
     * Starts no timeout timer. isTestCmd is forwarded as "true" or "false".
     */
    public void secureSetInActivityTimeOut(String name, int time, String encName, String isTempAdmin, boolean isTestCmd) {

        if (isDeviceBusy(name)) {

            while (isDeviceBusy(name)) ;
            secureSetInActivityTimeOut(name, time, encName, isTempAdmin, isTestCmd);

        } else {

            setDeviceBusy(name, true);
            new secureSetInActivityTimeOut().execute(name, "" + time, encName, isTempAdmin, String.valueOf(isTestCmd));

        }
    }


    public void secureSetProximity(String name, String distance, String encName, String isTempAdmin) {

        if (isDeviceBusy(name)) {

            secureSetProximity(name, distance, encName, isTempAdmin);

        } else {

            timeOutTimerWithCommand(name, "secureSetProximity", String.valueOf(distance));
            setDeviceBusy(name, true);
            new secureSetProximity().execute(name, distance, encName, isTempAdmin);
        }
    }


    /**
     * The timeout records isFixedDevice, while the command carries readOnly as "true" or "false".
     */
    public void secureSetReadOnly(String name, boolean readOnly, String encName, String isTempAdmin, boolean isFixedDevice) {

        if (isDeviceBusy(name)) {

            secureSetReadOnly(name, readOnly, encName, isTempAdmin, isFixedDevice);

        } else {
            timeOutTimerWithCommand(name, "secureSetReadOnly", String.valueOf(isFixedDevice));
            setDeviceBusy(name, true);
            new secureSetReadOnly().execute(name, "" + readOnly, encName, isTempAdmin, String.valueOf(isFixedDevice));
        }
    }


    public void secureUnlock(String name, String password, String encrypt_name, String isTempAdmin) {


        if (isDeviceBusy(name)) {

            secureUnlock(name, password, encrypt_name, isTempAdmin);

        } else {

            timeOutTimerWithCommand(name, "secureUnlock", isTempAdmin);
            new secureUnlock().execute(name, password, encrypt_name, isTempAdmin);
            setDeviceBusy(name, true);


        }

    }


    public void secureAdminDeleteAll(String name, String pwd, String encName, String isTempAdmin) {

        if (isDeviceBusy(name)) {

            secureAdminDeleteAll(name, pwd, encName, isTempAdmin);

        } else {

            timeOutTimerWithCommand(name, "secureAdminDeleteAll", pwd);
            new SecureAdminDeleteAll().execute(name, pwd, encName, isTempAdmin);


        }
    }

    public void secureAdminChangePassword(String name, String pwd, String encName, String isTempAdmin) {


        if (isDeviceBusy(name)) {

            secureAdminChangePassword(name, pwd, encName, isTempAdmin);

        } else {

            timeOutTimerWithCommand(name, "secureAdminChangePassword", pwd);
            setDeviceBusy(name, true);
            new SecureAdminChangePassword().execute(name, pwd, encName, isTempAdmin);

        }
    }


    public void secureUnlockAdmin(String name, String encName, String isTempAdmin, String devicePassword, boolean isPreBuild) {


        if (isDeviceBusy(name)) {

            secureUnlockAdmin(name, encName, isTempAdmin, devicePassword, isPreBuild);

        } else {

            // The timeout argument joins the password and the pre-build flag with "--", for
            // example "pw--true".
            timeOutTimerWithCommand(name, "secureUnlockAdmin", devicePassword + "--" + isPreBuild);
            setDeviceBusy(name, true);
            new SecureUnlockAdmin().execute(name, encName, isTempAdmin, devicePassword, String.valueOf(isPreBuild));

        }
    }


    public void secureAuthenticate(String name, String encName, String isTempAdmin, String devicePassword, boolean isPreBuild) {


        if (isDeviceBusy(name)) {

            secureAuthenticate(name, encName, isTempAdmin, devicePassword, isPreBuild);

        } else {


            timeOutTimerWithCommand(name, "secureAuthenticate", devicePassword + "--" + String.valueOf(isPreBuild));
            setDeviceBusy(name, true);
            new SecureAuthenticate().execute(name, encName, isTempAdmin, devicePassword, String.valueOf(isPreBuild));

        }
    }


    //To read serial number
    public void getSerialNumber(String name, DeviceData deviceData) {

        if (isDeviceBusy(name)) {

            while (isDeviceBusy(name)) ;
            getSerialNumber(name, deviceData);

        } else {

            setDeviceBusy(name, true);
            timeOutTimer(name, "getSerialNumber");
            new getSerialNumber(deviceData).execute(name);

        }
    }

    /**
     * Same counter handling as the serial entry dialog, but persisted under the app_name_admin key
     * instead of app_name_bt.
     */
    public void startResetDeviceCommand(String name, Context context, String deviceId, String encName, boolean isPreBuild) {

        int position = getGattObjectPosition(name);
        DeviceData deviceData = deviceList.get(position);
        int count = deviceData.incrementEncryptionCounter(context, context.getResources().getString(R.string.app_name_admin));

        deviceData = deviceList.get(position);
        deviceData.setEncryptionCounter(count, context, context.getResources().getString(R.string.app_name_admin));
        secureResetDevice(name, deviceId, encName, count, isPreBuild);

    }


    public void secureSetAppDataCommand(String return_name, String encrypt_name, String isTempAdmin) {


        byte[] tmp = new byte[1];
        // The mask never exceeds 31, so the byte cast keeps its value.
        tmp[0] = (byte) generateSetAppDataCommandValue(return_name);
        String[] parsedArray = return_name.split("/");
        // Only the part before the slash is sent as the target. This overload skips the busy check
        // and the timeout timer.
        new SecureSetAppData().execute(parsedArray[0], encrypt_name, isTempAdmin, AppConstants.bytesToHex(tmp));

    }


    /**
     * Starts the command directly: no busy check and no timeout timer.
     */
    public void secureAssociateOnePhoneKey(String name, boolean isPinEntered, String encName, String isTempAdmin, String newUserName) {

        new SecureAssociateOnePhoneKey().execute(name, isPinEntered + "", encName, isTempAdmin, newUserName);

    }

    public void setRemoteEnforced(String name, String isRemoteEnforced, String encName, String isTempAdmin) {


        if (isDeviceBusy(name)) {

            while (isDeviceBusy(name)) ;
            setRemoteEnforced(name, isRemoteEnforced, encName, isTempAdmin);

        } else {

            timeOutTimerWithCommand(name, "setRemoteEnforced", isRemoteEnforced);
            setDeviceBusy(name, true);
            new SecureSetRemoteEnforced().execute(name, isRemoteEnforced, encName, isTempAdmin);

        }
    }


    /**
     * No busy check and no timeout timer. The counter is passed as decimal text.
     */
    public void setUnlockKeypadCounter(String name, int counter, String encName, String isTempAdmin, boolean isFixedDevice) {

        new SetUnlockByKeypadCounter().execute(name, counter + "", encName, isTempAdmin, String.valueOf(isFixedDevice));
    }


    /**
     * No busy check and no timeout timer. The delay is passed as decimal text.
     */
    public void setDEKPurgeDelay(String name, int time, String encName, String isTempAdmin, boolean isFixedDevice) {

        new SetDEKPurgeDelay().execute(name, time + "", encName, isTempAdmin, String.valueOf(isFixedDevice));
    }


    /**
     * The timeout is labelled "secureChangePassword" and carries the pin. There is no busy check.
     */
    public void setSelfDestructPin(String name, String pin, String encName, String isTempAdmin, boolean isFixedDevice) {


        timeOutTimerWithCommand(name, "secureChangePassword", pin);
        new SetSelfDestructPin().execute(name, pin, encName, isTempAdmin, String.valueOf(isFixedDevice));
    }


    /**
     * Uses the same timeout label and pin argument as setSelfDestructPin, with no busy check.
     */
    public void setRecoveryPin(String name, String pin, String encName, String isTempAdmin, boolean isFixedDevice) {


        timeOutTimerWithCommand(name, "secureChangePassword", pin);
        new SetRecoveryPin().execute(name, pin, encName, isTempAdmin, String.valueOf(isFixedDevice));

    }


    /**
     * Started directly, with no busy check and no timeout timer.
     */
    public void secureCreateAdminPassword(String name, String deviceID, String oldTempAdminId, String newTempAdminId, String newTempAdminPassword) {


        new secureCreateAdminPassword().execute(name, deviceID, oldTempAdminId, newTempAdminId, newTempAdminPassword);
    }

    private void sentLocalBroadCast(String name, String action) {
    }

    // Busy tracking is disabled: a peripheral is always reported as free
    public boolean isDeviceBusy(String name) {

        return false;
    }

    // Busy tracking is disabled: nothing is stored
    public void setDeviceBusy(String name, boolean isBusy) {

    }
}
