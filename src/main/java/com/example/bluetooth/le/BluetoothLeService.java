/*
 * Bound in-process service that owns one GATT link to a band. connect() opens or reuses the link,
 * and the callback then walks connection, service discovery, a notification-enable write and a
 * battery read, each started only from the previous step's completion. Step notifications are
 * decoded and handed to the single registered listener, while the battery percent is kept in
 * mBattery for polling through getBattery(). Unbinding closes the GATT, and connect() returns
 * false until initialize() has found an adapter.
 */
package com.example.bluetooth.le;

import android.app.ActivityManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.UUID;

/**
 * 与手环通信的蓝牙Service：连接、断开，转发步数和电量
 *
 */
public class BluetoothLeService extends Service {
	/**
	 * 步数：an unsigned 32-bit little-endian count, notified by the band.
	 */
	private static final UUID STEP_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	private static final UUID STEP_CHARACTERISTIC = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	/**
	 * 电量：the standard Battery Level, one unsigned byte in percent.
	 */
	private static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
	private static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
	/**
	 * Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE to it
	 * makes the band start sending step notifications.
	 */
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Kept after close(), which is why connect() also checks mBluetoothGatt before reusing the
	 * link.
	 */
	private String mBluetoothDeviceAddress;
	private BluetoothGatt mBluetoothGatt;
	/**
	 * Only one listener; setting another replaces it.
	 */
	private OnWristbandsDataListener mListener;
	/**
	 * 电量, 0 until the band has reported it.
	 */
	private int mBattery = 0;

	public interface OnWristbandsDataListener {
		void onStepData(WristbandsInfo info);

		void onConnected(int statues);

		void onDisconnected(int statues);

		void onConnectFailed();
	}

	public class LocalBinder extends Binder {
		BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	/**
	 * Returns this very instance, so clients in the same process call its methods directly.
	 */
	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// 解绑时释放手环
		close();
		// The default result is false, so a later bind goes through onBind again rather than
		// onRebind.
		return super.onUnbind(intent);
	}

	public static boolean isServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service; a match is by class name only.
		for (ActivityManager.RunningServiceInfo info : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (BluetoothLeService.class.getName().equals(info.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns false when the phone has no Bluetooth adapter.
	 */
	public boolean initialize() {
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (manager != null) {
			mBluetoothAdapter = manager.getAdapter();
		}
		// connect() needs this adapter and returns false until this call has succeeded.
		return mBluetoothAdapter != null;
	}

	/**
	 * Reuses the GATT of the same address; any other address closes the old GATT first.
	 */
	public boolean connect(String address) {
		if (mBluetoothAdapter == null || address == null) {
			return false;
		}
		if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
			// Same address with an open GATT: reconnect on the existing object instead of creating
			// a new one.
			return mBluetoothGatt.connect();
		}
		// Releases any earlier link before opening the next, so at most one GATT is held at a
		// time.
		close();
		// autoConnect false asks for a direct connection now; the outcome arrives later in
		// mGattCallback, so true here means only that the attempt started. A malformed MAC string
		// makes getRemoteDevice throw instead.
		mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
		mBluetoothDeviceAddress = address;
		return true;
	}

	/**
	 * Drops the link but keeps the GATT object, so connect() with the same address can reuse it.
	 */
	public void disconnect() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
		}
	}

	private void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			// Nulling makes the next connect() open a fresh GATT, even for the same address.
			mBluetoothGatt = null;
		}
	}

	public void setOnWristbandsDataListener(OnWristbandsDataListener listener) {
		mListener = listener;
	}

	public int getBattery() {
		return mBattery;
	}

	/**
	 * One GATT operation at a time: connected, services discovered, step notifications on, then
	 * the battery read.
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Any non-success status is reported as a failure whatever newState is; only
			// successful changes reach the connected or disconnected branches.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				mListener.onConnectFailed();
			} else if (newState == BluetoothProfile.STATE_CONNECTED) {
				mListener.onConnected(status);
				// Starts the chain; its result comes back in onServicesDiscovered.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				mListener.onDisconnected(status);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			BluetoothGattService service = gatt.getService(STEP_SERVICE);
			// Failed discovery or a missing step service ends the chain here: no notifications and
			// no battery read.
			if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
				return;
			}
			BluetoothGattCharacteristic step = service.getCharacteristic(STEP_CHARACTERISTIC);
			// Enables delivery on the phone side only; the band sends nothing until the descriptor
			// below is written.
			gatt.setCharacteristicNotification(step, true);
			BluetoothGattDescriptor descriptor = step.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			// Only one GATT operation may be pending at a time, so the battery read waits for this
			// write's callback.
			gatt.writeDescriptor(descriptor);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// Runs after this chain's single descriptor write, whatever its status; with no
			// battery service mBattery stays 0.
			BluetoothGattService service = gatt.getService(BATTERY_SERVICE);
			if (service != null) {
				gatt.readCharacteristic(service.getCharacteristic(BATTERY_LEVEL));
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS && BATTERY_LEVEL.equals(characteristic.getUuid())) {
				// One unsigned byte at offset 0, e.g. 0x57 gives 87.
				mBattery = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Notifications from any other characteristic are ignored.
			if (STEP_CHARACTERISTIC.equals(characteristic.getUuid())) {
				// Four little-endian bytes from offset 0: D2 04 00 00 gives 1234.
				mListener.onStepData(new WristbandsInfo(
						characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0)));
			}
		}
	};
}
