package com.renranor.datalock_resources.utils;

/**
 * The drive's GATT layout. Characteristics are looked up by position, so each *_pos pair is
 * {service index, characteristic index} into the list built from gatt.getServices() in discovery
 * order. The drive lists 0x1800, 0x1801, 0x180A, 0x180F and then its own service, which holds the
 * five characteristics below in this order.
 */
public class SampleGattAttributes {

    /**
     * The standard Client Characteristic Configuration descriptor, written to turn on
     * notifications.
     */
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * The drive's own service, also the UUID the scan filters on.
     */
    public static final String DATALOCK_SERVICE_UUID = "92d71000-693e-58e1-b125-65669d28098c";
    public static final String COMMAND_CHARACTERISTIC_UUID = "92d71001-693e-58e1-b125-65669d28098c";
    public static final String STATUS_CHARACTERISTIC_UUID = "92d71002-693e-58e1-b125-65669d28098c";
    public static final String SECURE_COMMAND_CHARACTERISTIC_UUID = "92d71003-693e-58e1-b125-65669d28098c";
    public static final String SECURE_STATUS_CHARACTERISTIC_UUID = "92d71004-693e-58e1-b125-65669d28098c";
    public static final String MAX_PATH_LOSS_CHARACTERISTIC_UUID = "92d71005-693e-58e1-b125-65669d28098c";

    /**
     * Plain commands, written as raw bytes.
     */
    public static final int[] command_Characteristics_pos = {4, 0};
    /**
     * Plain status frames, notified. Its notifications are turned on first.
     */
    public static final int[] status_Characteristics_pos = {4, 1};
    /**
     * Secure commands, written as the output of CPPUtils.encryptMessage.
     */
    public static final int[] secure_Command_Characteristics_pos = {4, 2};
    /**
     * Secure status frames, notified. Its notifications are turned on second.
     */
    public static final int[] secure_Status_Characteristics_pos = {4, 3};
    /**
     * One byte: 0x50 turns proximity on, 0x00 off.
     */
    public static final int[] maxPathLoss_Characteristics_pos = {4, 4};

    /**
     * The user's role on a drive.
     */
    public enum ROLE {
        ADMIN, USER
    }
}
