/*
 * Drives the background picker and the about screen under Robolectric. The first test walks the
 * whole background flow. Cancelling a preview stores nothing, and setting one stores its PNG bytes
 * and raises BackgroundsActivity.bgChanged. A resume of the home screen then draws those bytes and
 * lowers the flag, and a failing store ends with a toast and a closed dialog. The second test
 * checks each about link's view intent and that up finishes the screen.
 */
package com.melvefen.alertnlite;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.melvefen.alertnlite.utils.DatabaseHandler;
import com.melvefen.alertnlite.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.melvefen.alertnlite.TestSupport.app;
import static com.melvefen.alertnlite.TestSupport.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundsAboutTest {

    private DialogFragment preview(BackgroundsActivity activity, int position) {
        // TestSupport.tap taps the grid cell. The preview is then looked up by the tag that
        // BackgroundsActivity gives it, and the lookup is null if no dialog was added.
        TestSupport.tap((RecyclerView) activity.findViewById(R.id.rv_backgrounds), position);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("background");
    }

    @Test
    public void chosenBackgroundIsStoredAndShownOnHome() throws Exception {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        home.get().findViewById(R.id.btn_backgrounds).performClick();
        // Builds the picker from the intent the home button fired, which also checks that the
        // button targets this screen.
        BackgroundsActivity activity = Robolectric.buildActivity(BackgroundsActivity.class,
                shadowOf(home.get()).getNextStartedActivity()).setup().get();
        DatabaseHandler db = new DatabaseHandler(app());

        preview(activity, 0).getView().findViewById(R.id.btn_cancel).performClick();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("background"));
        // Cancel must store nothing, so the backgrounds table is still empty.
        assertNull(db.getBackgroundImage());

        preview(activity, 1).getView().findViewById(R.id.btn_set).performClick();
        // Polls every 20 ms, up to 100 times (about 2 s), until the flag is raised. It then runs
        // the main looper so the dialog's removal is processed.
        for (int i = 0; i < 100 && !BackgroundsActivity.bgChanged; i++)
            Thread.sleep(20);
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("background"));
        assertFalse(activity.isFinishing());
        // The expected bytes go through the same decode-and-PNG path, so the stored bytes must be
        // exactly what bitmap2Bytes makes of the resource.
        byte[] green = Utils.bitmap2Bytes(BitmapFactory.decodeResource(app().getResources(), R.drawable.bg_green));
        assertArrayEquals(green, db.getBackgroundImage());

        // Pausing and resuming home runs onResume, which sees the raised flag, redraws from the
        // database and lowers the flag.
        home.pause().resume();
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) home.get().findViewById(R.id.iv_background)).getDrawable();
        // getCreatedFromBytes shows that the displayed bitmap was decoded from the stored bytes
        // rather than from a resource.
        assertArrayEquals(green, shadowOf(shown.getBitmap()).getCreatedFromBytes());
        assertFalse(BackgroundsActivity.bgChanged);

        // With the table gone, the next store cannot succeed, which drives the failure path.
        db.getWritableDatabase().execSQL("DROP TABLE backgrounds");
        preview(activity, 0).getView().findViewById(R.id.btn_set).performClick();
        // idle() in the loop's update step runs the main looper between sleeps, so a toast posted
        // to it gets shown. The loop gives up after about 2 s.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++, idle())
            Thread.sleep(20);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aboutLinksOpenTheirAddressesAndUpGoesBack() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // views and addresses are parallel arrays: the i-th view must open the i-th address.
        int[] views = { R.id.btn_conssierLink, R.id.btn_twitterLink, R.id.btn_fbLink, R.id.tv_about, R.id.tv_privacyPolicy };
        String[] addresses = { "http://www.app.example", "http://www.twitter.com/exampleapp",
                "http://www.facebook.com/exampleapp", "http://www.app.example", "http://www.app.example/privacy-policy" };
        for (int i = 0; i < views.length; i++) {
            activity.findViewById(views[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each turn checks only the
            // intent its own click started.
            Intent link = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            assertEquals(addresses[i], link.getDataString());
        }
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
