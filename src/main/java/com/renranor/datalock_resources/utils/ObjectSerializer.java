package com.renranor.datalock_resources.utils;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Turns a Serializable object into a Base64 string that fits in SharedPreferences, and back.
 * Failures are logged and give null, so callers need no try block.
 */
public class ObjectSerializer {

    private static final String TAG = "ObjectSerializer";

    /**
     * Null when the object, or anything it holds, cannot be serialized.
     */
    public static String serialize(Serializable obj) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(obj);
            out.close();
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "serialize failed: " + e);
            return null;
        }
    }

    /**
     * Null for a null or empty string, and for a string that does not decode to an object.
     */
    public static Object deserialize(String str) {
        if (str == null || str.length() == 0) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(str, Base64.NO_WRAP)));
            Object obj = in.readObject();
            in.close();
            return obj;
        } catch (Exception e) {
            Log.e(TAG, "deserialize failed: " + e);
            return null;
        }
    }
}
