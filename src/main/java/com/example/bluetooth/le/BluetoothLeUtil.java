package com.example.bluetooth.le;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 对蓝牙进行操作的工具类，开启服务、断开、连接等
 *
 */
public class BluetoothLeUtil {
	/**
	 * The first reconnect check runs at once, then every 10,000 ms (10 s).
	 */
	private static final int CONNECT_DELAY = 0;
	private static final int CONNECT_PERIOD = 1000 * 10;
	/**
	 * 蓝牙Service.
	 */
	private volatile BluetoothLeService mBluetoothLeService;
	/**
	 * 蓝牙Mac
	 */
	private String mDeviceAddress = null;
	/**
	 * 定时器
	 */
	private Timer timer;
	/**
	 * 连接状态
	 */
	private volatile boolean isConnected = false;
	/**
	 * Set while bindService is in force, also before onServiceConnected has run.
	 */
	private boolean isBound = false;
	private static Context mContext;

	private static BluetoothLeUtil mBluetoothLeUtil = null;

	/**
	 * Each instance starts its own timer, so only init() should call this.
	 */
	public BluetoothLeUtil(Context context) {
		mContext = context;
		// A daemon timer thread does not keep the process alive by itself.
		timer = new Timer(true);
		timer.schedule(task, CONNECT_DELAY, CONNECT_PERIOD);
	}

	/**
	 * Returns null until init() has run once.
	 */
	public static BluetoothLeUtil getBluetoothUtil() {
		return mBluetoothLeUtil;
	}

	/**
	 * Only the first call after start or onDestory() creates the instance; later contexts are
	 * ignored until then and the first one stays in mContext.
	 */
	public static void init(Context context) {
		if (mBluetoothLeUtil == null) {
			mBluetoothLeUtil = new BluetoothLeUtil(context);
		}
	}

	public void setDeviceMac(String mac) {
		mDeviceAddress = mac;
	}

	public String getDeviceMac() {
		return mDeviceAddress;
	}

	/**
	 * Does nothing when no MAC is set or the service already runs. The actual connect happens in
	 * onServiceConnected.
	 */
	public void onStartService() {
		if (mDeviceAddress != null) {// 设置了MAC地址
			if (!BluetoothLeService.isServiceRunning(mContext)) {// 服务没有启动
				Intent gattServiceIntent = new Intent(mContext,
						BluetoothLeService.class);
				isBound = mContext.bindService(gattServiceIntent, mServiceConnection,
						Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Unbinds whenever bound, also before onServiceConnected has run; a second call is a no-op.
	 */
	public void onStopService() {
		if (isBound) {
			isBound = false;
			mContext.unbindService(mServiceConnection);
			mBluetoothLeService = null;
		}
	}
	
	/**
	 * A cancelled Timer cannot be rescheduled, so the singleton is dropped and the next init()
	 * creates a new one with its own timer.
	 */
	public void onDestory() {
		if (timer != null) {
			timer.cancel();
		}
		mBluetoothLeUtil = null;
	}

	/**
	 * 断开连接重新连接
	 */
	public void reConnectBLE(String mac) {
		mDeviceAddress = mac;
		try {
			mBluetoothLeService.disconnect();
			mBluetoothLeService.connect(mDeviceAddress);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void disconnect() {
		if (mBluetoothLeService != null) {
			mBluetoothLeService.disconnect();
		}
	}

	/**
	 * Expects 12 hex characters, e.g. "001122334455" gives "00:11:22:33:44:55". Extra characters
	 * are dropped; a shorter or null input returns "".
	 */
	public String getScannerMac(String macAddress) {
		try {
			String m_1 = macAddress.substring(0, 2);
			String m_2 = macAddress.substring(2, 4);
			String m_3 = macAddress.substring(4, 6);
			String m_4 = macAddress.substring(6, 8);
			String m_5 = macAddress.substring(8, 10);
			String m_6 = macAddress.substring(10, 12);

			return m_1 + ":" + m_2 + ":" + m_3 + ":" + m_4 + ":" + m_5
					+ ":" + m_6;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
	
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			// The cast requires the service's local binder.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			mBluetoothLeService.initialize();
			// The listener is set before connect() so the first connection events are forwarded.
			mBluetoothLeService
					.setOnWristbandsDataListener(new BluetoothLeService.OnWristbandsDataListener() {
						@Override
						public void onStepData(WristbandsInfo info) {
							if (dataListener != null) {
								dataListener.onStepData(info);
							}
						}

						@Override
						public void onConnected(int statues) {
							// Set before forwarding so the timer task stops retrying once
							// connected.
							isConnected = true;
							if (dataListener != null) {
								dataListener.onConnected(statues);
							}
						}

						@Override
						public void onDisconnected(int statues) {
							isConnected = false;
							if (dataListener != null) {
								dataListener.onDisconnected(statues);
							}
						}

						@Override
						public void onConnectFailed() {
							// Failure is not forwarded to dataListener. The flag is unchanged, so
							// the timer retries within 10 s.
							disconnect();
						}
					});
			/**
			 * 手动连接
			 */
			mBluetoothLeService.connect(mDeviceAddress);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Clearing this stops timer retries until the service is bound again.
			mBluetoothLeService = null;
		}
	};

	public int getBattery() {
		return mBluetoothLeService.getBattery();
	}

	/**
	 * Holds one listener; each set call replaces the previous one.
	 */
	private BluetoothLeService.OnWristbandsDataListener dataListener = null;
	public void setOnWristbandsDataListener(BluetoothLeService.OnWristbandsDataListener listener) {
		dataListener = listener;
	}

	private TimerTask task = new TimerTask() {
		@Override
		public void run() {
			// Runs on the timer thread. It retries only while bound and not connected; the local copy
			// is not cleared by the main thread meanwhile.
			BluetoothLeService service = mBluetoothLeService;
			if (service != null && !isConnected) {
				service.connect(mDeviceAddress);
			}
		}
	};
}
