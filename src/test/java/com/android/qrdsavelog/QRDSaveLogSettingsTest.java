/*
 * Exercises the launcher screen through list taps. Each test starts from a freshly launched
 * activity, taps an item by key and idles the main looper. It then checks whatever the tap should
 * change: a system property, a secure setting, the fifo bytes, a toast or a stored preference. The
 * eight items must appear in KEYS order, and the three SHOWN items are also checked for their
 * starting state and their Enabled/Disabled summaries. The fifo and the cookie under /sdcard are
 * real host files, created per test and removed afterwards. The fifo helpers come from
 * QRDSaveLogAutoBootTest.
 */
package com.android.qrdsavelog;

import android.os.Looper;
import android.os.SystemProperties;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QRDSaveLogSettingsTest {
    private static final File FIFO = new File("/dev/debug-fifo");
    /**
     * Created only in checkedStatesFollowPropertiesAndCookie, together with the two properties, so
     * that all SHOWN boxes start checked.
     */
    private static final File COOKIE = new File("/sdcard/rdcookie.txt");
    private static final String[] KEYS = {"qxdm_diag_log", "android_log", "rmnet0_pcap",
            "wlan0_pcap", "sd_core_dump", "bsp_wifi_log", "adbd_switch", "port_set"};
    private static final String[] SHOWN = {"qxdm_diag_log", "android_log", "sd_core_dump"};
    private PreferenceActivity screen;
    /**
     * True only when this test created /sdcard, so cleanup removes that directory and never one
     * that already existed. The cookie is deleted first so the directory is empty.
     */
    private boolean madeSdcard;

    @Before
    public void launch() throws Exception {
        // Launched before each test with default properties. A test that changes properties must
        // relaunch for the screen to read them.
        screen = Launcher.launch();
    }

    @After
    public void removeDeviceFiles() {
        FIFO.delete();
        COOKIE.delete();
        if (madeSdcard) COOKIE.getParentFile().delete();
    }

    private static byte[] fifo() throws Exception {
        return Files.readAllBytes(FIFO.toPath());
    }

    private CheckBoxPreference box(String key) {
        // Gives null for a key with no preference, which fails only when the result is used.
        return (CheckBoxPreference) screen.findPreference(key);
    }

    /** Taps the item with this key in the screen's list, as a finger does. */
    private void tap(String key) {
        ListView list = screen.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matching by key rather than by position keeps the tap on the right item if the order
            // changes. performItemClick goes through the list's click listener, which
            // PreferenceActivity routes to the preference's own click handling.
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                list.performItemClick(null, i, i);
            }
        }
        // Work posted by the click handlers runs before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a box on, then off, and checks that the property follows. */
    private void assertToggles(String key, String property) {
        // Relies on the box starting unchecked, so the first tap turns it on.
        tap(key);
        assertEquals("1", SystemProperties.get(property));
        tap(key);
        assertEquals("0", SystemProperties.get(property));
    }

    /** Turns a pcap box on and checks that it is stored where the receiver reads it. */
    private void assertKept(String key) {
        tap(key);
        // Reads the default shared preferences, the same store that checkPcapBoxes in the
        // connectivity test writes.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean(key, false));
    }

    @Test
    public void opensWithEightTitledItemsFromTheProperties() {
        ListView list = screen.getListView();
        // The item count and key order must match KEYS exactly, and every title must be non-empty.
        assertEquals(KEYS.length, list.getAdapter().getCount());
        for (int i = 0; i < KEYS.length; i++) {
            Preference item = (Preference) list.getAdapter().getItem(i);
            assertEquals(KEYS[i], item.getKey());
            assertFalse(item.getTitle().toString().isEmpty());
        }
        for (String key : SHOWN) {
            assertFalse(box(key).isChecked());
            assertEquals("Disabled", box(key).getSummary());
        }
        // Launching alone must leave the log path and level properties set.
        assertEquals("/sdcard/diag_logs/adb/", SystemProperties.get("persist.debug.logpath"));
        assertEquals("2", SystemProperties.get("persist.debug.ll"));
    }

    @Test
    public void checkedStatesFollowPropertiesAndCookie() throws Exception {
        SystemProperties.set("persist.debug.mdlog", "1");
        SystemProperties.set("persist.debug.savelog", "1");
        madeSdcard = COOKIE.getParentFile().mkdirs();
        assertTrue(COOKIE.createNewFile());
        // Relaunch, because the @Before screen read its state before these settings existed.
        screen = Launcher.launch();
        for (String key : SHOWN) {
            assertTrue(box(key).isChecked());
            assertEquals("Enabled", box(key).getSummary());
        }
    }

    @Test
    public void qxdmDiagLogSendsCommandAndWarns() throws Exception {
        assertTrue(FIFO.createNewFile());
        tap("qxdm_diag_log");
        // Turning the box on writes 1,1; turning it off below writes 1,0.
        assertArrayEquals(new byte[] {1, 1}, fifo());
        assertEquals(screen.getString(R.string.power_consume_more), ShadowToast.getTextOfLatestToast());
        assertEquals("Enabled", box("qxdm_diag_log").getSummary());
        assertEquals("1", SystemProperties.get("persist.debug.mdlog"));
        tap("qxdm_diag_log");
        assertArrayEquals(new byte[] {1, 0}, fifo());
        assertEquals("Disabled", box("qxdm_diag_log").getSummary());
        assertEquals("0", SystemProperties.get("persist.debug.mdlog"));
        // With writes failing, the box must fall back to unchecked and no descriptor on /dev/full
        // may stay open.
        QRDSaveLogAutoBootTest.failingFifo();
        tap("qxdm_diag_log");
        assertFalse(box("qxdm_diag_log").isChecked());
        assertEquals(0, QRDSaveLogAutoBootTest.openOnFull()); // a failed write closes the fifo
    }

    @Test
    public void fifoCommandsAreRefusedWithoutFifo() {
        // Without a fifo the warning toast still shows, but mdlog is never set and neither box
        // ends checked.
        tap("qxdm_diag_log");
        assertEquals(screen.getString(R.string.power_consume_more), ShadowToast.getTextOfLatestToast());
        assertEquals("", SystemProperties.get("persist.debug.mdlog"));
        tap("sd_core_dump");
        for (String key : new String[] {"qxdm_diag_log", "sd_core_dump"}) {
            assertFalse(box(key).isChecked());
            assertEquals("Disabled", box(key).getSummary());
        }
    }

    @Test
    public void androidLogSetsSavelog() {
        assertToggles("android_log", "persist.debug.savelog");
        assertEquals("Disabled", box("android_log").getSummary());
        // After assertToggles leaves the box off, a third tap must turn it back on.
        tap("android_log");
        assertEquals("Enabled", box("android_log").getSummary());
    }

    @Test
    public void sdCoreDumpSendsCommand() throws Exception {
        assertTrue(FIFO.createNewFile());
        tap("sd_core_dump");
        assertArrayEquals(new byte[] {3, 1}, fifo());
        assertEquals("Enabled", box("sd_core_dump").getSummary());
    }

    @Test
    public void rmnet0PcapSetsPropertyAndKeepsChoice() {
        assertToggles("rmnet0_pcap", "persist.debug.svrmnetpcap");
        // After assertToggles leaves the box off, this third tap turns it on, and the choice must
        // be stored.
        assertKept("rmnet0_pcap");
    }

    @Test
    public void wlan0PcapSetsPropertyAndKeepsChoice() {
        assertToggles("wlan0_pcap", "persist.debug.svwlanpcap");
        assertKept("wlan0_pcap");
    }

    @Test
    public void bspWifiLogSetsWlanlog() {
        assertToggles("bsp_wifi_log", "persist.debug.wlanlog");
    }

    @Test
    public void adbSwitchWritesAdbEnabled() throws Exception {
        tap("adbd_switch");
        // getInt without a default throws SettingNotFoundException when the setting is absent, so
        // the tap must actually write it.
        assertEquals(1, Settings.Secure.getInt(screen.getContentResolver(), Settings.Secure.ADB_ENABLED));
        tap("adbd_switch");
        assertEquals(0, Settings.Secure.getInt(screen.getContentResolver(), Settings.Secure.ADB_ENABLED));
    }

    @Test
    public void portSetTurnsOnAdbOverTcp() {
        tap("port_set");
        // A single tap must set the TCP port property and show the done toast.
        assertEquals("5555", SystemProperties.get("service.adb.tcp.port"));
        assertEquals(screen.getString(R.string.done), ShadowToast.getTextOfLatestToast());
    }
}
