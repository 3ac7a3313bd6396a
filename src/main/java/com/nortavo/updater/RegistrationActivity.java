/*
 * Screen that registers or unregisters the device for C2D messages and shows the result. onCreate
 * enables exactly one of the two buttons, based on whether Preferences holds a registration id. A
 * click shows a progress dialog, disables the clicked button and starts the asynchronous request.
 * The outcome arrives later as an UPDATE_UI_ACTION broadcast whose Status extra selects which
 * button to re-enable and which toast to show. The receiver is registered in onCreate and
 * unregistered in onDestroy, so results only reach a live activity.
 */
package com.nortavo.updater;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.nortavo.updater.util.DeviceRegistrar;
import com.nortavo.updater.util.Preferences;
import com.google.android.c2dm.C2DMessaging;

public class RegistrationActivity extends Activity {
	private Button mRegisterButton;
	private Button mUnregisterButton;
	private ProgressDialog mProgressDialog;
	/**
	 * Action of the broadcast carrying a Status int extra; the receiver below listens for it while
	 * the activity exists.
	 */
	public static final String UPDATE_UI_ACTION = "com.nortavo.updater.UPDATE_UI";
	
	private final View.OnClickListener mOnRegisterListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mProgressDialog = ProgressDialog.show(
					RegistrationActivity.this, "",
					getString(R.string.txt_registering), true, true);
			mProgressDialog.show();
			// Disabled so a second tap cannot send another request while one is pending; the
			// result receiver re-enables a button.
			mRegisterButton.setEnabled(false);
			C2DMessaging.register(RegistrationActivity.this, "sender@example.com");
		}
	
	};
	
	private final View.OnClickListener mOnUnregisterListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mProgressDialog = ProgressDialog.show(
					RegistrationActivity.this, "",
					getString(R.string.txt_unregistering), true, true);
			mProgressDialog.show();
			mUnregisterButton.setEnabled(false);
			C2DMessaging.unregister(RegistrationActivity.this);
		}
	
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration);
		setTitle(R.string.title_main);
		mRegisterButton = findViewById(R.id.btn_register);
		mRegisterButton.setOnClickListener(mOnRegisterListener);
		mUnregisterButton = findViewById(R.id.btn_unregister);
		mUnregisterButton.setOnClickListener(mOnUnregisterListener);
		setupButtons();
		registerReceiver(mUpdateUIReceiver, new IntentFilter(UPDATE_UI_ACTION));
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mUpdateUIReceiver);
	}
	
	private void setupButtons() {
		// A non-null stored id is taken to mean the device is registered.
		String deviceRegistrationId = Preferences.get(RegistrationActivity.this).getString(Preferences.DEVICEREGISTRATION_KEY, null);

		if (deviceRegistrationId == null) {
			mRegisterButton.setEnabled(true);
			mUnregisterButton.setEnabled(false);
		} else {
			mRegisterButton.setEnabled(false);
			mUnregisterButton.setEnabled(true);
		}
	}
	
	private final BroadcastReceiver mUpdateUIReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Status defaults to 0 when the extra is missing; a value matching none of the four
			// codes leaves the buttons and dialog unchanged.
			int status = intent.getIntExtra("Status", 0);
			// On success the opposite button is enabled; on error the same button is re-enabled so
			// the user can retry.
			if (status == DeviceRegistrar.REGISTERED_STATUS) {
				mUnregisterButton.setEnabled(true);
				if (mProgressDialog != null)
					mProgressDialog.dismiss();
				Toast.makeText(getApplicationContext(), R.string.txt_registration_success,
						10).show();
			}
			if (status == DeviceRegistrar.UNREGISTERED_STATUS) {
				mRegisterButton.setEnabled(true);
				if (mProgressDialog != null)
					mProgressDialog.dismiss();
				Toast.makeText(getApplicationContext(),
						R.string.txt_unregistration_success,
						10).show();
			}
			if (status == DeviceRegistrar.REGISTER_ERROR_STATUS) {
				mRegisterButton.setEnabled(true);
				if (mProgressDialog != null)
					mProgressDialog.dismiss();
				Toast.makeText(getApplicationContext(),
						R.string.txt_registration_failed,
						10).show();				
			}
			if (status == DeviceRegistrar.UNREGISTER_ERROR_STATUS) {
				mUnregisterButton.setEnabled(true);
				if (mProgressDialog != null)
					mProgressDialog.dismiss();
				Toast.makeText(getApplicationContext(),
						R.string.txt_unregistration_failed,
						10).show();				
			}
		}
	};	
}
