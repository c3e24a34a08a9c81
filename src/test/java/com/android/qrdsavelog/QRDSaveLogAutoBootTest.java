/*
 * Checks what the receivers do on boot and on connectivity change. After boot, the fifo at
 * /dev/debug-fifo must get the bytes 1,1 only when persist.debug.mdlog is 1 and the fifo already
 * exists, and a failed write must leave no descriptor open. On a connectivity change, the two pcap
 * properties follow the mobile and wifi states, but only for boxes checked in the default shared
 * preferences. The helpers fake network state through the ConnectivityManager shadow and send the
 * broadcast, then idle the main looper so the receivers finish before the assertions. The fifo is
 * a real file on the host.
 */
package com.android.qrdsavelog;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemProperties;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QRDSaveLogAutoBootTest {
    /**
     * The same path as in the settings test, which reuses the two static helpers below.
     */
    private static final File FIFO = new File("/dev/debug-fifo");
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void removeFifo() {
        // delete() returns false when the file is absent, so tests that never create it are
        // unaffected.
        FIFO.delete();
    }

    /** Puts /dev/full, whose writes fail, in the fifo's place. */
    static void failingFifo() throws Exception {
        // Any existing file is removed first, because createSymbolicLink throws if the path
        // already exists.
        FIFO.delete();
        Files.createSymbolicLink(FIFO.toPath(), Paths.get("/dev/full"));
    }

    /** Counts this process's open files on /dev/full. */
    static int openOnFull() throws Exception {
        int open = 0;
        // Each entry in /proc/self/fd links to what that descriptor has open, so resolving it and
        // matching /dev/full counts the descriptors still open on it. This needs a Linux host;
        // where /proc is absent, listFiles() returns null and the loop throws
        // NullPointerException.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            if (fd.getCanonicalPath().equals("/dev/full")) open++;
        }
        return open;
    }

    private void network(int type, NetworkInfo.State state) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null state removes that network type's info altogether. Otherwise an available
        // NetworkInfo of that type with the given state is installed.
        shadowOf(cm).setNetworkInfo(type, state == null ? null
                : ShadowNetworkInfo.newInstance(null, type, 0, true, state));
    }

    private void checkPcapBoxes() {
        // commit() writes synchronously, so both boxes read as checked on the next broadcast.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("rmnet0_pcap", true).putBoolean("wlan0_pcap", true).commit();
    }

    private void connectivityChange() {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootResumesDiagLogging() throws Exception {
        SystemProperties.set("persist.debug.mdlog", "1");
        assertTrue(FIFO.createNewFile());
        Launcher.boot();
        // Both conditions hold here, so exactly two bytes must be written.
        assertArrayEquals(new byte[] {1, 1}, Files.readAllBytes(FIFO.toPath()));
        // The second boot takes the same path, but the write now fails.
        failingFifo();
        Launcher.boot();
        assertEquals(0, openOnFull()); // a failed write closes the fifo
    }

    @Test
    public void bootWritesNothingWhenOffOrWithoutFifo() throws Exception {
        SystemProperties.set("persist.debug.mdlog", "1");
        Launcher.boot();
        // The receiver must not create the fifo when it is missing.
        assertFalse(FIFO.exists());
        SystemProperties.set("persist.debug.mdlog", "0");
        assertTrue(FIFO.createNewFile());
        // With the property at 0, an existing fifo stays empty.
        Launcher.boot();
        assertEquals(0, FIFO.length());
    }

    @Test
    public void connectivityChangeFollowsNetworkForCheckedBoxes() {
        checkPcapBoxes();
        network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED);
        network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED);
        // Mobile connected and wifi disconnected gives rmnet 1 and wlan 0. The second half swaps
        // the states and expects the swapped values.
        connectivityChange();
        assertEquals("1", SystemProperties.get("persist.debug.svrmnetpcap"));
        assertEquals("0", SystemProperties.get("persist.debug.svwlanpcap"));
        network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED);
        network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
        connectivityChange();
        assertEquals("0", SystemProperties.get("persist.debug.svrmnetpcap"));
        assertEquals("1", SystemProperties.get("persist.debug.svwlanpcap"));
    }

    @Test
    public void connectivityChangeLeavesPropertyAlone() {
        // These preset values would be overwritten if either broadcast below acted on them.
        SystemProperties.set("persist.debug.svrmnetpcap", "1");
        SystemProperties.set("persist.debug.svwlanpcap", "0");
        network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED);
        network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
        connectivityChange(); // boxes unchecked
        // The boxes are checked only after the first broadcast, so the second one tests the
        // network states on their own.
        checkPcapBoxes();
        network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTING);
        network(ConnectivityManager.TYPE_WIFI, null);
        connectivityChange(); // neither CONNECTED nor DISCONNECTED, and no NetworkInfo
        assertEquals("1", SystemProperties.get("persist.debug.svrmnetpcap"));
        assertEquals("0", SystemProperties.get("persist.debug.svwlanpcap"));
    }
}
