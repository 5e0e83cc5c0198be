/*
 * Hosts PaikuSettingsFragment in its layout's container, adding it only on first creation, and
 * closes when the action bar home button is pressed.
 */
package com.jalvebex.paiku.setting;

import android.os.Bundle;
import android.view.MenuItem;

import com.jalvebex.paiku.BaseActivity;
import com.jalvebex.paiku.R;

public class PaikuSettingsActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_paiku_settings);
		
		// A restored state already carries the fragment, so it is added only once.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.container, new PaikuSettingsFragment()).commit();
		}
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
}
