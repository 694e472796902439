/*
 * Second screen whose button takes over the shared BluetoothLeUtil: it logs the stored MAC, swaps
 * in a listener that prints step counts, then starts the Bluetooth service binding.
 */
package com.example.bluetooth.le;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class TempActivity extends Activity {
	private Button mBtn;
	BluetoothLeUtil mBluetoothLeUtil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.temp_layout);
		mBtn = findViewById(R.id.temp_btn);
		mBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Uses the singleton set up by MainActivity; null if init() has not run since its last onDestroy.
				mBluetoothLeUtil = BluetoothLeUtil.getBluetoothUtil();

				System.out.println("@@@@@@----------->"
						+ mBluetoothLeUtil.getDeviceMac());

				// This replaces MainActivity's listener until that activity's onResume installs
				// its own again.
				mBluetoothLeUtil
						.setOnWristbandsDataListener(new BluetoothLeService.OnWristbandsDataListener() {
							@Override
							public void onStepData(WristbandsInfo info) {
								System.out.println("STEPs-------->"
										+ info.getStep());
							}

							@Override
							public void onConnected(int statues) {

							}

							@Override
							public void onDisconnected(int statues) {

							}

							@Override
							public void onConnectFailed() {

							}
						});
				// Binds only if a MAC is set and the service is not already running; the binding
				// uses the context given to the first init call.
				mBluetoothLeUtil.onStartService();
			}
		});

	}

}
