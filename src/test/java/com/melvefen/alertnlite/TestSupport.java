/*
 * Helpers for Robolectric tests: they give the test application, run work queued on the main
 * looper, fake taps and long presses on RecyclerView rows, search a view tree for text and store
 * contacts through DatabaseHandler. The touch helpers read the row from the layout manager, so the
 * list must be laid out first. They idle the looper after the release so that queued click work
 * has run before the test checks the screen.
 */
package com.melvefen.alertnlite;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvefen.alertnlite.data_model.Contact;
import com.melvefen.alertnlite.utils.DatabaseHandler;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

final class TestSupport {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void tap(RecyclerView list, int position) {
        touch(list, position, 0);
    }

    static void longPress(RecyclerView list, int position) {
        // Holds for the long-press timeout plus 100 ms, so the delayed long-press check fires
        // before the finger lifts.
        touch(list, position, ViewConfiguration.getLongPressTimeout() + 100);
    }

    private static void touch(RecyclerView list, int position, long hold) {
        View row = list.getLayoutManager().findViewByPosition(position);
        // Aims at the row's centre in the list's coordinates, e.g. a row with top 200 and height
        // 100 is hit at y 250.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (hold > 0)
            idleFor(hold);
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    // The first TextView under root whose text contains the given text, or null.
    static TextView findText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text))
            return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    static Contact saveContact(String name, String phone, String email) {
        Contact contact = new Contact(0, name, phone, email, null);
        new DatabaseHandler(app()).addContact(contact);
        return contact;
    }
}
