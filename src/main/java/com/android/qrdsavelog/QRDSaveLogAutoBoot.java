/*
 * Reacts to two system broadcasts for debug logging. After boot, when persist.debug.mdlog is 1, it
 * writes the diag-logging enable command to /dev/debug-fifo, so logging turned on in the settings
 * screen resumes after a reboot. On a connectivity change, for each of the rmnet0_pcap and
 * wlan0_pcap preferences that is on, it sets the matching capture property from the current mobile
 * or Wi-Fi state.
 */
package com.android.qrdsavelog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

public class QRDSaveLogAutoBoot extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			Log.d("QRDSaveLog", "action: " + intent.getAction() + ",start service");
			// Only the value 1 restarts logging; an unset property reads as 0 and nothing is
			// written.
			int flag = SystemProperties.getInt("persist.debug.mdlog", 0);
			if (flag == 1) {
				startQxdmSaveLogService();
			}
		} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent
				.getAction())) {
			handleConnectivityChange(intent, context);
		} else {
			Log.d("QRDSaveLog", "unknown action.");
		}
	}

	private void startQxdmSaveLogService(){
		// These are the same bytes that sendCommand(1, true) in the settings screen builds for the
		// qxdm_diag_log switch.
		byte[] commandBuffer = {1,1};
		File controlFile = new File("/dev/debug-fifo");
		// If the FIFO is absent nothing is written, and a write failure is only printed.
		if(controlFile.exists()){
			try(FileOutputStream fOut = new FileOutputStream(controlFile)){
				fOut.write(commandBuffer, 0, 2);
			} catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	private void handleConnectivityChange(Intent intent, Context context) {
        ConnectivityManager cm = (ConnectivityManager)context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // These keys are the settings screen's checkboxes, read from default shared preferences; a
        // box that is off leaves its property alone.
        if (prefs.getBoolean("rmnet0_pcap", false)) {
            NetworkInfo rmnetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // A null NetworkInfo counts as UNKNOWN, which matches neither branch below and leaves
            // the property unchanged.
            NetworkInfo.State rmnetState = (rmnetInfo == null ? NetworkInfo.State.UNKNOWN:
                rmnetInfo.getState());
            if (rmnetState == NetworkInfo.State.CONNECTED) {
                SystemProperties.set("persist.debug.svrmnetpcap", "1");
            } else if (rmnetState == NetworkInfo.State.DISCONNECTED) {
                SystemProperties.set("persist.debug.svrmnetpcap", "0");
            }
        }

        if (prefs.getBoolean("wlan0_pcap", false)) {
            NetworkInfo wlanInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo.State wlanState = (wlanInfo == null ? NetworkInfo.State.UNKNOWN :
                wlanInfo.getState());

            if (wlanState == NetworkInfo.State.CONNECTED) {
                SystemProperties.set("persist.debug.svwlanpcap", "1");
            } else if (wlanState == NetworkInfo.State.DISCONNECTED) {
                SystemProperties.set("persist.debug.svwlanpcap", "0");
            }
        }
    }
}
