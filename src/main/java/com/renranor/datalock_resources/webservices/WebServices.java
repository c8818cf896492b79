/*
 * Holds the web service settings as static constants, each read once from the app's string
 * resources when the class is first initialized, plus a blocking connectivity check. Most endpoint
 * URLs are built by joining BASE_URL with a path resource, so changing the base resource moves all
 * of them together. Every initializer calls DataLockApplication.getContext(), and calling isOnline
 * also triggers class initialization. The application context must therefore be ready before any
 * member here is first used, or initialization fails.
 */
package com.renranor.datalock_resources.webservices;

import com.renranor.datalock_resources.R;
import com.renranor.datalock_resources.application.DataLockApplication;

import java.io.IOException;

public class WebServices {


    /**
     * A literal rather than a resource, so it is the same value in every build variant.
     */
    public static final String SECURITY_VERSION = "2";
    /**
     * Each client code comes from its own resource, so the managed, Bluetooth and admin flows can
     * be configured separately.
     */
    public static final String CLIENTCODE_MANAGED = DataLockApplication.getContext().getResources().getString(R.string.CLIENTCODE_MANAGED);


    public static final String CLIENTCODE_BT = DataLockApplication.getContext().getResources().getString(R.string.CLIENTCODE);
    public static final String CLIENTCODE_ADMIN = DataLockApplication.getContext().getResources().getString(R.string.CLIENTCODE_ADMIN);


    public static final String API_SALT = DataLockApplication.getContext().getResources().getString(R.string.API_SALT);
    /**
     * Must stay declared above the URL constants that read it, because static initializers run top
     * to bottom and Java rejects a forward reference by simple name.
     */
    private static final String BASE_URL = DataLockApplication.getContext().getResources().getString(R.string.BASE_URL);

    /**
     * The request tags are plain resource strings with no URL prefix.
     */
    public static final String login_tag_req = DataLockApplication.getContext().getResources().getString(R.string.login_tag_req);

    public static final String check_drive_status_tag_req = DataLockApplication.getContext().getResources().getString(R.string.check_drive_status_tag_req);

    public static final String change_password_tag_req = DataLockApplication.getContext().getResources().getString(R.string.change_password_tag_req);

    /**
     * Plain concatenation with no separator inserted, so any slash between base and path must be
     * carried by one of the two resources.
     */
    public static final String LOGIN_URL = BASE_URL + DataLockApplication.getContext().getResources().getString(R.string.LOGIN_URL);
    public static final String RESET_URL = BASE_URL + DataLockApplication.getContext().getResources().getString(R.string.RESET_URL);
    public static final String CHECK_DRIVE_STATUS_URL = BASE_URL + DataLockApplication.getContext().getResources().getString(R.string.CHECK_DRIVE_STATUS_URL);
    public static final String CHANGE_PASSWORD_URL = BASE_URL + DataLockApplication.getContext().getResources().getString(R.string.CHANGE_PASSWORD_URL);


    /**
     * Unlike its neighbours this is not prefixed with BASE_URL, so its resource must hold a
     * complete URL on its own.
     */
    public static final String REQUEST_IP_URL = DataLockApplication.getContext().getResources().getString(R.string.REQUEST_IP_URL);
    public static final String REQUEST_ADMIN_UNLOCK_URL = BASE_URL + DataLockApplication.getContext().getResources().getString(R.string.REQUEST_ADMIN_UNLOCK_URL);


    public static final String CREATE_DRIVE = BASE_URL + DataLockApplication.getContext().getResources().getString(R.string.create_drive);
    public static final String RETRIEVE_DRIVE_ADMIN_PASSWORD = BASE_URL + DataLockApplication.getContext().getResources().getString(R.string.retrieve_drive_admin_password);
    public static final String ENABLE_RESTORE_PASSWORD = BASE_URL + DataLockApplication.getContext().getResources().getString(R.string.enable_restore_password);

    public static final String ENABLE_2FA = BASE_URL + DataLockApplication.getContext().getResources().getString(R.string.enable_2FA);
    public static final String VALIDATE_2FA = BASE_URL + DataLockApplication.getContext().getResources().getString(R.string.validate_2FA);
    public static final String PURCHASE_REMOTE_WIPE_LICENCE = BASE_URL + DataLockApplication.getContext().getResources().getString(R.string.purchase_remote_wipe_licence);
    public static final String SET_REMOTE_WIPE_RESET = BASE_URL + DataLockApplication.getContext().getResources().getString(R.string.set_remote_wipe_reset);

    public static final String CHECK_REMOTE_WIPE_RESET = BASE_URL + DataLockApplication.getContext().getResources().getString(R.string.check_remote_wipe_reset);

    public static final String CHANGE_RESTORE_DRIVE_PASSWORD = BASE_URL + DataLockApplication.getContext().getResources().getString(R.string.change_restore_drive_password);

    public static final String RESTORE_DRIVE_PASSWORD = BASE_URL + DataLockApplication.getContext().getResources().getString(R.string.restore_drive_password);

    /**
     * The operation names are resource strings kept apart from the URLs; none is combined with
     * BASE_URL.
     */
    public static final String OPERATION_DELETE_ALL = DataLockApplication.getContext().getResources().getString(R.string.OPERATION_DELETE_ALL);

    public static final String OPERATION_AUTHENTICATE = DataLockApplication.getContext().getResources().getString(R.string.OPERATION_AUTHENTICATE);
    public static final String OPERATION_UNLOCK = DataLockApplication.getContext().getResources().getString(R.string.OPERATION_UNLOCK);
    public static final String OPERATION_UNLOCK_ADMIN = DataLockApplication.getContext().getResources().getString(R.string.OPERATION_UNLOCK_ADMIN);
    public static final String OPERATION_CHANGE_SET_PASSWORD = DataLockApplication.getContext().getResources().getString(R.string.OPERATION_CHANGE_SET_PASSWORD);
    public static final String OPERATION_RESET = DataLockApplication.getContext().getResources().getString(R.string.OPERATION_RESET);



    // Checks connectivity by sending a single ping to a public DNS server
    public static boolean isOnline() {
        Runtime runtime = Runtime.getRuntime();
        try {
            // Starts an external ping process with a count of one, so it sends a single packet and
            // then exits.
            Process  mIpAddrProcess = runtime.exec("/system/bin/ping -c 1 8.8.8.8");
            // waitFor blocks the calling thread until ping ends, so a call from the UI thread
            // holds that thread for as long as the ping takes.
            int mExitValue = mIpAddrProcess.waitFor();
            // By ping's convention, exit code 0 means a reply came back; any other code, such as
            // no reply, yields false.
            if(mExitValue==0){
                return true;
            }else{
                return false;
            }
        } catch (IOException e)          { e.printStackTrace(); }
        catch (InterruptedException e) { e.printStackTrace(); Thread.currentThread().interrupt(); }
        // A failure to start the process, or an interrupt while waiting, also reports offline. The
        // interrupt stays set for the caller.
        return false;
    }

}
