/*
 * Checks the app's entry point without naming it: the package manager is asked which activity
 * answers MAIN/LAUNCHER for this package, that activity is started, and then each home-screen
 * button is clicked and the intent it started is read.
 */
package com.melvefen.alertnlite;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would: the launcher activity named by the manifest's MAIN/LAUNCHER
 * intent filter. README: this is the app's start under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherIsHomeScreenWhoseEntriesOpenTheirScreens() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(TestSupport.app().getPackageName());
        // If the manifest had no such filter for this package, resolveActivity would give null and
        // the next line would throw.
        ResolveInfo launcher = TestSupport.app().getPackageManager().resolveActivity(launch, 0);
        Class<? extends Activity> start = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Activity home = Robolectric.buildActivity(start, launch).setup().get();
        assertEquals(MainActivity.class, home.getClass());

        // entries and screens are parallel arrays matched by index. getNextStartedActivity removes
        // the intent it returns, so each pass of the loop sees only its own click.
        int[] entries = { R.id.btn_contacts, R.id.btn_backgrounds, R.id.btn_about };
        Class<?>[] screens = { ContactsActivity.class, BackgroundsActivity.class, AboutActivity.class };
        for (int i = 0; i < entries.length; i++) {
            home.findViewById(entries[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
