package com.jalvebex.paiku.setting;

/**
 * The settings page under the name PaikuSettingsActivity uses.
 */
public class PaikuSettingsFragment extends SettingFragment {
}
