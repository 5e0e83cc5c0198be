/*
 * Shows the launch layout for two seconds, then opens either the login screen or the main screen,
 * based on the stored login-required flag and token. Before the main screen starts, it loads the
 * user from preferences if needed and sends a broadcast.
 */
package com.jalvebex.paiku;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jalvebex.paiku.Utils.PaikuPreference;
import com.jalvebex.paiku.usermanger.LoginActivity;
import com.jalvebex.paiku.usermanger.UserManager;

import java.util.Timer;
import java.util.TimerTask;

public class LaunchActivity extends Activity {

	Timer timer = new Timer();
	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			boolean isLoginRequired = PaikuPreference.readLoginRequired();
			String token = PaikuPreference.readPaikuToken();
			// Login is needed if the flag is set, or if the stored token is null or empty. Only a
			// non-empty token with the flag clear skips the login screen.
			if (isLoginRequired ||  token == null || token.length() <=0) {
				startActivity(new Intent(LaunchActivity.this, LoginActivity.class));
			} else {
				// 从缓存中读取用户token，如果UserManager还没有初始化
				String tokenInner = UserManager.Instance().getToken();
				if(tokenInner == null || tokenInner.length() <=0){
					UserManager.Instance().loadFromPreferences();
				}

				// Notify the rest of the application that the stored login was restored
				sendBroadcast(new Intent("com.jalvebex.paiku.loginsuccess.preferences"));
				startActivity(new Intent(LaunchActivity.this, PaikuActivity.class));
			}
			// Runs on both branches, so the launch screen is not kept under the next screen.
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launch);
		// Runs the task once, 2000 ms from now, on the Timer's own thread rather than the UI
		// thread.
		timer.schedule(task, 2000);
	}

	@Override
	protected void onDestroy() {
		// Cancelling before the 2000 ms have passed drops the pending task, so leaving early
		// starts no next screen.
		timer.cancel();
		timer.purge();
		super.onDestroy();
	}
}
