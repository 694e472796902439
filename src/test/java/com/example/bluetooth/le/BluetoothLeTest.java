/*
 * Drives the app through its activities under Robolectric and plays the band through the Bluetooth
 * shadows. openLink() walks to the Connect click and registers the band's step and battery
 * services on the GATT the app opened; notifyConnection() then sets off the service's callback
 * chain. Tests feed step notifications with notifyValue() and check printed output, toasts,
 * listener events and GATT state. The BluetoothLeUtil singleton outlives each test, so
 * dropSingleton() runs after every one.
 */
package com.example.bluetooth.le;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app as its user runs it: MainActivity, then TempActivity's Connect; Robolectric's Bluetooth
 * shadows answer as the band would.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLeTest {
	private ActivityController<MainActivity> main;
	private ActivityController<TempActivity> temp;
	/**
	 * The one GATT the app opened to the band, set by openLink().
	 */
	private BluetoothGatt gatt;
	/**
	 * The band's step characteristic with its configuration descriptor, fed by notifyValue().
	 */
	private BluetoothGattCharacteristic step;
	/**
	 * Listener calls in arrival order, filled by recordEvents() and compared through toString().
	 */
	private final List<String> events = new ArrayList<String>();

	@After
	public void dropSingleton() {
		// The singleton and its timer outlive a test in this sandbox; onDestory() drops both.
		if (BluetoothLeUtil.getBluetoothUtil() != null) {
			BluetoothLeUtil.getBluetoothUtil().onDestory();
		}
	}

	private BluetoothLeUtil util() {
		return BluetoothLeUtil.getBluetoothUtil();
	}

	/**
	 * Looks the device up through the system adapter the app also uses, so its shadow lists the
	 * GATTs opened to that MAC.
	 */
	private static BluetoothDevice band(String mac) {
		Context context = RuntimeEnvironment.getApplication();
		return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()
				.getRemoteDevice(mac);
	}

	/** A 16-bit Bluetooth SIG style UUID. */
	private static UUID uuid(String shortId) {
		// e.g. "fff1" gives 0000fff1-0000-1000-8000-00805f9b34fb, matching the service's
		// constants.
		return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
	}

	private static void idle() {
		// Runs posted main-thread work, such as toasts and view updates, before the next
		// assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Start, Start button, Connect: returns once the service has opened its GATT to the band, which
	 * offers its step and battery services but is not yet connected.
	 */
	private void openLink() {
		main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().findViewById(R.id.main_btnStart).performClick();
		Intent next = shadowOf(main.get()).getNextStartedActivity();
		// Pauses and stops the main screen as when TempActivity covers it, so backToMain() can
		// restart it.
		main.pause().stop();
		temp = Robolectric.buildActivity(TempActivity.class, next).setup();
		temp.get().findViewById(R.id.temp_btn).performClick();
		idle();
		// Exactly one GATT means the Connect click opened one link to the util's MAC.
		List<BluetoothGatt> gatts = shadowOf(band(util().getDeviceMac())).getBluetoothGatts();
		assertEquals(1, gatts.size());
		gatt = gatts.get(0);

		BluetoothGattService steps = new BluetoothGattService(uuid("fff0"),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		step = new BluetoothGattCharacteristic(uuid("fff1"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		// The service looks this descriptor up to turn step notifications on.
		step.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
		steps.addCharacteristic(step);
		BluetoothGattService battery = new BluetoothGattService(uuid("180f"),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(uuid("2a19"),
				BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
		// The battery percent the service should read back; batteryIsTheLevelTheBandReported
		// expects 87.
		level.setValue(new byte[] { 87 });
		battery.addCharacteristic(level);
		// The shadow returns these services once the service calls discoverServices().
		shadowOf(gatt).addDiscoverableService(steps);
		shadowOf(gatt).addDiscoverableService(battery);
	}

	/** As Android does: the characteristic takes the notified value, then the callback runs. */
	private void notifyValue(BluetoothGattCharacteristic characteristic, int count) {
		// 1234 becomes D2 04 00 00, the byte order the service decodes with FORMAT_UINT32.
		byte[] value = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(count).array();
		// The service reads the count from the characteristic, not from the passed array, so the
		// value must be set first.
		characteristic.setValue(value);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
	}

	/** The user goes back from TempActivity to the main screen. */
	private void backToMain() {
		temp.pause().stop().destroy();
		// Brings the stopped main screen back to the front.
		main.restart().resume();
	}

	private void recordEvents() {
		// Replaces the util's listener so each callback leaves one entry in events.
		util().setOnWristbandsDataListener(new BluetoothLeService.OnWristbandsDataListener() {
			@Override
			public void onStepData(WristbandsInfo info) {
				events.add("step " + info.getStep());
			}

			@Override
			public void onConnected(int statues) {
				events.add("connected");
			}

			@Override
			public void onDisconnected(int statues) {
				events.add("disconnected");
			}

			@Override
			public void onConnectFailed() {
				events.add("failed");
			}
		});
	}

	@Test
	public void startRecordsTheIntentsMacElseTheDefault() {
		Robolectric.buildActivity(MainActivity.class).setup();
		// With no DEVICE_ADDRESS extra the util falls back to this MAC.
		assertEquals("00:11:22:33:44:55", util().getDeviceMac());

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra("DEVICE_ADDRESS", "AA:BB:CC:DD:EE:FF");
		Robolectric.buildActivity(MainActivity.class, intent).setup();
		assertEquals("AA:BB:CC:DD:EE:FF", util().getDeviceMac());
	}

	@Test
	public void mainListShowsItsRowsSlidingIn() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		AnimationListView list = activity.findViewById(R.id.main_listView);
		// Robolectric draws no screen: the list is drawn once as the screen would.
		list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
		// The adapter holds 42 rows.
		assertEquals(42, list.getAdapter().getCount());
		// 450 ms is the 300 ms base times 1.5, so the list runs with a duration factor of 1.5.
		assertEquals(450, list.getChildAt(0).getAnimation().getDuration());
	}

	@Test
	public void startButtonOpensTempActivity() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.main_btnStart).performClick();
		assertEquals(TempActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void connectHandsTheBandsStepsToTempActivity() {
		// TempActivity's step handling is visible here only through what it prints, so System.out
		// is captured and restored in finally even if a step throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			openLink();
			// A successful connect runs the service's chain, so step notifications are on before
			// the values arrive.
			shadowOf(gatt).notifyConnection(util().getDeviceMac());
			notifyValue(step, 1234);
			notifyValue(step, 1300);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("STEPs-------->1234"));
		assertTrue(printed.toString().contains("STEPs-------->1300"));
	}

	@Test
	public void mainShowsTheBandsStateAfterComingBack() {
		openLink();
		backToMain();
		// The connection is reported only after returning, so the toasts and step text checked
		// below come from the main screen.
		shadowOf(gatt).notifyConnection(util().getDeviceMac());
		idle();
		// The idle() call above lets the posted toast show first.
		assertEquals("连接成功!", ShadowToast.getTextOfLatestToast());

		notifyValue(step, 1234);
		idle();
		TextView info = main.get().findViewById(R.id.main_tvInfo);
		// The info text shows the latest step count.
		assertEquals("Step : 1234", info.getText().toString());

		// End drops the link, and the disconnect is expected to raise the second toast.
		main.get().findViewById(R.id.main_btnEnd).performClick();
		idle();
		assertEquals("连接断开!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void endDropsTheLink() {
		openLink();
		backToMain();
		shadowOf(gatt).notifyConnection(util().getDeviceMac());
		main.get().findViewById(R.id.main_btnEnd).performClick();
		// End must leave the shadowed GATT disconnected.
		assertFalse(shadowOf(gatt).isConnected());
	}

	@Test
	public void timerReconnectsOnlyWhileNotConnected() {
		openLink();
		recordEvents();
		// The util's private TimerTask is run by hand, so each tick happens exactly where the test
		// wants it.
		TimerTask task = ReflectionHelpers.getField(util(), "task");
		shadowOf(gatt).notifyConnection(util().getDeviceMac());
		// While connected, a tick adds no event.
		task.run();
		assertEquals("[connected]", events.toString());

		// A failed connection drops the link, so the next tick connects again.
		shadowOf(band(util().getDeviceMac())).simulateGattConnectionChange(133,
				BluetoothProfile.STATE_DISCONNECTED);
		// The shadow shows the link down before the next tick.
		assertFalse(shadowOf(gatt).isConnected());
		task.run();
		// The same GATT object is connected again rather than a new one being opened.
		assertTrue(shadowOf(gatt).isConnected());
		assertEquals("[connected, disconnected, connected]", events.toString());
	}

	@Test
	public void batteryIsTheLevelTheBandReported() {
		openLink();
		// 0 before any report from the band, the service's initial value.
		assertEquals(0, util().getBattery());
		shadowOf(gatt).notifyConnection(util().getDeviceMac());
		// The chain runs through to the battery read inside notifyConnection, so the level is
		// already stored.
		assertEquals(87, util().getBattery());
	}

	@Test
	public void gattCallbackTurnsOnStepsAndForwardsOnlyThem() {
		openLink();
		recordEvents();
		shadowOf(gatt).notifyConnection(util().getDeviceMac());
		assertTrue(shadowOf(gatt).isConnected());
		// The last written bytes show that the descriptor write enabled notifications.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
				shadowOf(gatt).getLatestWrittenBytes());

		// A battery-level notification is fed to show that onCharacteristicChanged passes on only
		// step values.
		notifyValue(gatt.getService(uuid("180f")).getCharacteristic(uuid("2a19")), 50);
		notifyValue(step, 1234);
		assertEquals("[connected, step 1234]", events.toString());
	}

	@Test
	public void reConnectOpensAGattToTheNewMac() {
		openLink();
		// A new MAC takes connect()'s other-address path.
		util().reConnectBLE("66:55:44:33:22:11");
		// The old GATT is closed first, then exactly one is opened to the new band.
		assertTrue(shadowOf(gatt).isClosed());
		assertEquals(1, shadowOf(band("66:55:44:33:22:11")).getBluetoothGatts().size());
	}

	@Test
	public void scannerMacTakesTwelveHexCharacters() {
		// Built directly, not through the singleton; onDestory at once drops the timer it holds so
		// nothing outlives the test.
		BluetoothLeUtil util = new BluetoothLeUtil(RuntimeEnvironment.getApplication());
		util.onDestory();
		// Twelve hex characters become six colon-separated pairs; ten characters or null give an
		// empty string.
		assertEquals("00:11:22:33:44:55", util.getScannerMac("001122334455"));
		assertEquals("", util.getScannerMac("0011223344"));
		assertEquals("", util.getScannerMac(null));
	}

	@Test
	public void destroyUnbindsTheServiceAndStopsTheTimer() {
		openLink();
		backToMain();
		// Captured before recreate, so this is the destroyed util's timer.
		Timer timer = ReflectionHelpers.getField(util(), "timer");
		// As on rotation: the screen is destroyed, then a new one is created.
		main.recreate();
		// Lets unbinding finish; the service's onUnbind closes the GATT.
		idle();
		assertTrue(shadowOf(gatt).isClosed());
		TimerTask tick = new TimerTask() {
			@Override
			public void run() {
			}
		};
		// java.util.Timer throws IllegalStateException when scheduling on a cancelled timer, which
		// shows destroy cancelled it.
		assertThrows(IllegalStateException.class, () -> timer.schedule(tick, 0));
		// The new screen's util binds with it and has a live timer.
		assertEquals(main.get(), ReflectionHelpers.getStaticField(BluetoothLeUtil.class, "mContext"));
		((Timer) ReflectionHelpers.getField(util(), "timer")).schedule(tick, 0);
	}
}
