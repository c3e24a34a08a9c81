/*
 * Settings screen for device debug logging. onCreate loads the preference layout, attaches this
 * activity as change listener and sets checkbox states from system properties or, for core dumps,
 * from a marker file. Each later toggle arrives in onPreferenceChange, which writes a
 * persist.debug.* property or sends a two-byte feature and switch command to /dev/debug-fifo
 * through sendCommand, then updates the summary. The ADB and port entries are handled on click in
 * onPreferenceTreeClick instead.
 */
package com.android.qrdsavelog;

import android.os.Bundle;
import android.os.SystemProperties;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

public class QRDSaveLogSettings extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener {
	/**
	 * Filled in onCreate by key; the XML must define each key with the matching type, since a
	 * missing key gives null and the listener calls would throw.
	 */
	private CheckBoxPreference mQxDiagLogging;
	private CheckBoxPreference mAndroidLogging;
	private CheckBoxPreference mRmnetPcap;
	private CheckBoxPreference mWlanPcap;
	private CheckBoxPreference mWifiLog;
	private CheckBoxPreference mSdCoreDump;
	private CheckBoxPreference mEnableAdb;
	private PreferenceScreen mPortSet;

	/**
	 * Besides syncing the checkboxes, every creation rewrites the log path and log level
	 * properties, replacing any earlier values.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.settings_preferences);

		mQxDiagLogging = (CheckBoxPreference) findPreference("qxdm_diag_log");
		mAndroidLogging = (CheckBoxPreference) findPreference("android_log");
		mRmnetPcap = (CheckBoxPreference) findPreference("rmnet0_pcap");
		mWlanPcap = (CheckBoxPreference) findPreference("wlan0_pcap");
		mSdCoreDump = (CheckBoxPreference) findPreference("sd_core_dump");
		mWifiLog = (CheckBoxPreference) findPreference("bsp_wifi_log");
        mEnableAdb = (CheckBoxPreference) findPreference("adbd_switch");
        mPortSet = (PreferenceScreen) findPreference("port_set");

		// mEnableAdb and mPortSet get no change listener; their clicks go through
		// onPreferenceTreeClick.
		mQxDiagLogging.setOnPreferenceChangeListener(this);
		mAndroidLogging.setOnPreferenceChangeListener(this);
		mRmnetPcap.setOnPreferenceChangeListener(this);
		mWlanPcap.setOnPreferenceChangeListener(this);
		mSdCoreDump.setOnPreferenceChangeListener(this);
		mWifiLog.setOnPreferenceChangeListener(this);

		int flag = SystemProperties.getInt("persist.debug.mdlog", 0);
		if (flag == 1) {
			mQxDiagLogging.setChecked(true);
		} else {
			mQxDiagLogging.setChecked(false);
		}

		mQxDiagLogging.setSummary(mQxDiagLogging.isChecked() ? "Enabled" : "Disabled");
		
		flag = SystemProperties.getInt("persist.debug.savelog", 0);
		if (flag == 1) {
			mAndroidLogging.setChecked(true);
		} else {
			mAndroidLogging.setChecked(false);
		}

		mAndroidLogging.setSummary(mAndroidLogging.isChecked() ? "Enabled" : "Disabled");
		
		// The checkbox mirrors whether this marker file exists; toggling it only sends feature 3
		// and does not create or delete the file here.
		File f = new File("/sdcard/rdcookie.txt");
		if (f.exists()) {
			mSdCoreDump.setChecked(true);
		} else {
			mSdCoreDump.setChecked(false);
		}

		mSdCoreDump.setSummary(mSdCoreDump.isChecked() ? "Enabled" : "Disabled");

		// Set log default path to /sdcard/diag_logs/adb/
		SystemProperties.set("persist.debug.logpath", "/sdcard/diag_logs/adb/");

		// Set default log level.
		SystemProperties.set("persist.debug.ll", "2");
	}
	
    @Override
    protected void onResume() {
        super.onResume();
    }

	/**
	 * Always returns true, so the toggle is accepted; the three setters below behave the same way.
	 */
	private boolean changeAndroidLogSetting(boolean flag){
		if(flag){
			mAndroidLogging.setSummary("Enabled");
			SystemProperties.set("persist.debug.savelog", "1");
		} else{
			mAndroidLogging.setSummary("Disabled");
			SystemProperties.set("persist.debug.savelog", "0");
		}
		return true;
	}

	private boolean changeRmnet0PcapSetting(boolean flag){
		if(flag){
			SystemProperties.set("persist.debug.svrmnetpcap", "1");
		} else{
			SystemProperties.set("persist.debug.svrmnetpcap", "0");
		}
		return true;
	}

	private boolean changeWlan0PcapSetting(boolean flag){
		if(flag){
			SystemProperties.set("persist.debug.svwlanpcap", "1");
		} else{
			SystemProperties.set("persist.debug.svwlanpcap", "0");
		}
		return true;
	}

	private boolean changeWifiLogSetting(boolean flag){
		if(flag){
			Log.d("QRDSaveLog", "Open Wifi log");
			SystemProperties.set("persist.debug.wlanlog", "1");
		} else{
			SystemProperties.set("persist.debug.wlanlog", "0");
		}
		return true;
	}

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // The checkbox has already toggled when the click reaches here, so isChecked gives the new
        // state written to ADB_ENABLED.
        if (preference == mEnableAdb) {
            if (mEnableAdb.isChecked()) {
                Settings.Secure.putInt(getContentResolver(), Settings.Secure.ADB_ENABLED, 1);
            } else {
                Settings.Secure.putInt(getContentResolver(), Settings.Secure.ADB_ENABLED, 0);
            }
        } else if (preference == mPortSet) {
            SystemProperties.set("service.adb.tcp.port", "5555");
            toast(getString(R.string.done));
        }

        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

	/**
	 * Every listened preference is a CheckBoxPreference, so the value is cast to Boolean.
	 * Returning false makes the framework reject the change, so a failed FIFO write leaves the box
	 * and its stored value unchanged.
	 */
	@Override
	public boolean onPreferenceChange(Preference pref, Object preferenceValue) {
		boolean ret = true;
		String key = pref.getKey();
		boolean newValue = ((Boolean)preferenceValue).booleanValue();

		if (key.equals("qxdm_diag_log")) {
			ret = sendCommand(1, newValue);
			//make Toast for messaging user
			if(newValue){
			    // The toast comes before the ret check, so it appears on every attempt to enable,
			    // including one whose command failed.
			    Toast.makeText(this, R.string.power_consume_more, Toast.LENGTH_LONG).show();
			}
			// Storing the property on success is what lets the boot receiver resend the enable
			// command later.
			if(ret){
				mQxDiagLogging.setSummary(newValue ? "Enabled" : "Disabled");
				SystemProperties.set("persist.debug.mdlog", newValue ? "1" : "0");
			}
		}

		if (key.equals("android_log")) {
			ret = changeAndroidLogSetting(newValue);
		}

		if (key.equals("sd_core_dump")) {
			ret = sendCommand(3, newValue);
			if(ret){
				mSdCoreDump.setSummary(newValue ? "Enabled" : "Disabled");
			}
		}

		if (key.equals("rmnet0_pcap")) {
			ret = changeRmnet0PcapSetting(newValue);
		}

		if (key.equals("wlan0_pcap")) {
			ret = changeWlan0PcapSetting(newValue);
		}

		if (key.equals("bsp_wifi_log")) {
			ret = changeWifiLogSetting(newValue);
		}

		return ret;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Returns false when the FIFO is absent or opening or writing it throws. For example, feature
	 * 3 with enable true writes {0x03, 0x01}.
	 */
	private boolean sendCommand(int feature, boolean enable){
		boolean ret = true;
		File controlFile = new File("/dev/debug-fifo");
		if(controlFile.exists()){
			try(FileOutputStream fOut = new FileOutputStream(controlFile)){
				byte[] commandBuffer = {getFeature(feature), getSwitchData(enable)};
				fOut.write(commandBuffer, 0, 2);
			} catch(Exception e){
				Log.e("QRDSaveLog", "write fifo error");
				ret = false;
			}
		} else{
			Log.e("QRDSaveLog", "control fifo file doesn't exist");
			ret = false;
		}
		return ret;
	}

	/**
	 * Features 1 to 3 map to the same byte value; any other number gives 0x00.
	 */
	private byte getFeature(int feature){
		byte type = 0x00;
		switch(feature){
		case 1:
			type = 0x01;
			break;
		case 2:
			type = 0x02;
			break;
		case 3:
			type = 0x03;
			break;
		}
		return type;
	}

	private byte getSwitchData(boolean enable){
		byte switchData = 0x00;
		if(enable){
			switchData = 0x01;
		}
		return switchData;
	}
	
    /**
     * A null argument shows nothing; anything else is shown as its string form.
     */
    private void toast(Object text) {
        if (text != null)
            Toast.makeText(this, "" + text, Toast.LENGTH_SHORT).show();
    }
}
