/*
 * Prints what the launcher shows and writes the image, with no assertions, so a run fails only
 * when a step throws. The server and both drives are set up before the launcher starts, so the
 * first scan can already see them.
 */
package com.renranor.datalockadmin;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.renranor.standin.drive.DriveHost;
import com.renranor.standin.drive.StandInDrive;
import com.renranor.standin.server.RemoteManagementServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): with the stand-in server running and two stand-in drives in range,
 * runs the launcher screen under Robolectric (in remote-management mode with -DisRmEnforce=true),
 * prints its visible texts and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppHost.prepare();
        RemoteManagementServer server = new RemoteManagementServer();
        StandInDrive blank = StandInDrive.blank("BL4NK001");
        StandInDrive locked = StandInDrive.provisionedLocked("L0CKED01", "Admin123");
        // Only the locked drive is registered, with the password it was provisioned with. A server
        // lookup for it can succeed, while the blank drive stays unknown to the server.
        server.register(locked.getSerial(), locked.getDeviceId(), locked.getAdminPassword());
        DriveHost.install(blank);
        DriveHost.install(locked);
        System.out.println("In range: blank drive " + blank.getMacAddress() + "; provisioned, locked drive "
                + locked.getMacAddress() + ", device ID " + locked.getDeviceId() + ", admin password "
                + locked.getAdminPassword() + " (registered on the server)");

        // Boolean.getBoolean reads the JVM system property, so without -DisRmEnforce=true the
        // extra is false and the plain mode starts.
        Activity activity = AppHost.launch(new Intent().putExtra("isRmEnforce", Boolean.getBoolean("isRmEnforce")));
        // The decor view is the window's root, so the text dump and the image cover the whole
        // screen.
        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        for (String text : AppHost.visibleTexts(screen)) {
            System.out.println("  " + text);
        }
        AppHost.savePng(screen, "target/screen.png");
        System.out.println("Saved target/screen.png");
        // Stopped only after the screen is saved, so the app can still reach the server while the
        // screen is read.
        server.stop();
    }
}
