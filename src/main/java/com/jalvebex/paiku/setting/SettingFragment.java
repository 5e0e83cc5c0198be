/*
 * Inflates the settings layout and binds two checkboxes to stored preferences. Each box shows the
 * saved value and writes every change straight back, with no save button or batching.
 */
package com.jalvebex.paiku.setting;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.jalvebex.paiku.R;
import com.jalvebex.paiku.Utils.PaikuPreference;

/**
 * The settings page (drawer page 5). Each switch is written through PaikuPreference as soon as it
 * changes.
 */
public class SettingFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with attachToRoot false, because the fragment manager adds the view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.fragment_setting, container, false);

		// Read by PaikuUploadManager before every upload without wifi.
		CheckBox cbUploadViaCellular = (CheckBox) rootView.findViewById(R.id.setting_cb_upload_via_cellular);
		// The saved state is set before the listener is attached, so restoring it does not write
		// the same value back.
		cbUploadViaCellular.setChecked(PaikuPreference.readUploadAllowedViaCellular());
		cbUploadViaCellular.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PaikuPreference.saveUploadAllowedViaCellular(isChecked);
			}
		});

		CheckBox cbAutoRecommendFriends = (CheckBox) rootView.findViewById(R.id.setting_cb_auto_recommend_friends);
		// The same order as above, for the friend recommendation switch.
		cbAutoRecommendFriends.setChecked(PaikuPreference.readAutoRecommendFriends());
		cbAutoRecommendFriends.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PaikuPreference.saveAutoRecommendFriends(isChecked);
			}
		});

		return rootView;
	}
}
