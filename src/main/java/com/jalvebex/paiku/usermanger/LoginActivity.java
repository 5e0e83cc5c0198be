/*
 * Lets the user pick a network, checks that an account name was typed, signs in there, and hands
 * the token and uid to the provider; the outcome arrives later as a broadcast. The receiver stays
 * registered from onCreate to onDestroy. Success clears the login-required flag before leaving,
 * while failure only re-enables the buttons.
 */
package com.jalvebex.paiku.usermanger;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jalvebex.paiku.PaikuActivity;
import com.jalvebex.paiku.R;
import com.jalvebex.paiku.Utils.PaikuPreference;
import com.jalvebex.paiku.Utils.PaikuUtils;

import sns.stub.SnsSignIn;

/**
 * Signs in with a Sina or QQ account: the SNS sign-in gives a token and uid, and
 * UserManagerProvider.loginBySns trades them for a Paiku login, answered by the "loginsuccess" or
 * "loginfail" broadcast.
 */
public class LoginActivity extends Activity {

	private EditText mEtAccount = null;
	private Button mBtnSina = null;
	private Button mBtnQQ = null;
	private UserManagerProvider mUserManagerProvider = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		// Built once per activity with the application context rather than the activity itself.
		mUserManagerProvider = new UserManagerProvider(getApplicationContext());
		mEtAccount = (EditText) findViewById(R.id.login_et_account);
		mBtnSina = (Button) findViewById(R.id.login_btn_sina);
		mBtnQQ = (Button) findViewById(R.id.login_btn_qq);
		mBtnSina.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login(UserManagerProvider.SnsSourceWeibo);
			}
		});
		mBtnQQ.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login(UserManagerProvider.SnsSourceTencent);
			}
		});
		// Registered here and removed in onDestroy, so a result that arrives while the activity is
		// in the background is still handled.
		registerIntentLogin();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBRLoginStateReceiver);
	}

	private void login(int snsSource) {
		String account = mEtAccount.getText().toString().trim();
		// Whitespace alone counts as empty because the text is trimmed first, and then no sign-in
		// happens.
		if (account.length() <= 0) {
			PaikuUtils.Toast(this, R.string.login_input_account, Toast.LENGTH_SHORT);
			return;
		}
		// The token and uid are read from the sign-in result right after this call, before the
		// request starts.
		SnsSignIn snsSignIn = SnsSignIn.signIn(snsSource, account);
		// Only one login at a time: the buttons come back on a failed login.
		setButtonsEnabled(false);
		mUserManagerProvider.loginBySns(snsSource, snsSignIn.getAccessToken(), snsSignIn.getUid());
	}

	private void setButtonsEnabled(boolean enabled) {
		mBtnSina.setEnabled(enabled);
		mBtnQQ.setEnabled(enabled);
	}

	private void registerIntentLogin() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.jalvebex.paiku.loginsuccess");
		intentFilter.addAction("com.jalvebex.paiku.loginfail");
		registerReceiver(mBRLoginStateReceiver, intentFilter);
	}

	private BroadcastReceiver mBRLoginStateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.jalvebex.paiku.loginsuccess".equals(action)) {
				// While set, this flag sends LaunchActivity to the login screen even when a token
				// is stored; a successful login clears it.
				PaikuPreference.writeLoginRequired(false);
				// Opened by LaunchActivity, which has finished: nothing is left to return to, so the
				// main screen opens. Opened from any other screen: back to that screen.
				if (isTaskRoot()) {
					startActivity(new Intent(LoginActivity.this, PaikuActivity.class));
				}
				finish();
			} else if ("com.jalvebex.paiku.loginfail".equals(action)) {
				PaikuUtils.Toast(LoginActivity.this, R.string.toast_login_fail, Toast.LENGTH_LONG);
				// The buttons disabled in login come back so the user can retry.
				setButtonsEnabled(true);
			}
		}
	};
}
