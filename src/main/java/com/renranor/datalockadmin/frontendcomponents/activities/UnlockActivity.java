/*
 * Asks for a device password and sends a secure admin unlock to the Bluetooth device named by the
 * "Mac" extra, through the bound BluetoothScanQueueService. onCreate reads the extras and binds
 * the service. Views, listeners and the remembered-password auto-unlock are set up only once the
 * service connects, because all of them read the service's shared device list. validateAndProceed
 * advances the device's encryption counter and then sends the unlock. The broadcast receiver then
 * turns status updates into a result, an alert or closing the screen. The flags isUnlock,
 * driveReset and showPopUp connect the unlock request to the status events that follow it.
 */
package com.renranor.datalockadmin.frontendcomponents.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.AppLog;
import com.renranor.datalock_resources.utils.Preferences;
import com.renranor.datalock_resources.utils.SettingsDataManager;
import com.renranor.datalockadmin.R;

import java.util.concurrent.CopyOnWriteArrayList;

public class UnlockActivity extends AppCompatActivity {

	private static final String TAG = "Response";

	private static final int REQUEST_CODE_RECOVERY_OTP = 40;

	/**
	 * This is set only in onServiceConnected, so getInstance returns null until the service has
	 * connected.
	 */
	static UnlockActivity mContext;
	private BluetoothScanQueueService mBluetoothLeService;

	private TextView tv_title, tv_DeviceName, tv_FirmwareVersion, forgotPasswordTextView, resetDeviceTextView;
	private EditText et_Password;
	private ImageButton ib_Unlock;
	private Button btn_reconnect;
	private CopyOnWriteArrayList<DeviceData> deviceList;

	SettingsDataManager settingsDataManager;
	/**
	 * Cleared after the wrong-password alert so that later status updates don't show it again.
	 * Each tap on the unlock button sets it back to true.
	 */
	boolean showPopUp = true;

	private String Mac;
	private Toolbar toolbar;
	ProgressDialog progressDialog;
	/**
	 * Starts from the "isUnlock" extra and is set to true when the progress-hidden UI update
	 * arrives for a device that is not blank. The wrong-password alert requires it.
	 */
	private boolean isUnlock;


	/**
	 * Set to true together with isUnlock. The drive-not-installed alert clears it, so that alert
	 * appears at most once per arming.
	 */
	private boolean driveReset;



	AlertDialog alertDialog;


	RequestQueue requestQueue;

	private final BroadcastReceiver mUIUpdateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			// A UI update either shows the progress dialog with the sent message, or, when it says
			// to hide progress, closes the screen for a blank device. Otherwise it arms the
			// isUnlock and driveReset flags that the status handler checks.
			if ("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN".equals(action)) {

				try {

					boolean showProgress = intent.getBooleanExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG", false);

					String progressMessage = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG_MESSAGE");

					if (showProgress) {
						progressDialog.setMessage(progressMessage);
						progressDialog.setCancelable(false);
						progressDialog.show();
					} else {
						int position = mBluetoothLeService.getGattObjectPosition(Mac);
						if (deviceList.get(position).isBlank()) {
							mBluetoothLeService.disconnect(Mac);
							finish();
						}
						else {
							isUnlock = true;
							driveReset = true;
						}
					}

				} catch (Exception e) {

					e.printStackTrace();
				}

			} else if ("com.renranor.datalock_bt.ACTION_STATUS_UPDATED".equals(action)) {

				try {

					int position = mBluetoothLeService.getGattObjectPosition(Mac);

					final String macAddr = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");

					// Status broadcasts for other devices are ignored. A missing address throws
					// here and is logged by the catch below.
					if (macAddr.equals(Mac)) {

						// Unlocked and authenticated: the trimmed password is stored on the device
						// object and in the settings. The Mac is returned with RESULT_OK to the
						// caller.
						if (deviceList.get(position).isDeviceUnLocked() && deviceList.get(position).isAuthenticated()) {

							if (progressDialog.isShowing()) {

								progressDialog.dismiss();
							}

							deviceList.get(position).setPassword(et_Password.getText().toString().trim());
							settingsDataManager.setDevicePassword(et_Password.getText().toString().trim());

							// Save Password
							if (Preferences.getString(mContext, "STR_REMEMBER_" + AppConstants.removeColons(Mac)).length() > 0) {

								Preferences.setValue(mContext, "STR_REMEMBER_" + AppConstants.removeColons(Mac), et_Password.getText().toString().trim());
							}

							Log.i(TAG, "SUCCESS : Unlock Device, Event : Status Update");

							Intent intent1 = new Intent();
							intent1.putExtra("Mac", Mac);
							UnlockActivity.this.setResult(RESULT_OK, intent1);

							finish();

						} else if (deviceList.get(position).getLockStatusBytes()[0] == 0x17 && deviceList.get(position).getLockStatusBytes()[1] == 0x04 && deviceList.get(position).getWrongPasswordCounter() > 0 && isUnlock && showPopUp) {
							showPopUp = false;
							if (progressDialog.isShowing()) {

								progressDialog.dismiss();
							}

							AppConstants.ShowAlertWithOneButton(getString(R.string.Alert_Incorrect_Password_Title), String.format(getResources().getString(R.string.Str_10_Attempts_Remaining), deviceList.get(position).getWrongPasswordCounter(), deviceList.get(position).getWrongPasswordCounter()), null, false, mContext);

						}
						else if (deviceList.get(position).getWrongPasswordCounter() == 0 && driveReset) {

							AppConstants.ShowAlertWithOneButton("", getString(R.string.drive_not_installed), null, false, mContext);

							driveReset = false;

							if (progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
						}
						else if (deviceList.get(position).getLockStatusBytes()[0] == 0x28 && deviceList.get(position).getLockStatusBytes()[1] == 0x02) {

							if (progressDialog.isShowing()) {
								progressDialog.dismiss();
							}

							AppConstants.ShowAlertWithOneButton("", getString(R.string.Message_Reset_Failed_Verify_SN), null, false, UnlockActivity.mContext);
						}

						// This check runs after the chain above no matter which branch ran. A
						// blank device always closes the screen. A non-blank device saves the
						// password and closes only when it is neither locked nor authenticated and
						// status byte 4 is zero. No result is set on this path.
						if (!deviceList.get(position).isBlank()) {
							if (!deviceList.get(position).isDeviceLocked() && !deviceList.get(position).isAuthenticated() && deviceList.get(position).getLockStatusBytes()[4] == 0x00) {

								deviceList.get(position).setPassword(et_Password.getText().toString().trim());
								settingsDataManager.setDevicePassword(et_Password.getText().toString().trim());

								// Save Password
								if (Preferences.getString(mContext, "STR_REMEMBER_" + AppConstants.removeColons(Mac)).length() > 0) {

									Preferences.setValue(mContext, "STR_REMEMBER_" + AppConstants.removeColons(Mac), et_Password.getText().toString().trim());
								}

								if (progressDialog.isShowing()) {
									progressDialog.dismiss();
								}

								Log.i(TAG, "SUCCESS : Unlock Device, Event : Status Update");

								finish();
							}
						}
						else {

							finish();
						}
					}


				}catch (Exception e) {

					AppLog.e("Exception Raised", e.toString());
				}

			}

			else if (mBluetoothLeService != null && deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)).isOperationCompleted()) {

				// Events handled only once the queued operation has completed.

				if ("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED".equals(action)) {

					if (deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)).isOperationCompleted()) {
						try {
							final String macAddr = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
							if (macAddr.equals(Mac)) {

								// For this device, a disconnect starts a reconnect through the
								// service and then closes the screen. A missing address also
								// closes it, through the catch.
								mBluetoothLeService.connect(Mac);

								finish();
							}
						} catch (Exception Ex) {

							finish();
						}
					}
				} else if ("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS".equals(action)) {

					finish();

				} else if ("com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS".equals(action)) {

					finish();
				}
			}
		}
	};

	private final ServiceConnection mServiceConnection = new ServiceConnection() {


		// The order matters here: deviceList and mContext must exist before setComponents builds
		// the views and the progress dialog. setListeners needs those views. A remembered password
		// starts the unlock only when the device reports itself valid.
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {

			mBluetoothLeService = ((BluetoothScanQueueService.BluetoothQueueServiceLocalBinder) service).getService();
			deviceList = mBluetoothLeService.getDeviceList();

			mContext = UnlockActivity.this;

			setComponents();
			setListeners();

			clearPrefsIfNecessary();

			String password = Preferences.getString(mContext, "STR_REMEMBER_" + AppConstants.removeColons(Mac));
			if (password.length() > 0) {

				// Fill in the remembered password and unlock right away if the device is valid.
				et_Password.setText(password);
				et_Password.setSelection(password.length());

				if (deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)).isValid()) {
					validateAndProceed();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
		}
	};

	/**
	 * Covers the service's UI and status actions plus both close-other-apps actions. The receiver
	 * matches each of them by its exact string.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {

		final IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN");
		intentFilter.addAction("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.renranor.datalock_bt.ACTION_STATUS_UPDATED");

		intentFilter.addAction("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS");
		intentFilter.addAction("com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS");

		return intentFilter;
	}

	public static UnlockActivity getInstance() {
		return mContext;
	}

	/**
	 * For a device not flagged as a one-phone device, both one-phone key entries stored under this
	 * Mac are overwritten with an empty value.
	 */
	private void clearPrefsIfNecessary() {

		int position = mBluetoothLeService.getGattObjectPosition(Mac);

		if (!deviceList.get(position).is1Phone()) {
			Preferences.setValue(mContext, "STR_ONEPHONEKEY_NEW_" + AppConstants.removeColons(Mac), "");
			Preferences.setValue(mContext, "STR_ONEPHONEKEY_OLD_" + AppConstants.removeColons(Mac), "");
		}
	}

	/**
	 * A password made only of whitespace counts as empty. It gets an error marker on the field and
	 * returns false, so no unlock is sent.
	 */
	private boolean PWDValid() {

		boolean valid = true;
		if (et_Password.getText().toString().trim().length() == 0) {
			valid = false;
			et_Password.setError(getString(R.string.Label_Password));
		} else {
			et_Password.setError(null);
		}

		return valid;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * bindService returns before the connection exists. Everything that needs the device list
	 * waits for onServiceConnected.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_unlock);

		// INTENTS
		Mac = getIntent().getStringExtra("Mac");
		isUnlock = getIntent().getBooleanExtra("isUnlock", false);

		// Initialize Preference Manager
		settingsDataManager = SettingsDataManager.getInstance(this, Mac);
		
		// Link to BTLService
		Intent gattServiceIntent = new Intent(this, BluetoothScanQueueService.class);
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
	}

	/**
	 * The receiver is registered on every start and unregistered only in onDestroy.
	 */
	@Override
	protected void onStart() {

		super.onStart();

		// Register Broadcast Events Filter for Device Operations.
		registerReceiver(mUIUpdateReceiver, makeGattUpdateIntentFilter());
	}

	/**
	 * Dismiss, queue stop, unregister and unbind run in that order inside one try. An exception in
	 * one step quietly skips the steps after it.
	 */
	@Override
	protected void onDestroy() {

		super.onDestroy();

		try {

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			if (requestQueue != null) requestQueue.stop();
			unregisterReceiver(mUIUpdateReceiver);
			unbindService(mServiceConnection);
		} catch (Exception Ex) {
		}
	}

	/**
	 * The progress dialog is built from mContext, which onServiceConnected assigns just before
	 * calling this method. The Volley queue created here is stopped in onDestroy.
	 */
	private void setComponents() {

		requestQueue = Volley.newRequestQueue(getApplicationContext());

		toolbar = findViewById(R.id.toolbar);
		tv_title = toolbar.findViewById(R.id.tv_title);
		tv_DeviceName = findViewById(R.id.tv_DeviceName);
		tv_FirmwareVersion = findViewById(R.id.tv_FirmwareVersion);
		resetDeviceTextView = findViewById(R.id.tv_reset_device);
		et_Password = findViewById(R.id.et_Password);
		btn_reconnect = findViewById(R.id.btn_reconnect);
		ib_Unlock = findViewById(R.id.ib_Unlock);
		forgotPasswordTextView = findViewById(R.id.tv_forgot_password);

		progressDialog = new ProgressDialog(mContext);

		setControls();
	}

	/**
	 * The forgot-password link, the reconnect button and the firmware label are hidden, and the
	 * reset link and the unlock button are shown. The firmware text is still filled in, even
	 * though its label stays hidden.
	 */
	private void setControls() {

		et_Password.setTypeface(Typeface.DEFAULT);
		et_Password.setTransformationMethod(new PasswordTransformationMethod());
		forgotPasswordTextView.setVisibility(View.GONE);

		tv_title.setText(R.string.Enter_Pin_Unlock_Title);

		resetDeviceTextView.setVisibility(View.VISIBLE);
		ib_Unlock.setVisibility(View.VISIBLE);
		btn_reconnect.setVisibility(View.GONE);
		tv_FirmwareVersion.setVisibility(View.GONE);
		toolbar.inflateMenu(R.menu.menu);
		toolbar.setNavigationIcon(R.drawable.ic_back);


		tv_DeviceName.setText(deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)).getDeviceName());
		tv_FirmwareVersion.setText(deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)).getFirmwareVersion());
	}

	private void setListeners() {

		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {

				if (item.getItemId() == R.id.menu_help) {

					Intent intent = new Intent(mContext, HelpActivity.class);
					intent.putExtra("Mac", Mac);
					startActivity(intent);

				}
				return true;
			}
		});

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				onBackPressed();
			}
		});

		ib_Unlock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Resetting showPopUp lets a new wrong-password alert appear for this attempt. The
				// reconnect button calls validateAndProceed without resetting it.
				showPopUp = true;
				validateAndProceed();
			}
		});

		btn_reconnect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				validateAndProceed();
			}
		});

		resetDeviceTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				resetDeviceAction(Mac);

			}
		});
	}

	/**
	 * Does nothing until PWDValid passes. It then increments the device's encryption counter,
	 * stores the returned value, and reads it back to send as a decimal string: a stored 42 goes
	 * out as "42". Session key C and the trimmed password go out with it.
	 */
	private void validateAndProceed() {

		if (PWDValid()) {

			int position = mBluetoothLeService.getGattObjectPosition(Mac);

			int counter = deviceList.get(position).incrementEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt));
			deviceList.get(position).setEncryptionCounter(counter, mContext, mContext.getResources().getString(R.string.app_name_bt));

			mBluetoothLeService.secureUnlockAdmin(Mac, deviceList.get(position).getComputeSessionKeyC(), (deviceList.get(position).getEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt)) + ""), et_Password.getText().toString().trim(), true);
		}
	}

	/**
	 * Every activity started for a result from here also receives its own request code as the
	 * "request_code" extra.
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		intent.putExtra("request_code", requestCode);
		super.startActivityForResult(intent, requestCode);

	}

	/**
	 * Sends the service's secure reset for this device. It passes the device name, this activity,
	 * session key C, an empty string, the device's current locked flag and false.
	 */
	private void resetDeviceAction(final String macForDevice) {
		int position = mBluetoothLeService.getGattObjectPosition(macForDevice);
		mBluetoothLeService.secureResetDevPlus(macForDevice, deviceList.get(position).getDeviceName(), UnlockActivity.this, deviceList.get(position).getComputeSessionKeyC(), "", deviceList.get(position).isDeviceLocked(), false);
	}
}
