/*
 * Drives the app under Robolectric the way the system would. boot() delivers the boot-completed
 * broadcast and drains the main looper, and launch() finds and starts the package's launcher
 * activity through its whole lifecycle. start() calls both in that order, then prints one line per
 * list item with its key, title, checked state and summary. The other test classes in this package
 * call boot() and launch() as shared helpers.
 */
package com.android.qrdsavelog;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app in Robolectric as Android does and prints its screen; no test. */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /**
     * Robolectric delivers broadcasts through the main looper, so the idle() below runs the
     * receivers before boot() returns.
     */
    static void boot() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Opens the activity that this package's launcher intent resolves to. */
    @SuppressWarnings("unchecked")
    static PreferenceActivity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher intent names the activity only by class name, so the class is loaded by
        // reflection to pass to buildActivity.
        Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(
                intent.getComponent().getClassName());
        // setup() runs create, start, postCreate, resume and visible, so the preference list
        // exists when the caller reads it. The cast throws ClassCastException if the launcher
        // activity is not a PreferenceActivity.
        return (PreferenceActivity) Robolectric.buildActivity(activity, intent).setup().get();
    }

    @Test
    public void start() throws Exception {
        // Boot first so the printed screen reflects whatever the boot receiver changed.
        boot();
        ListAdapter items = launch().getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            Preference p = (Preference) items.getItem(i);
            // Only checkbox items have a checked state; every other item prints a dash.
            String checked = !(p instanceof CheckBoxPreference) ? "-"
                    : ((CheckBoxPreference) p).isChecked() ? "checked" : "unchecked";
            System.out.println(p.getKey() + " | " + p.getTitle() + " | " + checked + " | "
                    + p.getSummary());
        }
    }
}
