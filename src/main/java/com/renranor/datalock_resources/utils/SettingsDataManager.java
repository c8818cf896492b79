package com.renranor.datalock_resources.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings, kept in one SharedPreferences file. There is one process-wide
 * instance, and every getInstance call overwrites its current key. A reference obtained earlier
 * therefore reads with the key of the latest call.
 *
 * Most settings are global and ignore the key. A few belong to one device and are stored under
 * the setting name, an underscore and the key (the device address or serial). A null key and
 * "renranor" both reach the global slot of those settings.
 */
public class SettingsDataManager {

    private static final String PREFS_NAME = "settings_data";
    /**
     * The name the callers pass for the app-wide settings. It means the same as null.
     */
    private static final String GLOBAL_KEY = "renranor";

    private static SettingsDataManager instance;

    private SharedPreferences prefs;
    private String key;

    /**
     * A separate object with a null key, so it reads and writes the global settings. It shares
     * the stored values with the process-wide instance.
     */
    public SettingsDataManager(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns the shared instance with its key set to key. The preferences are taken again from
     * the given context on every call; the lookup is cached by the framework, so this stays cheap.
     */
    public static synchronized SettingsDataManager getInstance(Context context, String key) {
        if (instance == null) {
            instance = new SettingsDataManager(context);
        } else {
            instance.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
        instance.key = key;
        return instance;
    }

    /**
     * The stored name of a per-device setting: the plain name for the global slot, otherwise the
     * name followed by "_" and the current key.
     */
    private String keyed(String name) {
        if (key == null || GLOBAL_KEY.equals(key)) {
            return name;
        }
        return name + "_" + key;
    }

    private String getString(String name) {
        // A missing value and a stored null both read as "".
        String value = prefs.getString(name, "");
        return value == null ? "" : value;
    }

    private void putString(String name, String value) {
        // Storing null removes the value, so it reads back as "".
        prefs.edit().putString(name, value).apply();
    }

    private void putBoolean(String name, boolean value) {
        prefs.edit().putBoolean(name, value).apply();
    }

    private void putInt(String name, int value) {
        prefs.edit().putInt(name, value).apply();
    }

    // Per-device values

    /**
     * The admin password stored for the current key. When none is stored, the default admin
     * password is returned instead.
     */
    public String getAdminPassword() {
        String name = keyed("AdminPassword");
        if (prefs.contains(name)) {
            return getString(name);
        }
        return getDefaultAdminPassword();
    }

    public void setAdminPassword(String adminPassword) {
        putString(keyed("AdminPassword"), adminPassword);
    }

    public void setDevicePassword(String devicePassword) {
        putString(keyed("DevicePassword"), devicePassword);
    }

    public boolean getStepAwayAutoLockProhibited() {
        return prefs.getBoolean(keyed("StepAwayAutoLockProhibited"), false);
    }

    public void setStepAwayAutoLockProhibited(boolean stepAwayAutoLockProhibited) {
        putBoolean(keyed("StepAwayAutoLockProhibited"), stepAwayAutoLockProhibited);
    }

    public void setRememberPasswordProhibited(boolean rememberPasswordProhibited) {
        putBoolean(keyed("RememberPasswordProhibited"), rememberPasswordProhibited);
    }

    public void setRememberPasswordEnabled(boolean rememberPasswordEnabled) {
        putBoolean(keyed("RememberPasswordEnabled"), rememberPasswordEnabled);
    }

    public void setInactivityAutolockProhibited(boolean inactivityAutolockProhibited) {
        putBoolean(keyed("InactivityAutolockProhibited"), inactivityAutolockProhibited);
    }

    public void setReadOnlyProhibited(boolean readOnlyProhibited) {
        putBoolean(keyed("ReadOnlyProhibited"), readOnlyProhibited);
    }

    public void setRemoteWipeStatus(boolean remoteWipeStatus) {
        putBoolean(keyed("RemoteWipeStatus"), remoteWipeStatus);
    }

    public void setPasswordRecoveryStatus(boolean passwordRecoveryStatus) {
        putBoolean(keyed("PasswordRecoveryStatus"), passwordRecoveryStatus);
    }

    public void set2FAEnable(boolean enable2FA) {
        putBoolean(keyed("2FAEnable"), enable2FA);
    }

    // Global values, the same for every key

    public String getDefaultAdminPassword() {
        return getString("DefaultAdminPassword");
    }

    public void setDefaultAdminPassword(String defaultAdminPassword) {
        putString("DefaultAdminPassword", defaultAdminPassword);
    }

    public String getUserPassword() {
        return getString("UserPassword");
    }

    public void setUserPassword(String userPassword) {
        putString("UserPassword", userPassword);
    }

    public String getChangedName() {
        return getString("ChangedName");
    }

    public void setChangedName(String changedName) {
        putString("ChangedName", changedName);
    }

    /**
     * Minutes of inactivity before the drive locks. 0, the default, means never.
     */
    public int getInActivityTimeout() {
        return prefs.getInt("InActivityTimeout", 0);
    }

    public void setInActivityTimeout(int inActivityTimeout) {
        putInt("InActivityTimeout", inActivityTimeout);
    }

    /**
     * True when a timeout above 0 is set.
     */
    public boolean isInActivityTimeoutTurnedOn() {
        return getInActivityTimeout() > 0;
    }

    /**
     * -1, the default, means unlimited.
     */
    public int getUnlockKeypadCounter() {
        return prefs.getInt("UnlockKeypadCounter", -1);
    }

    public void setUnlockKeypadCounter(int unlockKeypadCounter) {
        putInt("UnlockKeypadCounter", unlockKeypadCounter);
    }

    /**
     * -1, the default, means never.
     */
    public int getDEKPurgeDelay() {
        return prefs.getInt("DEKPurgeDelay", -1);
    }

    public void setDEKPurgeDelay(int dekPurgeDelay) {
        putInt("DEKPurgeDelay", dekPurgeDelay);
    }

    public boolean getRmEnforced() {
        return prefs.getBoolean("RmEnforced", false);
    }

    public void setRmEnforced(boolean rmEnforced) {
        putBoolean("RmEnforced", rmEnforced);
    }

    public boolean getReadOnly() {
        return prefs.getBoolean("ReadOnly", false);
    }

    public void setReadOnly(boolean readOnly) {
        putBoolean("ReadOnly", readOnly);
    }

    /**
     * True means remembering the password is prohibited.
     */
    public boolean getRememberPassword() {
        return prefs.getBoolean("RememberPassword", false);
    }

    public void setRememberPassword(boolean rememberPassword) {
        putBoolean("RememberPassword", rememberPassword);
    }

    public boolean getTouchIDProhibited() {
        return prefs.getBoolean("TouchIDProhibited", false);
    }

    public void setTouchIDProhibited(boolean touchIDProhibited) {
        putBoolean("TouchIDProhibited", touchIDProhibited);
    }

    public boolean getStepAwayAutoLock() {
        return prefs.getBoolean("StepAwayAutoLock", false);
    }

    public void setStepAwayAutoLock(boolean stepAwayAutoLock) {
        putBoolean("StepAwayAutoLock", stepAwayAutoLock);
    }

    /**
     * "" when no PIN is set.
     */
    public String getSelfDestructPin() {
        return getString("SelfDestructPin");
    }

    /**
     * null clears the PIN.
     */
    public void setSelfDestructPin(String selfDestructPin) {
        putString("SelfDestructPin", selfDestructPin);
    }

    /**
     * "" when no PIN is set.
     */
    public String getRecoveryPin() {
        return getString("RecoveryPin");
    }

    /**
     * null clears the PIN.
     */
    public void setRecoveryPin(String recoveryPin) {
        putString("RecoveryPin", recoveryPin);
    }

    public boolean isAdminPasswordAlreadySet() {
        return prefs.getBoolean("AdminPasswordAlreadySet", false);
    }

    public void setAdminPasswordAlreadySet(boolean adminPasswordAlreadySet) {
        putBoolean("AdminPasswordAlreadySet", adminPasswordAlreadySet);
    }
}
