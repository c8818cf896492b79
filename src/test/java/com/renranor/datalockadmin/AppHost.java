package com.renranor.datalockadmin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.renranor.datalock_resources.services.BluetoothScanQueueService;
import com.renranor.datalockadmin.frontendcomponents.activities.ProvisioningActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app the way Android would, inside Robolectric: Bluetooth on, the scan permissions
 * granted, the bound service created and handed to bindService, and the launcher activity of the
 * manifest started. Used by the start (AppStart) and the tests.
 */
public final class AppHost {
    private static final List<ActivityController<? extends Activity>> STARTED = new ArrayList<>();
    private static ServiceController<BluetoothScanQueueService> serviceController;

    private AppHost() {
    }

    /** Bluetooth on, permissions granted as by a user, and the bound service ready for bindService. */
    public static BluetoothScanQueueService prepare() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        // Android creates a bound service and hands its binder to bindService; Robolectric only
        // does that when told.
        serviceController = Robolectric.buildService(BluetoothScanQueueService.class).create();
        BluetoothScanQueueService service = serviceController.get();
        Intent intent = new Intent(app, BluetoothScanQueueService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, BluetoothScanQueueService.class), service.onBind(intent));
        return service;
    }

    /** Starts the manifest's launcher activity with the given extras (may be null). */
    public static Activity launch(Intent extras) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        return start(intent);
    }

    /** Starts the activity that an intent names, as Android would after startActivity. */
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            STARTED.add(controller);
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** From the app's start to the provisioning screen: settings, Confirm, Continue. */
    public static ProvisioningActivity openProvisioning(Intent extras) {
        Activity settings = launch(extras);
        settings.findViewById(R.id.confirm_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return (ProvisioningActivity) start(shadowOf(settings).getNextStartedActivity());
    }

    /** The provisioning list's row that shows the address, or null. */
    public static View row(Activity provisioning, String address) {
        RecyclerView list = provisioning.findViewById(R.id.rv_deviceList);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (address.equals(((TextView) row.findViewById(R.id.tv_DeviceAddress)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    /**
     * Destroys the activities started since prepare, as leaving the app would, and then the
     * service, as Android does once its last client has unbound.
     */
    public static void closeAll() {
        for (ActivityController<? extends Activity> controller : STARTED) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        STARTED.clear();
        if (serviceController != null) {
            serviceController.destroy();
            serviceController = null;
        }
    }

    /** The state text of the drive's row, or null while it has none. */
    public static String status(Activity provisioning, String address) {
        View row = row(provisioning, address);
        return row == null ? null : ((TextView) row.findViewById(R.id.tv_Status)).getText().toString();
    }

    /** Whether the drive's row shows the success mark. */
    public static boolean succeeded(Activity provisioning, String address) {
        ImageView mark = row(provisioning, address).findViewById(R.id.process_status_image_view_row_device_item);
        return mark.isShown() && shadowOf(mark.getDrawable()).getCreatedFromResId() == R.drawable.succeed;
    }

    /** Runs what is due on the main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main thread until the condition holds, while the service's threads and timers work
     * in real time; fails after the given seconds.
     */
    public static void waitFor(BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out after " + seconds + " s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The texts of the views shown on the screen, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Draws the view into a PNG file. */
    public static void savePng(View view, String path) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
