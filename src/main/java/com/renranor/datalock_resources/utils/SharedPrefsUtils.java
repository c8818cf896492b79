package com.renranor.datalock_resources.utils;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.renranor.datalock_resources.models.DeviceData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SharedPrefsUtils {

    /**
     * @param context     The context.
     * @param preference  The preference to get the string value.
     * @return            The string value of the preference.
     */
    public static String getStringPreference(Context context, String preference) {
        // Both a missing key and a null preferences object give null here.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            return prefs.getString(preference, null);
        }
        return null;
    }

    /**
     *
     * @param context   The Context.
     * @param key       The key whose string value is changed.
     * @param value     The value to set the key.
     * @return          True if the preference is updated successfully.
     */
    public static boolean setStringPreference(Context context, String key, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A null or empty key is refused and reported as false, and nothing is written.
        if (prefs != null && !TextUtils.isEmpty(key)) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            prefEditor.putString(key, value);
            // commit writes synchronously, and its result is what this method returns.
            return prefEditor.commit();
        }
        return false;
    }

    /**
     *
     * @param context   The Context.
     * @param key       The key whose long value needs to be fetched.
     * @return          Returns the long value.
     */
    public static long getLongPreference(Context context, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            // A missing key reads as 0, so an unset value and a stored 0 look the same.
            return prefs.getLong(key, 0);
        }
        return 0;
    }

    /**
     * @param context    The context
     * @param key        The key for which long value needs to be updated
     * @param value      The value to update for the key.
     * @return True if preference is updated successfully.
     */
    public static boolean setLongPreference(Context context, String key, long value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null && !TextUtils.isEmpty(key)) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            prefEditor.putLong(key, value);
            return prefEditor.commit();
        }
        return false;
    }

    /**
     *
     * @param context     The Context.
     * @param preference  The preference for which int value is to be fetched
     * @return            The int value of the preference.
     */
    public static int getIntPreference(Context context, String preference) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            return prefs.getInt(preference, 0);
        }
        return 0;
    }

    /**
     * Unlike the other setters, the key is not checked for emptiness. counter is the int stored
     * under it.
     */
    public static boolean setCounter(Context context,int counter,String key){
        SharedPreferences sharedPref=PreferenceManager.getDefaultSharedPreferences(context);
        if(sharedPref!=null)
        {
            SharedPreferences.Editor editor=sharedPref.edit();
            editor.putInt(key,counter);
            return editor.commit();
        }
        return false;
    }

    /**
     * Reads what setCounter stored under key, and gives 0 when the key is absent.
     */
    public static int getPreviousCounter(Context context,String key){
        SharedPreferences sharedPref=PreferenceManager.getDefaultSharedPreferences(context);
        if(sharedPref!=null)
        {
            return sharedPref.getInt(key,0);
        }
        return 0;
    }

    /**
     *
     * @param context   The Context.
     * @param key       The key whose int value is changed.
     * @param value     The value to set the key.
     * @return          True if the preference is updated successfully.
     */
    public static boolean setIntPreference(Context context, String key, int value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null && !TextUtils.isEmpty(key)) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            prefEditor.putInt(key, value);
            return prefEditor.commit();
        }
        return false;
    }

    public static boolean getBooleanPreference(Context context, String preference){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if(prefs == null)
            return false;
        // A key that was never written reads as true, while a null preferences object gives false.
        return prefs.getBoolean(preference, true);
    }


    public static boolean setBooleanPreference(Context context, String key, boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null && !TextUtils.isEmpty(key)) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            prefEditor.putBoolean(key, value);
            return prefEditor.commit();
        }
        return false;
    }

    /**
     * Set Arraylist.
     *
     * @param context  The Context.
     * @param key      The key whose string value is changed.
     * @param value    The list to set the key.
     * @return True if the preference is updated successfully.
     */
    public static boolean setArraylistPreference(Context context, String key, ArrayList<String> value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null && !TextUtils.isEmpty(key)) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            prefEditor.putString(key, ObjectSerializer.serialize(value));
            return prefEditor.commit();
        }
        return false;
    }

    /**
     * Get Arraylist.
     *
     * @param context  The Context.
     * @param key      The key whose serialized list is to be fetched.
     * @return value    The ArrayList to get the key.
     */
    public static ArrayList<String> getArraylistPreference(Context context, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            // A missing key falls back to a serialized empty list, so an unset key yields an empty
            // list. Null comes back only when preferences are null.
            return (ArrayList<String>) ObjectSerializer.deserialize(prefs.getString(key,
                    ObjectSerializer.serialize(new ArrayList<String>())));
        }
        return null;
    }

    /**
     * Set Arraylist.
     *
     * @param context  The Context.
     * @param key      The key whose string value is changed.
     * @param models   The list to set the key.
     * @return True if the preference is updated successfully.
     */
    public static boolean setArraylistDevicePreference(Context context, String key, CopyOnWriteArrayList<DeviceData> models) {
        // The loop clears the GATT characteristics and device on a copy of each entry before
        // anything is serialized, so those fields are not part of the stored value and the
        // caller's entries keep theirs.
        CopyOnWriteArrayList<DeviceData> deviceDataArrayList = new CopyOnWriteArrayList<>();
        for (DeviceData value : models) {
            deviceDataArrayList.add(value.clone());
        }
        // Clear the GATT characteristics and device before storing
        for (DeviceData value : deviceDataArrayList) {
            value.setmGattCharacteristics(null);
            value.setDevice(null);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null && !TextUtils.isEmpty(key)) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            prefEditor.putString(key, ObjectSerializer.serialize(deviceDataArrayList));
            return prefEditor.commit();
        }
        return false;
    }

    /**
     * Get Arraylist.
     *
     * @param context  The Context.
     * @param key      The key whose serialized list is to be fetched.
     * @return value    The ArrayList to get the key.
     */
    public static CopyOnWriteArrayList<DeviceData> getArraylistDevicePreference(Context context, String key) {
        CopyOnWriteArrayList<DeviceData> models = new CopyOnWriteArrayList<>();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            try {
                // Any failure to read or cast the stored value is caught and leaves the empty list
                // from above, so a bad entry reads as empty instead of throwing.
                models = (CopyOnWriteArrayList<DeviceData>) ObjectSerializer.deserialize(prefs.getString(key,
                        ObjectSerializer.serialize(new CopyOnWriteArrayList<DeviceData>())));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // This covers a null result from deserialize, so this method never returns null.
        if (models == null) {
            models = new CopyOnWriteArrayList<>();
        }
        return models;
    }

    public static boolean setBleCharacPreference(Context context, List<BluetoothGattService> gattService, String tag) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            CopyOnWriteArrayList<BluetoothGattService> gattServices = new CopyOnWriteArrayList<>();
            gattServices.addAll(gattService);
            // The key is the OfflineCharac_ prefix joined with tag, and getBleCharacPreference
            // must build the same key to read it back.
            prefEditor.putString("OfflineCharac_" + tag, ObjectSerializer.serialize(gattServices));
            return prefEditor.commit();
        }
        return false;
    }

    public static ArrayList<ArrayList<BluetoothGattCharacteristic>> getBleCharacPreference(Context context, String tag) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            try {
                // A missing entry deserializes as an empty list and gives an empty result, not
                // null.
                CopyOnWriteArrayList<BluetoothGattService> gattServices = (CopyOnWriteArrayList<BluetoothGattService>) ObjectSerializer.deserialize(prefs.getString("OfflineCharac_" + tag,
                        ObjectSerializer.serialize(new CopyOnWriteArrayList<BluetoothGattService>())));
                ArrayList<ArrayList<BluetoothGattCharacteristic>> gattData = new ArrayList<>();
                // There is one inner list per stored service, in stored order, each a copy of that
                // service's characteristics.
                for (BluetoothGattService bluetoothGattService : gattServices) {
                    gattData.add(new ArrayList<>(bluetoothGattService.getCharacteristics()));
                }
                return gattData;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Any read or cast failure ends here with null, unlike the empty result for a missing key.
        return null;
    }

}
