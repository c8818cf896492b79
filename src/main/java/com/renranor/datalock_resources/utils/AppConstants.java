package com.renranor.datalock_resources.utils;

import android.content.Context;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.renranor.datalock_resources.R;

import java.security.SecureRandom;

/**
 * Conversions between bytes, hex and text used by the Bluetooth frames, and a few small UI
 * helpers.
 */
public class AppConstants {

    private static final String PASSWORD_CHARACTERS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Always 8 characters of '0' and '1', most significant bit first, with the byte read as
     * unsigned. Example: 0x05 gives "00000101", so charAt(7) is bit 0.
     */
    public static String byteToBinary(byte b) {
        StringBuilder builder = new StringBuilder(8);
        int value = b & 0xFF;
        for (int bit = 7; bit >= 0; bit--) {
            builder.append(((value >> bit) & 1) == 1 ? '1' : '0');
        }
        return builder.toString();
    }

    /**
     * Two uppercase hex digits per byte, with no separators. Example: {0x1A, 0x00} gives "1A00".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(HEX_DIGITS[(b >> 4) & 0x0F]);
            builder.append(HEX_DIGITS[b & 0x0F]);
        }
        return builder.toString();
    }

    /**
     * Decodes hex pairs to text for display. Decoding stops at the first 00 byte, which pads the
     * drive's answers, and other unprintable bytes are left out. A trailing odd digit is ignored.
     */
    public static String hexStringToReadableString(String hex) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            int value = Integer.parseInt(hex.substring(i, i + 2), 16);
            if (value == 0) {
                break;
            }
            if (value >= 0x20 && value < 0x7F) {
                builder.append((char) value);
            }
        }
        return builder.toString();
    }

    /**
     * Decodes hex pairs to one character per byte, unprintable ones included. For ASCII the
     * bytes come back unchanged through getBytes.
     */
    public static String hexToString(String hex) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            builder.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return builder.toString();
    }

    /**
     * The bytes of first followed by the bytes of second.
     */
    public static byte[] combineBytes(byte[] first, byte[] second) {
        byte[] combined = new byte[first.length + second.length];
        System.arraycopy(first, 0, combined, 0, first.length);
        System.arraycopy(second, 0, combined, first.length, second.length);
        return combined;
    }

    /**
     * The address without its colons, used as a suffix of preference keys. Example:
     * "AA:BB:CC:DD:EE:FF" gives "AABBCCDDEEFF".
     */
    public static String removeColons(String mac) {
        return mac.replace(":", "");
    }

    /**
     * The advertised name as shown in the list, without surrounding blanks or padding NULs.
     */
    public static String getDisplayableName(String name) {
        return name.trim();
    }

    /**
     * A random password of letters and digits. No character appears three times in a row, so the
     * result passes the provisioning check for consecutive characters.
     */
    public static String getRandomPassword(int length) {
        StringBuilder builder = new StringBuilder(length);
        while (builder.length() < length) {
            char next = PASSWORD_CHARACTERS.charAt(RANDOM.nextInt(PASSWORD_CHARACTERS.length()));
            int size = builder.length();
            if (size >= 2 && builder.charAt(size - 1) == next && builder.charAt(size - 2) == next) {
                continue;
            }
            builder.append(next);
        }
        return builder.toString();
    }

    /**
     * Shows a dialog with one button that only closes it. An empty title shows no title, and a
     * null buttonText uses the Alert_Ok string. flag makes the dialog cancelable with back or an
     * outside tap.
     */
    public static void ShowAlertWithOneButton(String title, String message, String buttonText, boolean flag, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setCancelable(flag);
        if (buttonText == null) {
            builder.setPositiveButton(R.string.Alert_Ok, null);
        } else {
            builder.setPositiveButton(buttonText, null);
        }
        builder.show();
    }
}
