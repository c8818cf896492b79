package com.renranor.datalock_resources.utils;

import java.util.UUID;

/**
 * Constants checked when a characteristic value is broadcast.
 */
public class BroadcastConstants {

    /**
     * The standard Heart Rate Measurement characteristic (0x2A37). A value from it is parsed as
     * a heart rate instead of being passed on as raw data.
     */
    public static final UUID UUID_HEART_RATE_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
}
