/*
 * Main screen that sets up the shared BluetoothLeUtil singleton with a device MAC, shows
 * connection toasts and step counts from the band, and tears the singleton down when destroyed.
 * onCreate picks the MAC and builds the util and the list. onResume installs the listener that
 * feeds the handler. The start button opens TempActivity, which starts the service, and the end
 * button disconnects.
 */
package com.example.bluetooth.le;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends Activity {
	private TextView tvInfo;

	private Button startButton;

	AnimationListView listView;

	private BluetoothLeUtil mBluetoothLeUtil;

	/**
	 * Static, so a MAC taken from an intent extra stays for later instances in the same process;
	 * the default is used only when no extra has ever arrived.
	 */
	public static String mDeviceAddress = "00:11:22:33:44:55";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		if (getIntent().getStringExtra("DEVICE_ADDRESS") != null) {
			mDeviceAddress = getIntent().getStringExtra("DEVICE_ADDRESS");
		}

		tvInfo = findViewById(R.id.main_tvInfo);

		initServer();
		initListView();
	}

	public void initServer() {
		// init builds the singleton only when none exists, so after a previous onDestroy this
		// creates a new one with this activity as its context.
		BluetoothLeUtil.init(this);
		mBluetoothLeUtil = BluetoothLeUtil.getBluetoothUtil();
		// The MAC is never null here, which onStartService requires before it binds.
		mBluetoothLeUtil.setDeviceMac(mDeviceAddress);
		startButton = findViewById(R.id.main_btnStart);
		startButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, TempActivity.class));
			}
		});
		findViewById(R.id.main_btnEnd).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mBluetoothLeUtil.disconnect();
					}
				});
	}

	public void initListView() {
		listView = findViewById(R.id.main_listView);
		String[] arrs = { "aaaaaa", "bbbbb", "ccccc", "ddddddddd", "eeeeee",
				"fffffff", "gggggggg", "hhhhhhhh", "iiiiiiiiii", "jjjjjj",
				"kkkkkkkk", "lllllllll", "mmmmmmm", "nnnnnn", "aaaaaa",
				"bbbbb", "ccccc", "ddddddddd", "eeeeee", "fffffff", "gggggggg",
				"hhhhhhhh", "iiiiiiiiii", "jjjjjj", "kkkkkkkk", "lllllllll",
				"mmmmmmm", "nnnnnn", "aaaaaa", "bbbbb", "ccccc", "ddddddddd",
				"eeeeee", "fffffff", "gggggggg", "hhhhhhhh", "iiiiiiiiii",
				"jjjjjj", "kkkkkkkk", "lllllllll", "mmmmmmm", "nnnnnn" };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, arrs);
		listView.setAdapter(adapter);
		/**
		 * 滑动速度
		 */
		listView.setAnimationDurationFactor(1.5f);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// TempActivity replaces this listener; coming back, the main screen shows the band again.
		mBluetoothLeUtil
				.setOnWristbandsDataListener(new BluetoothLeService.OnWristbandsDataListener() {
					@Override
					public void onStepData(WristbandsInfo info) {
						// What 2 carries the step count as msg.obj, which the handler writes into
						// tvInfo.
						handler.obtainMessage(2, info.getStep()).sendToTarget();
					}

					@Override
					public void onConnected(int statues) {
						handler.sendEmptyMessage(1);
					}

					@Override
					public void onDisconnected(int statues) {
						handler.sendEmptyMessage(0);
					}

					@Override
					public void onConnectFailed() {

					}
				});
	}

	@Override
	protected void onDestroy() {
		// Unbind before cancelling the timer; the next init() then creates a new singleton.
		if (mBluetoothLeUtil != null) {
			mBluetoothLeUtil.onStopService();
			mBluetoothLeUtil.onDestory();
		}
		super.onDestroy();
	}

	/**
	 * Created with the activity on the main thread, so messages are handled there whatever thread
	 * sends them; what 0 and 1 give toasts, and 2 gives the step text.
	 */
	private Handler handler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(MainActivity.this, "连接断开!", 1000).show();
				break;
			case 1:
				Toast.makeText(MainActivity.this, "连接成功!", 1000).show();
				break;
			case 2:
				tvInfo.setText("Step : " + msg.obj);
				break;
			}
		}
	};
}
