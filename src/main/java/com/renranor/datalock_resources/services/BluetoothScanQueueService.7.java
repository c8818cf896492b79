package com.renranor.datalock_resources.services;
import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.AsyncTask;
import android.util.Log;

import com.renranor.datalock_resources.R;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.CPPUtils;
import com.renranor.datalock_resources.utils.Preferences;
import com.renranor.datalock_resources.utils.SampleGattAttributes;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs each device command as an AsyncTask: background work in doInBackground, result handling on
 * the UI thread in onPostExecute.
 */
public class BluetoothScanQueueService extends Service {

	private static String TAG = "Action"; 

	
	/**
	 * Read from background threads and the UI thread; CopyOnWriteArrayList lets both read without
	 * locking.
	 */
	private CopyOnWriteArrayList<DeviceData> deviceList = new CopyOnWriteArrayList<DeviceData>();
	
	
	//------------------Async Task for Communication with Datalock Start------------------
	public class secureLockDev extends AsyncTask<String, Void, Boolean> {
		/**
		 * Lock command. Params are MAC, session key, counter, in that order. The progress dialog
		 * shown in onPreExecute is not hidden by this task.
		 */
		String Mac,computeSessionKeyC,counter;
		ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_DEVICE_SCAN_SCREEN",true, getString(R.string.Locking_Device));
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// getting parameters
			Mac=params[0];
			// The key used for encryption is read from the device entry, not from this parameter.
			computeSessionKeyC=params[1];
			// Must be a decimal integer string. Integer.parseInt below throws otherwise, and this
			// method has no catch.
			counter=params[2];


			// finding device object using Mac Address
			mGattCharacteristics 	=((DeviceData) deviceList.get(getGattObjectPosition(Mac))).getmGattCharacteristics();
			((DeviceData) deviceList.get(getGattObjectPosition(Mac))).setLatestCommandExecutedProperly(false);
			// The success flag was cleared just above and is set again only after a successful
			// write. Any early return leaves it false.
			BluetoothGatt Gatt = getGattObject(Mac);

			// The counter and the device entry's UUID go into the encryption together with command
			// "18".
			String encyptedData =	CPPUtils.encryptMessage("18", Integer.parseInt(counter), ((DeviceData) deviceList.get(getGattObjectPosition(Mac))).getComputeSessionKeyC(), ((DeviceData) deviceList.get(getGattObjectPosition(Mac))).getUUID());
			// checking characteristics and gatt objects
			if(checkCharacNGatt(mGattCharacteristics,Gatt)){
			// getting command characteristic from characteristic list
			BluetoothGattCharacteristic characteristic_Command = mGattCharacteristics
					.get(SampleGattAttributes.secure_Command_Characteristics_pos[0])
					.get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
			// The encrypted string is turned into the bytes that are written to the secure command
			// characteristic.
			byte[] data_EncyptedData =	CPPUtils.getStringByte(encyptedData);
			// writing the encrypted lock command
			if (writeSuccessToCharac(characteristic_Command, data_EncyptedData, Gatt,"secureLockDev")) {
				((DeviceData) deviceList.get(getGattObjectPosition(Mac)))
						.setLatestCommandExecutedProperly(true);
				return true;
			}else{
				Log.e(TAG, "Command(Lock)_characteristic write Failed");
				
				return false;
			}
			}else{
				return false;
			}
		}
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Release the busy flag whatever the outcome, so the device can take the next command.
			setDeviceBusy(Mac,false);
			try {
				if (!result) {
					Log.e("Disconnecting", "Disconnecting Initiated");
					// A failed lock write drops the connection instead of leaving it in an unknown
					// state.
					disconnect(Mac);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}



	//------------------ secure lock Start------------------
	public class secureLockDevWithoutDialog extends AsyncTask<String, Void, Boolean> {
		/**
		 * Same as secureLockDev, but it shows no progress dialog.
		 */
		String Mac,computeSessionKeyC,counter;
		ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// getting parameters
			Mac=params[0];
			computeSessionKeyC=params[1];
			counter=params[2];


			// finding device object using Mac Address
			mGattCharacteristics 	=((DeviceData) deviceList.get(getGattObjectPosition(Mac))).getmGattCharacteristics();
			((DeviceData) deviceList.get(getGattObjectPosition(Mac))).setLatestCommandExecutedProperly(false);
			BluetoothGatt Gatt = getGattObject(Mac);

			String encyptedData =	CPPUtils.encryptMessage("18", Integer.parseInt(counter), ((DeviceData) deviceList.get(getGattObjectPosition(Mac))).getComputeSessionKeyC(), ((DeviceData) deviceList.get(getGattObjectPosition(Mac))).getUUID());

			// checking characteristics and gatt objects
			if(checkCharacNGatt(mGattCharacteristics,Gatt)){
				// getting command characteristic from characteristic list
				BluetoothGattCharacteristic characteristic_Command = mGattCharacteristics
						.get(SampleGattAttributes.secure_Command_Characteristics_pos[0])
						.get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
				byte[] data_EncyptedData =	CPPUtils.getStringByte(encyptedData);
				// writing the encrypted lock command
				if (writeSuccessToCharac(characteristic_Command, data_EncyptedData, Gatt,"secureLockDevWithoutDialog")) {

					((DeviceData) deviceList.get(getGattObjectPosition(Mac))).setLatestCommandExecutedProperly(true);
					return true;
				}else{
					Log.e(TAG, "Command(Lock)_characteristic write Failed");
					return false;
				}
			}else{
				return false;
			}
		}
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			setDeviceBusy(Mac,false);
			try {
				if (!result) {
					Log.e("Disconnecting", "Disconnecting Initiated");
					disconnect(Mac);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	//------------------ secure unlock Start------------------
	public class secureUnlock extends AsyncTask<String, Void, Boolean> {
		/**
		 * Unlock with password. Params are MAC, session key, counter, password. serialNumber is
		 * never assigned.
		 */
		String Mac,computeSessionKeyC,counter,Password,serialNumber;
		ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN",true, getString(R.string.unlocking_device));
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// getting parameters
				Mac=params[0];
				computeSessionKeyC=params[1];
				counter=params[2];
				// Password.getBytes() uses the platform default charset, which is UTF-8 on
				// Android.
				Password=params[3];

				mGattCharacteristics =((DeviceData) deviceList.get(getGattObjectPosition(Mac))).getmGattCharacteristics();

				String password = CPPUtils.bytesString(Password.getBytes());
				String command="17";
				// Plain text is the command "17", then "31", then the converted password. Spaces
				// are stripped from it before encryption.
				String dataToEncrypt = command + "31" + password;

				// Unlike the lock tasks, the success flag is cleared only after encryption. An
				// exception there leaves the previous value in place.
				String encyptedData =	CPPUtils.encryptMessage(dataToEncrypt.replaceAll(" ",""), Integer.parseInt(counter),((DeviceData) deviceList.get(getGattObjectPosition(Mac))).getComputeSessionKeyC(), ((DeviceData) deviceList.get(getGattObjectPosition(Mac))).getUUID());
				((DeviceData) deviceList.get(getGattObjectPosition(Mac))).setLatestCommandExecutedProperly(false);
				BluetoothGatt Gatt = getGattObject(Mac);
				// checking characteristics and gatt objects
				if(checkCharacNGatt(mGattCharacteristics,Gatt)){
					// getting command characteristic from characteristic list
					BluetoothGattCharacteristic characteristic_Command = mGattCharacteristics
							.get(SampleGattAttributes.secure_Command_Characteristics_pos[0])
							.get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
					byte[] data_EncyptedData =	CPPUtils.getStringByte(encyptedData);
					// writing the encrypted unlock command
					if (writeSuccessToCharac(characteristic_Command, data_EncyptedData, Gatt,"secureUnlock")) {
						Log.e(TAG, "doInBackground: "+"Secure Unlock");
						((DeviceData) deviceList.get(getGattObjectPosition(Mac))).setLatestCommandExecutedProperly(true);
						return true;
					}else{
						return false;
					}
				}else{
					return false;
				}

			} catch (Exception e) {
				// Any exception, for example a bad counter or an unknown MAC, counts as a failed
				// unlock and leads to a disconnect.
				Log.e(TAG, "V_Exception...."+e.getMessage());
				e.printStackTrace();
				return false;
			}
		}
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			setDeviceBusy(Mac,false);
			try {
				if (!result) {
					// The progress indicator is hidden here only on failure. On success something
					// else must hide it.
					broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN",false, getString(R.string.unlocking_device));
					Log.e("Disconnecting", "Disconnecting Initiated");
					disconnect(Mac);
				}
			} catch (Exception e) {

			}

		}

	}
	//------------------ secure unlock Stop------------------


	//----------------Query size start------------------------
	public class queryPArameter extends AsyncTask<String, Void, Boolean> {
		/**
		 * Sends the single unencrypted byte 0x13 to the plain command characteristic. Only
		 * params[0] (MAC) is read.
		 */
		String Mac,serialNumber;
		ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN",true, getString(R.string.writing));
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// getting parameters
				Mac=params[0];

				// finding device object using Mac Address
				mGattCharacteristics 	=((DeviceData) deviceList.get(getGattObjectPosition(Mac))).getmGattCharacteristics();
				((DeviceData) deviceList.get(getGattObjectPosition(Mac))).setLatestCommandExecutedProperly(false);
				BluetoothGatt Gatt = getGattObject(Mac);

				// checking characteristics and gatt objects
				if(checkCharacNGatt(mGattCharacteristics,Gatt)){
					// getting command characteristic from characteristic list
					BluetoothGattCharacteristic characteristic_Command = mGattCharacteristics
							.get(SampleGattAttributes.command_Characteristics_pos[0])
							.get(SampleGattAttributes.command_Characteristics_pos[1]);

					byte[] data_botP = new byte[] {(byte)0x13};
					// writing the query size command
					if (writeSuccessToCharac(characteristic_Command, data_botP, Gatt,"Query Size","0x13")) {

						((DeviceData) deviceList.get(getGattObjectPosition(Mac))).setLatestCommandExecutedProperly(true);
						return true;
					}else{
						return false;
					}
				}else{
					return false;
				}

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Hides progress on every outcome. This task does not clear the device busy flag.
			broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN",false, getString(R.string.writing));
			try {
				if (!result) {
					Log.e("Disconnecting", "Disconnecting Initiated");
					disconnect(Mac);
				}
			} catch (Exception e) {
			}

		}


	}
	//----------------Query size Stop------------------------


	//----------------Get Inactivity Time Out start------------------------
	public class GetInActivityTimeOut extends AsyncTask<String, Void, Boolean> {
		/**
		 * Reads the inactivity timeout with the unencrypted two-byte command {0x1E, 0x31}. Only
		 * the write happens here.
		 */
		String Mac;
		ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// The writing-optional-data flag is raised before the write and lowered only after
			// success. A failure or exception leaves it raised.
			try {
				// getting parameters
				Mac=params[0];

				// finding device object using Mac Address
				mGattCharacteristics 	=((DeviceData) deviceList.get(getGattObjectPosition(Mac))).getmGattCharacteristics();
				((DeviceData) deviceList.get(getGattObjectPosition(Mac))).setLatestCommandExecutedProperly(false);
				((DeviceData) deviceList.get(getGattObjectPosition(Mac))).setWritingOptionalData(true);
				BluetoothGatt Gatt = getGattObject(Mac);


				// checking characteristics and gatt objects
				if(checkCharacNGatt(mGattCharacteristics,Gatt)){
					// getting command characteristic from characteristic list
					BluetoothGattCharacteristic characteristic_Command = mGattCharacteristics
							.get(SampleGattAttributes.command_Characteristics_pos[0])
							.get(SampleGattAttributes.command_Characteristics_pos[1]);

					byte[] data_botP = new byte[1];

					byte[] data_Param =new byte[1];

					data_botP[0] =(byte) 0x1E;
					data_Param[0]= 0x31;
					byte[] finalData = AppConstants.combineBytes(data_botP, data_Param);

					// writing the get inactivity timeout command
					if (writeSuccessToCharac(characteristic_Command, finalData, Gatt,"Get Inactivity Timeout","30")) {


						((DeviceData) deviceList.get(getGattObjectPosition(Mac))).setWritingOptionalData(false);
						((DeviceData) deviceList.get(getGattObjectPosition(Mac))).setLatestCommandExecutedProperly(true);
						return true;
					}else{
						return false;
					}
				}else{
					return false;
				}

			} catch (Exception e) {
				return false;
			}
		}
		/**
		 * No progress update and no disconnect on failure, unlike the other tasks.
		 */
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
		}


	}
	//----------------Get Inactivity Time Out Stop------------------------

	//----------------Set Inactivity Time Out start------------------------
	public class SetInActivityTimeOut extends AsyncTask<String, Void, Boolean> {
		/**
		 * Writes the inactivity timeout. Params are MAC and the timeout as a decimal string.
		 */
		String Mac;
		int TimingValue;
		ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_AUTOLOCK_SCREEN",true, getString(R.string.writing));
		}
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// getting parameters
				Mac=params[0];
				// Non-numeric input throws here; the catch turns it into a failure and then a
				// disconnect.
				TimingValue=Integer.parseInt(params[1]);

				// finding device object using Mac Address
				mGattCharacteristics 	=((DeviceData) deviceList.get(getGattObjectPosition(Mac))).getmGattCharacteristics();
				((DeviceData) deviceList.get(getGattObjectPosition(Mac))).setLatestCommandExecutedProperly(false);
				BluetoothGatt Gatt = getGattObject(Mac);


				// checking characteristics and gatt objects
				if(checkCharacNGatt(mGattCharacteristics,Gatt)){
					// getting command characteristic from characteristic list
					BluetoothGattCharacteristic characteristic_Command = mGattCharacteristics
							.get(SampleGattAttributes.command_Characteristics_pos[0])
							.get(SampleGattAttributes.command_Characteristics_pos[1]);

					byte[] data_botP = new byte[1];

					// The value is sent as hex digits, for example 30 gives "1e" and 300 gives
					// "12c". A negative value gives eight digits, for example -1 gives "ffffffff".
					byte[] data_Param =CPPUtils.getStringByte(Integer.toHexString(TimingValue));

					// Opcode 0x1D goes first, then the value bytes.
					data_botP[0] =(byte) 0x1D;

					byte[] finalData = AppConstants.combineBytes(data_botP, data_Param);

					// writing the set inactivity timeout command
					if (writeSuccessToCharac(characteristic_Command, finalData, Gatt,"Set Inactivity Timeout","29")) {

						((DeviceData) deviceList.get(getGattObjectPosition(Mac))).setLatestCommandExecutedProperly(true);
						return true;
					}else{
						return false;
					}
				}else{
					return false;
				}

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_AUTOLOCK_SCREEN",false, getString(R.string.writing));
			try {
				if (!result) {
					Log.e("Disconnecting", "Disconnecting Initiated");
					disconnect(Mac);
				}else{
					// The cached auto-lock timing is updated only after a successful write. It is
					// stored as the decimal string, for example "30", not the hex.
					int pos = getGattObjectPosition(Mac);
					(deviceList.get(pos)).setAutoLockTiming(TimingValue+"");
				}
			} catch (Exception e) {
			}

		}


	}
	//----------------Set Inactivity Time Out Stop------------------------



	//----------------Set Proximity start------------------------
	public class SetProximity extends AsyncTask<String, Void, Boolean> {
		/**
		 * Turns proximity auto-lock on or off by writing the max path loss characteristic.
		 */
		String Mac;
		boolean Enabled;
		ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN",true, getString(R.string.writing));
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// getting parameters
				Mac=params[0];
				// Only "true", in any case, enables. Any other string disables.
				Enabled=params[1].equalsIgnoreCase("true");
				// finding device object using Mac Address
				mGattCharacteristics 	=((DeviceData) deviceList.get(getGattObjectPosition(Mac))).getmGattCharacteristics();
				((DeviceData) deviceList.get(getGattObjectPosition(Mac))).setLatestCommandExecutedProperly(false);
				BluetoothGatt Gatt = getGattObject(Mac);


				// checking characteristics and gatt objects
				if(checkCharacNGatt(mGattCharacteristics,Gatt)){
					// getting max path loss characteristic from characteristic list
					BluetoothGattCharacteristic characteristic_Max_Pathloss = mGattCharacteristics
							.get(SampleGattAttributes.maxPathLoss_Characteristics_pos[0])
							.get(SampleGattAttributes.maxPathLoss_Characteristics_pos[1]);
					// 0x50 when enabled, 0x00 when disabled. The log value data[0]+"" prints in
					// decimal, so "80" or "0".
					byte[] data ={0x00};

					if (Enabled)
						data[0] = 0x50;


					// writing max path loss value
					if (writeSuccessToCharac(characteristic_Max_Pathloss, data, Gatt,"Set Proximity",data[0]+"")) {

                        // The preference is saved only after the write succeeds, so it stays in
                        // step with the device. The key ends with the MAC as returned by
                        // removeCollons.
                        Preferences.setValue(getApplicationContext(), "BOOL_PROXIMITY_AUTOLOCK_" + AppConstants.removeCollons(Mac),Enabled);

						((DeviceData) deviceList.get(getGattObjectPosition(Mac))).setLatestCommandExecutedProperly(true);

						return true;
					}else{
						Log.e(TAG, "MaxPathLoss_Characteristics write Failed");
						return false;
					}
				}else{
					return false;
				}

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN",false, getString(R.string.writing));
			try {
				if (!result) {
					Log.e("Disconnecting", "Disconnecting Initiated");
					disconnect(Mac);
				}
			} catch (Exception e) {
			}

		}

	}
	//----------------Set Proximity Stop------------------------

}
