/*
 * Holds the state of one Bluetooth device session: its identity (name, address, ID, serial
 * number), string values stored by callers for the secure session, the encryption and decryption
 * counters, and many status flags. Nearly every member is a plain getter or setter. The main logic
 * is in setLockStatusBytes, which stores a raw status response and then calls setStatuses to
 * decode it into the lock, security, role and wrong-password fields. Callers must therefore set
 * the status bytes before they read those derived flags. clone gives a field-by-field copy of the
 * whole state.
 */
package com.renranor.datalock_resources.models;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.util.Log;

import com.renranor.datalock_resources.R;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.AppLog;
import com.renranor.datalock_resources.utils.SampleGattAttributes;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Each instance is one device's state. clone lets a caller take a copy whose fields can be
 * reassigned without touching this one.
 */
public class DeviceData implements Serializable, Cloneable {

    /**
     * Log tag used by setStatuses. It is static and not final, so reassigning it changes the tag
     * for every instance.
     */
    private static String TAG = "Response";
    /**
     * isUnlocked is written by setStatuses from bit 3 of status byte 2. Callers read it through
     * isDeviceUnLocked, not a getter named after the field.
     */
    public boolean isUnlocked = false, isConsumerDrive = false, isConsumerDriveWithPassword = false;
    public boolean isProcessCompleted = false;
    /**
     * Starts at 0. It changes only through incrementEncryptionCounter and setEncryptionCounter.
     */
    public int encryptionCounter = 0;
    /**
     * Starts at 1, one ahead of encryptionCounter. incrementDecryptionCounter pre-increments it,
     * so its first call returns 2.
     */
    public int decryptionCounter = 1;
    public int ChunkCounter = 0;
    /**
     * setAM1Chunk replaces this reference with the caller's list rather than copying it. Later
     * changes to that list show up here.
     */
    public ArrayList<byte[]> AM1Chunk = new ArrayList<>();
    public boolean isInitialized;
    /**
     * Static, so a single value is shared by every DeviceData instance rather than held per
     * device.
     */
    public static String inActivityTime;
    public String secureString;
    public String computeSessionKeyC;
    public String computeSessionKeyS;
    protected boolean shouldUpdateUnlockSuccess = true;
    protected String serialNumber = "";
    public String clientKeyA;
    public String clientKeya;
    public boolean isSecureQueryPerformed, isFormSecureFinish, isStatusNoOperationPerformed, isGetSecureVersion;
    boolean encrypted = false, isAdmin;
    String deviceName = "";
    String deviceAddress = "";
    String rssi = "";
    boolean isApiAlreadyHit = false;
    /**
     * When set by setStatuses this holds an Android string resource ID (Status_Unlocked or
     * Status_Locked), not a display string. A caller must resolve it through a Context.
     */
    int lockStatus = 0;
    /**
     * Raw status response. Whenever it is set through setLockStatusBytes, the derived fields below
     * are recomputed from it.
     */
    byte[] lockStatusBytes;
    int userType;
    String deviceId = "";
    String generateClientKey;
    String masterSecret;
    String packageDescription;
    boolean rmEnforced = false;
    String FirmwareVersion = "";
    String AutoLockTiming = "";
    String connectionState;
    boolean isReadOnly = false;
    boolean isInActivityAutoLocked = false, is1Phone = false;
    boolean isPasswordProtected;
    String A, B;
    String smalla;
    String Password = "";
    String computeX;
    String computeClientSercetKey;
    String S;
    String M1, M2String, AM1;
    ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics = null;
    /**
     * Starts at 10 and is overwritten from byte 6 only when a status response is exactly seven
     * bytes long.
     */
    int wrongPasswordCounter = 10;
    int secureStartResponseCounter = 16;
    boolean LatestCommandExecutedProperly = true;
    boolean isWritingOptionalData = false, isBlank = false;
    BluetoothDevice device;
    boolean needToDisconnect = false;
    boolean unlockPending = false;
    String LastCharacToBeSet = "";
    boolean isLockedOrUnlockedFromSystemStatus = false;
    boolean isSecured = false;
    /**
     * Most of these flags are derived only in setStatuses: bits of byte 2 give secured through
     * long response, and bits of byte 3 give read-only, inactivity timeout, SBZ and remote
     * management.
     */
    boolean isAuthenticated = false, isDEKUnwrap = false, isConnected = false, isReKey = false, isSBZ = false, isLongResponse = false, isRemoteMgmt = false, isInActivityTimeOut = false;
    /**
     * True only once setStatuses has run on a non-null array. A null array resets it to false.
     */
    private boolean isStatusFound = false;
    private String UUID = "";
    /**
     * isValid and isValidForAdmin come from the role bit in byte 5. isDeviceLocked is always the
     * opposite of isUnlocked after a decoded status.
     */
    boolean isValid, isValidForAdmin, isDeviceLocked, isDeviceIDFetched;
    byte appData;
    boolean encrypiton = true;
    public boolean isStepAway = false, is2FAEnabled = false;
    public boolean isEncryptionProcessComplete = false;
    public boolean isAdminPassowrd = false;
    public boolean isAdminUnlock = false;
    public boolean isUserPassword = false;
    SampleGattAttributes.ROLE userRole;
    public boolean isOperationCompleted = true;
    public boolean isCompleteEncryptionProcess = true;
    public boolean isRemoteResetRequire = false;
    public boolean isProvisionWithreset = false;
    public boolean isFromReConnectTimer = false;
    public boolean isUnlockUsingBiometric = false;
    public boolean isUnlockUsingRememberPassword = false;
    public boolean isSelfDestructPinSet = false;
    public boolean isRecoveryPinSet = false;
    boolean isNameSetUsingAppendArgument = false;
    boolean isMixpanelEntryAdded = false;
    int lastRssi ;

    public boolean isProcessCompleted() {
        return isProcessCompleted;
    }

    public void setProcessCompleted(boolean processCompleted) {
        isProcessCompleted = processCompleted;
    }

    public boolean isMixpanelEntryAdded() {
        return isMixpanelEntryAdded;
    }

    public void setMixpanelEntryAdded(boolean mixpanelEntryAdded) {
        isMixpanelEntryAdded = mixpanelEntryAdded;
    }

    public boolean isNameSetUsingAppendArgument() {
        return isNameSetUsingAppendArgument;
    }

    public void setNameSetUsingAppendArgument(boolean nameSetUsingAppendArgument) {
        isNameSetUsingAppendArgument = nameSetUsingAppendArgument;
    }

    public boolean isSelfDestructPinSet() {
        return isSelfDestructPinSet;
    }

    public void setSelfDestructPinSet(boolean selfDestructPinSet) {
        isSelfDestructPinSet = selfDestructPinSet;
    }

    public boolean isRecoveryPinSet() {
        return isRecoveryPinSet;
    }

    public void setRecoveryPinSet(boolean recoveryPinSet) {
        isRecoveryPinSet = recoveryPinSet;
    }

    public boolean isUnlockUsingRememberPassword() {
        return isUnlockUsingRememberPassword;
    }

    public void setUnlockUsingRememberPassword(boolean unlockUsingRememberPassword) {
        isUnlockUsingRememberPassword = unlockUsingRememberPassword;
    }

    public int getLastRssi() {
        return lastRssi;
    }

    public void setLastRssi(int lastRssi) {
        this.lastRssi = lastRssi;
    }

    public boolean isUnlockUsingBiometric() {
        return isUnlockUsingBiometric;
    }

    public void setUnlockUsingBiometric(boolean unlockUsingBiometric) {
        isUnlockUsingBiometric = unlockUsingBiometric;
    }

    public boolean isFromReConnectTimer() {
        return isFromReConnectTimer;
    }

    public void setFromReConnectTimer(boolean fromReConnectTimer) {
        isFromReConnectTimer = fromReConnectTimer;
    }

    public boolean isProvisionWithreset() {
        return isProvisionWithreset;
    }

    public void setProvisionWithreset(boolean provisionWithreset) {
        isProvisionWithreset = provisionWithreset;
    }

    public boolean isRemoteResetRequire() {
        return isRemoteResetRequire;
    }

    public void setRemoteResetRequire(boolean remoteResetRequire) {
        isRemoteResetRequire = remoteResetRequire;
    }

    public boolean isCompleteEncryptionProcess() {
        return isCompleteEncryptionProcess;
    }

    public void setCompleteEncryptionProcess(boolean completeEncryptionProcess) {
        isCompleteEncryptionProcess = completeEncryptionProcess;
    }

    public boolean isOperationCompleted() {
        return isOperationCompleted;
    }

    public void setOperationCompleted(boolean operationCompleted) {
        isOperationCompleted = operationCompleted;
    }

    public boolean isAdminPassowrd() {
        return isAdminPassowrd;
    }

    public void setAdminPassowrd(boolean adminPassowrd) {
        isAdminPassowrd = adminPassowrd;
    }

    public boolean isAdminUnlock() {
        return isAdminUnlock;
    }

    public void setAdminUnlock(boolean adminUnlock) {
        isAdminUnlock = adminUnlock;
    }

    public boolean isUserPassword() {
        return isUserPassword;
    }

    public void setUserPassword(boolean userPassword) {
        isUserPassword = userPassword;
    }

    public boolean isConsumerDrive() {
        return isConsumerDrive;
    }

    public void setConsumerDrive(boolean consumerDrive) {
        isConsumerDrive = consumerDrive;
    }

    public boolean isConsumerDriveWithPassword() {
        return isConsumerDriveWithPassword;
    }

    public void setConsumerDriveWithPassword(boolean consumerDriveWithPassword) {
        isConsumerDriveWithPassword = consumerDriveWithPassword;
    }

    public void setEncryptionProcessComplete(boolean isEncryptionProcessComplete) {
        this.isEncryptionProcessComplete = isEncryptionProcessComplete;
    }

    public boolean isEncryptionProcessComplete() {
        return isEncryptionProcessComplete;
    }

    public boolean isIs2FAEnabled() {
        return is2FAEnabled;
    }

    public void setIs2FAEnabled(boolean is2FAEnabled) {
        this.is2FAEnabled = is2FAEnabled;
    }

    public boolean isStepAway() {
        return isStepAway;
    }

    public void setStepAway(boolean stepAway) {
        isStepAway = stepAway;
    }

    /**
     * Getters and setters
     */

    public boolean isAdmin() {
        // Set only by the role decoding in setStatuses. It stays false by default until a response
        // with first byte 0x15 is processed.
        return isAdmin;
    }


    public boolean isEncrypiton() {
        return encrypiton;
    }

    public void setEncrypiton(boolean encrypiton) {
        this.encrypiton = encrypiton;
    }

    public boolean NeedToDisconnect() {
        return needToDisconnect;
    }

    public String getA() {
        return A;
    }

    public byte getAppData() {
        return appData;
    }

    public void setAppData(byte appData) {
        this.appData = appData;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setA(String a) {
        this.A = a;
    }

    public String getAM1() {
        return AM1;
    }

    public void setAM1(String AM1) {
        this.AM1 = AM1;
    }

    /**
     * Returns the live list, not a copy, so adding chunks through it changes this object's state
     * directly.
     */
    public ArrayList<byte[]> getAM1Chunk() {
        return AM1Chunk;
    }

    /**
     * Stores the given reference as-is. Passing null makes later getAM1Chunk calls return null.
     */
    public void setAM1Chunk(ArrayList<byte[]> AM1Chunk) {
        this.AM1Chunk = AM1Chunk;
    }

    public String getAutoLockTiming() {
        return AutoLockTiming;
    }

    public void setAutoLockTiming(String autoLockTiming) {
        AutoLockTiming = autoLockTiming;
    }

    public String getB() {
        return B;
    }

    public void setB(String b) {
        this.B = b;
    }

    public int getChunkCounter() {
        return this.ChunkCounter;
    }

    public void setChunkCounter(int value) {
        this.ChunkCounter = value;
    }

    public String getClientKeyA() {
        return clientKeyA;
    }

    public void setClientKeyA(String clientKeyA) {
        this.clientKeyA = clientKeyA;
    }

    public String getClientKeya() {
        return clientKeya;
    }

    public void setClientKeya(String clientKeya) {
        this.clientKeya = clientKeya;
    }

    public String getComputeClientSercetKey() {
        return computeClientSercetKey;
    }

    public void setComputeClientSercetKey(String computeClientSercetKey) {
        this.computeClientSercetKey = computeClientSercetKey;
    }

    public String getComputeSessionKeyC() {
        return computeSessionKeyC;
    }

    public void setComputeSessionKeyC(String computeSessionKeyC) {
        this.computeSessionKeyC = computeSessionKeyC;
    }

    public String getComputeSessionKeyS() {
        return computeSessionKeyS;
    }

    public void setComputeSessionKeyS(String computeSessionKeyS) {
        this.computeSessionKeyS = computeSessionKeyS;
    }

    public String getComputeX() {
        return computeX;
    }

    public void setComputeX(String computeX) {
        this.computeX = computeX;
    }

    public String getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(String connectionState) {
        this.connectionState = connectionState;
    }

    public int getDecryptionCounter() {
        Log.i("counter Encryption", "increment : " + encryptionCounter);
        return this.decryptionCounter;
    }

    public void setDecryptionCounter(int decryptionCounter) {
        this.decryptionCounter = decryptionCounter;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Keeps the device reference and, when it is non-null, also overwrites deviceName and
     * deviceAddress from it. Passing null clears only the device, leaving the previous name and
     * address in place.
     */
    public void setDevice(BluetoothDevice device) {
        this.device = device;
        if (device != null) {
            setDeviceName(device.getName());
            setDeviceAddress(device.getAddress());
        }
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public String getDeviceID() {
        return this.deviceId;
    }

    public void setDeviceID(String deviceId) {
        // IDs shorter than 8 characters are silently ignored and the earlier value is kept. For
        // example, "ABC" leaves deviceId unchanged, while "ABCDEFGH" is stored. A null argument
        // throws NullPointerException from the length() call.
        if (deviceId.length() >= 8) {
            this.deviceId = deviceId;
        }
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * Returns the in-memory counter. The context and appName arguments are not used here.
     */
    public int getEncryptionCounter(Context context, String appName) {
        return this.encryptionCounter;
    }

    public String getFirmwareVersion() {
        return FirmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.FirmwareVersion = firmwareVersion;
    }

    public String getGenerateClientKey() {
        return generateClientKey;
    }

    public void setGenerateClientKey(String generateClientKey) {
        this.generateClientKey = generateClientKey;
    }

    public String getLastCharacToBeSet() {
        return LastCharacToBeSet;
    }

    public void setLastCharacToBeSet(String lastCharacToBeSet) {
        this.LastCharacToBeSet = lastCharacToBeSet;
    }

    public int getLockStatus() {
        return lockStatus;
    }

    public void setLockStatus(int lockStatus) {
        this.lockStatus = lockStatus;
    }

    public byte[] getLockStatusBytes() {
        return lockStatusBytes;
    }

    /**
     * The field must be assigned before setStatuses runs, because setStatuses reads the array back
     * through getLockStatusBytes.
     */
    public void setLockStatusBytes(byte[] lockStatusBytes) {
        this.lockStatusBytes = lockStatusBytes;
        // Recomputes every derived status field from the new bytes. Passing null only clears
        // isStatusFound and leaves the earlier flags untouched.
        setStatuses();
    }

    public String getM1() {
        return M1;
    }

    public void setM1(String m1) {
        this.M1 = m1;
    }

    public String getM2String() {
        return M2String;
    }

    public void setM2String(String m2String) {
        this.M2String = m2String;
    }

    public String getMasterSecret() {
        return masterSecret;
    }

    public void setMasterSecret(String masterSecret) {
        this.masterSecret = masterSecret;
    }

    public String getPackageDescription() {
        return packageDescription;
    }

    public void setPackageDescription(String packageDescription) {
        this.packageDescription = packageDescription;
    }

    public String getPassword() {
        return Password;
    }

    public void setPassword(String password) {
        Password = password;
    }

    public String getRssi() {
        return rssi;
    }

    public void setRssi(String rssi) {
        this.rssi = rssi;
    }

    public String getS() {
        return S;
    }

    public void setS(String s) {
        this.S = s;
    }

    public int getSecureStartResponseCounter() {
        return this.secureStartResponseCounter;
    }

    public void setSecureStartResponseCounter(int secureStartResponseCounter) {
        this.secureStartResponseCounter = secureStartResponseCounter;
    }

    public String getSecureString() {
        return secureString;
    }

    public void setSecureString(String secureString) {
        this.secureString = secureString;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getSmalla() {
        return smalla;
    }

    public void setSmalla(String smalla) {
        this.smalla = smalla;
    }

    public String getUUID() {
        return this.UUID;
    }

    public void setUUID(String UUID) {
        this.UUID = UUID;
    }

    /**
     * No setter is declared in this class. The value stays null unless assigned directly through
     * the package-private field.
     */
    public SampleGattAttributes.ROLE getUserRole() {
        return userRole;
    }

    public int getWrongPasswordCounter() {
        return this.wrongPasswordCounter;
    }

    public void setWrongPasswordCounter(int wrongPasswordCounter) {
        this.wrongPasswordCounter = wrongPasswordCounter;
    }

    public ArrayList<ArrayList<BluetoothGattCharacteristic>> getmGattCharacteristics() {
        return mGattCharacteristics;
    }

    public void setmGattCharacteristics(ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics) {
        this.mGattCharacteristics = mGattCharacteristics;
    }

    /**
     * Pre-increment, so the returned value is the new count. From the initial 1 the first call
     * returns 2, the next 3.
     */
    public int incrementDecryptionCounter() {
        return ++this.decryptionCounter;
    }

    /**
     * Increments first and then returns the new value, so starting from 0 the first call returns
     * 1. The context and appName arguments are not used.
     */
    public int incrementEncryptionCounter(Context context, String appName) {
        this.encryptionCounter++;
        Log.i("counter Encryption", "increment : " + encryptionCounter);
        return this.encryptionCounter;
    }

    public boolean is1Phone() {
        return is1Phone;
    }

    public void set1Phone(boolean is1Phone) {
        this.is1Phone = is1Phone;
    }

    public boolean isApiAlreadyHit() {
        return isApiAlreadyHit;
    }

    public void setApiAlreadyHit(boolean apiAlreadyHit) {
        isApiAlreadyHit = apiAlreadyHit;
    }

    public boolean isAuthenticated() {
        return isAuthenticated;
    }

    public boolean isBlank() {
        return isBlank;
    }

    public void setBlank(boolean blank) {
        isBlank = blank;
    }

    public boolean isDEKUnwrap() {
        return isDEKUnwrap;
    }

    public boolean isDeviceIDFetched() {
        return isDeviceIDFetched;
    }

    public boolean isDeviceLocked() {
        return isDeviceLocked;
    }

    public void setDeviceLocked(boolean deviceLocked) {
        isDeviceLocked = deviceLocked;
    }

    /**
     * Reads isUnlocked, which setStatuses keeps as the inverse of isDeviceLocked.
     */
    public boolean isDeviceUnLocked() {
        return this.isUnlocked;
    }

    public void setDeviceUnLocked(boolean isUnLocked) {
        this.isUnlocked = isUnLocked;
    }

    public boolean isFormSecureFinish() {
        return isFormSecureFinish;
    }

    public void setFormSecureFinish(boolean formSecureFinish) {
        isFormSecureFinish = formSecureFinish;
    }

    public boolean isGetSecureVersion() {
        return isGetSecureVersion;
    }

    public void setGetSecureVersion(boolean getSecureVersion) {
        isGetSecureVersion = getSecureVersion;
    }

    public boolean isInActivityAutoLocked() {
        return isInActivityAutoLocked;
    }

    public void setInActivityAutoLocked(boolean inActivityAutoLocked) {
        isInActivityAutoLocked = inActivityAutoLocked;
    }

    public boolean isInitialized() {
        return this.isInitialized;
    }

    public void setInitialized(boolean isInitialized) {
        this.isInitialized = isInitialized;
    }

    public boolean isLatestCommandExecutedProperly() {
        return LatestCommandExecutedProperly;
    }

    public void setLatestCommandExecutedProperly(boolean latestCommandExecutedProperly) {
        LatestCommandExecutedProperly = latestCommandExecutedProperly;
    }

    public boolean isLockedOrUnlockedFromSystemStatus() {
        return isLockedOrUnlockedFromSystemStatus;
    }

    public void setLockedOrUnlockedFromSystemStatus(boolean lockedOrUnlockedFromSystemStatus) {
        this.isLockedOrUnlockedFromSystemStatus = lockedOrUnlockedFromSystemStatus;
    }

    public boolean isLongResponse() {
        return isLongResponse;
    }

    public void setLongResponse(boolean longResponse) {
        isLongResponse = longResponse;
    }

    public boolean isPasswordProtected() {
        return isPasswordProtected;
    }

    public boolean isReadOnly() {
        return isReadOnly;
    }

    public void setReadOnly(boolean readOnly) {
        isReadOnly = readOnly;
    }

    public boolean isRemoteMgmt() {
        return isRemoteMgmt;
    }

    public boolean isRmEnforced() {
        return rmEnforced;
    }

    public void setRmEnforced(boolean rmEnforced) {
        this.rmEnforced = rmEnforced;
    }

    public boolean isSecureQueryPerformed() {
        return isSecureQueryPerformed;
    }

    public void setSecureQueryPerformed(boolean secureQueryPerformed) {
        isSecureQueryPerformed = secureQueryPerformed;
    }

    public boolean isSecured() {
        return isSecured;
    }

    public boolean isStatusFound() {
        return this.isStatusFound;
    }

    public void setStatusFound(boolean isStatusFound) {
        this.isStatusFound = isStatusFound;
    }

    public boolean isStatusNoOperationPerformed() {
        return isStatusNoOperationPerformed;
    }

    public void setStatusNoOperationPerformed(boolean statusNoOperationPerformed) {
        isStatusNoOperationPerformed = statusNoOperationPerformed;
    }

    public boolean isUnlockPending() {
        return unlockPending;
    }

    public void setUnlockPending(boolean unlockPending) {
        this.unlockPending = unlockPending;
    }

    public boolean isValid() {
        return this.isValid;
    }

    public boolean isValidForAdmin() {
        return this.isValidForAdmin;
    }

    public boolean isWritingOptionalData() {
        return isWritingOptionalData;
    }

    public void setWritingOptionalData(boolean writingOptionalData) {
        isWritingOptionalData = writingOptionalData;
    }

    public void setDeviceIdFetched(boolean deviceIdFetched) {
        isDeviceIDFetched = deviceIdFetched;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    /**
     * Overwrites the counter directly and logs the new value. The context and appName arguments
     * are not used.
     */
    public void setEncryptionCounter(int encryptionCounter, Context context, String appName) {
        this.encryptionCounter = encryptionCounter;
        Log.i("counter", "set : " + encryptionCounter);

    }

    public void setIsValid(boolean isValid) {
        this.isValid = isValid;
    }

    public void setIsValidForAdmin(boolean isValidForAdmin) {
        this.isValidForAdmin = isValidForAdmin;
    }

    /**
     * Defaults to true. This setter is the only way shown to change it.
     */
    public void setShouldUpdateUnlockSuccess(boolean shouldUpdateUnlockSuccess) {
        this.shouldUpdateUnlockSuccess = shouldUpdateUnlockSuccess;
    }

    /**
     * Decodes the stored status response in a fixed order: presence, wrong-password counter,
     * result code, byte 2 flags, byte 3 flags, then role. Bytes 1, 2 and 3 are read without a
     * length check, so the array must hold at least four bytes.
     */
    private void setStatuses() {
        byte[] lockStatusBytes = this.getLockStatusBytes();
        // A null response marks the status as not found and returns before any other field is
        // touched, so the earlier decoded flags stay as they were.
        if (lockStatusBytes == null) {
            this.isStatusFound = false;
            return;
        } else {
            this.isStatusFound = true;
        }

        if (lockStatusBytes != null) {
            // Only a seven-byte response carries the counter. Other lengths leave
            // wrongPasswordCounter unchanged.
            if (lockStatusBytes.length == 7) {
                // Formatting the byte with %02X yields its unsigned two-digit hex form, which
                // parseInt then reads back as 0 to 255. For example, byte 0x0A gives "0A" and 10,
                // and byte (byte)0xF0 gives "F0" and 240.
                setWrongPasswordCounter(Integer.parseInt(String.format("%02X", lockStatusBytes[6]), 16));
            }
            // The result code is read as a signed byte. Zero is success and produces no log.
            final int status = lockStatusBytes[1];
            // Codes 1 to 11 each log their own failure message. Any other non-zero code, including
            // negative ones, passes without a log, and no field is changed for any code.
            if (status != 0x00) {
                if (1 == status) {
                    AppLog.e(TAG, "Set Status Response : Command Busy, Code :" + status);
                } else if (2 == status) {
                    AppLog.e(TAG, "Set Status Response : Command Failed, Code :" + status);
                } else if (3 == status) {
                    AppLog.e(TAG, "Set Status Response : Command Failed : Invalid Parameter, Code :" + status);
                } else if (4 == status) {
                    AppLog.e(TAG, "\"Set Status Response : Command Failed : Invalid Credentials, Code :" + status);
                } else if (5 == status) {
                    AppLog.e(TAG, "\"Set Status Response : Command Failed : Invalid Secure Parameter, Code :" + status);
                } else if (6 == status) {
                    AppLog.e(TAG, "Set Status Response : Command Failed : Invalid Secure Finalization, Code :" + status);
                } else if (7 == status) {
                    AppLog.e(TAG, "Set Status Response : Command Failed : Secure Required, Code :" + status);
                } else if (8 == status) {
                    AppLog.e(TAG, "Set Status Response : Command Failed : Authentication Required, Code :" + status);
                } else if (9 == status) {
                    AppLog.e(TAG, "\"Set Status Response : Command Failed : Admin Required, Code :" + status);
                } else if (10 == status) {
                    AppLog.e(TAG, "Set Status Response : Command Failed : 1 Phone Required, Code :" + status);
                } else if (11 == status) {
                    AppLog.e(TAG, "Set Status Response : Command Failed : DEK Required, Code :" + status);
                }
            }
        }

        if (lockStatusBytes != null) {

            // Each bit of byte 2 is read as a character of its binary string and compared with 49,
            // the code for '1'. The whole block is skipped unless the string is exactly 8
            // characters long.
            final String s = AppConstants.byteToBinary(lockStatusBytes[2]);
            // Bits: secured, authenticated, DEK unwrapped, unlocked, connected, rekey pending, SBZ, long response
            if (s.length() == 8) {
                isSecured = s.charAt(0) == 49;
                isAuthenticated = s.charAt(1) == 49;
                isDEKUnwrap = s.charAt(2) == 49;

                // Bit 3 drives three fields together. For example, with s = "10010000" the result
                // is secured true, authenticated false, DEK unwrap false, isUnlocked true,
                // isDeviceLocked false, and lockStatus set to the Status_Unlocked resource.
                if (s.charAt(3) == 49) {
                    isUnlocked = true;
                    isDeviceLocked = false;
                    setLockStatus(R.string.Status_Unlocked);
                } else {
                    isUnlocked = false;
                    isDeviceLocked = true;
                    setLockStatus(R.string.Status_Locked);
                }
                isConnected = s.charAt(4) == 49;
                isReKey = s.charAt(5) == 49;
                isSBZ = s.charAt(6) == 49;
                isLongResponse = s.charAt(7) == 49;

            }
        }

        if (lockStatusBytes != null) {
            // Byte 3 is decoded the same way, with each character position mapped to one flag as
            // listed below. It too is skipped unless the string is 8 characters long.
            final String s = AppConstants.byteToBinary(lockStatusBytes[3]);
            // Bits: read only, inactivity timeout, 1-phone, SBZ, SBZ, SBZ, blank, remote management
            if (s.length() == 8) {
                isReadOnly = (s.charAt(0) == 49);


                // Bit 1 sets both inactivity fields to the same value, so isInActivityAutoLocked
                // always matches isInActivityTimeOut after a decoded status.
                if (s.charAt(1) == 49) {
                    isInActivityTimeOut = true;
                    isInActivityAutoLocked = true;
                } else {
                    isInActivityTimeOut = false;
                    isInActivityAutoLocked = false;
                }
                // Comparing with '1' is equivalent to the comparison with 49 used for byte 2.
                is1Phone = s.charAt(2) == '1';
                // isSBZ is assigned repeatedly, first in the byte 2 block and then here. After
                // this block it holds the result of the final assignment.
                isSBZ = s.charAt(3) == '1';
                isSBZ = s.charAt(4) == '1';
                isSBZ = s.charAt(5) == '1';
                isBlank = s.charAt(6) == '1';
                isRemoteMgmt = s.charAt(7) == '1';
            }
        }

        if (lockStatusBytes != null) {
            // Role decoding runs only when the first byte is 0x15 and the array has more than five
            // bytes. Otherwise isAdmin, isValid and isValidForAdmin keep their earlier values.
            if (lockStatusBytes[0] == 0x15 && lockStatusBytes.length > 5) {
                // 1/2 Phone Role string
                final String s = AppConstants.byteToBinary(lockStatusBytes[5]);
                AppLog.e(TAG, "ROLE: ...." + s);
                // When byte 4 is 0x31 the device is marked non-admin, and the first character of
                // byte 5's binary string picks exactly one of isValid or isValidForAdmin. For
                // example, "1…" gives isValid true and isValidForAdmin false, and "0…" gives the
                // reverse.
                if (lockStatusBytes[4] == 0x31) {
                    isAdmin = false;
                    if (s.charAt(0) == '1') {
                        isValid = true;
                        isValidForAdmin = false;
                    } else {
                        isValid = false;
                        isValidForAdmin = true;
                    }
                } else {
                    // For any other byte 4 value the device is marked admin, and both validity
                    // flags take the same value from the first character: both true for '1', both
                    // false otherwise.
                    isAdmin = true;
                    isValid = s.charAt(0) == '1';
                    isValidForAdmin = s.charAt(0) == '1';
                }
                // Writes the same values back through the setters. The fields already hold these
                // values, so this leaves the state unchanged.
                setIsValid(isValid);
                setIsValidForAdmin(isValidForAdmin);
            }
        }


    }


    public boolean shouldUpdateUnlockSuccess() {
        return shouldUpdateUnlockSuccess;
    }

    /**
     * A new entry with the same field values, so setting a field of the copy leaves this one as
     * it is.
     */
    @Override
    public DeviceData clone() {
        try {
            // Object.clone copies each field value. Reference fields such as AM1Chunk,
            // lockStatusBytes, device and mGattCharacteristics therefore point to the same objects
            // in both copies, while primitive and String fields can be reassigned independently.
            return (DeviceData) super.clone();
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so super.clone does not throw this exception here.
            // Wrapping it in AssertionError lets clone drop the checked exception from its
            // signature.
            throw new AssertionError(e);
        }
    }

}
