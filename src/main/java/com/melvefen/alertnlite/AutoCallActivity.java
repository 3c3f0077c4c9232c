/*
 * Shows a screen that wakes and unlocks the display, vibrates and counts down six seconds, then
 * phones the contact stored as the shake contact. onCreate sets the window flags, finds the views
 * and loads the contact by the id held in Prefs. It then starts the vibration and timer together.
 * The cancel button, the timer's finish and onDestroy each stop the vibration. Back presses are
 * ignored and outside touches do not finish the screen, so only cancel or the end of the countdown
 * closes it.
 */
package com.melvefen.alertnlite;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.melvefen.alertnlite.data_model.Contact;
import com.melvefen.alertnlite.utils.DatabaseHandler;
import com.melvefen.alertnlite.utils.Prefs;
import com.melvefen.alertnlite.utils.Utils;

public class AutoCallActivity extends AppCompatActivity {

    private Vibrator vibrator;
    private TextView tv_contact;
    private TextView tv_count;
    private Button btn_cancel;

    private Contact contact;
    private Prefs prefs;

    private CountDownTimer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the screen appear over the lock screen, switch the display on and keep it lit while
        // counting.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        setContentView(R.layout.activity_auto_call);

        initVars();

        // create prefs instance
        prefs = new Prefs(this);
        DatabaseHandler db = new DatabaseHandler(this);
        // Needs a shake contact saved in Prefs that the database still holds, since the next line
        // reads its name and phone.
        contact = db.getShakeContact(prefs.getShakeContact());

        tv_contact.setText(contact.name+"\n"+contact.phone);

        startCountDown();

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // interrupt the timer
                vibrator.cancel();
                timer.cancel();
                finish();
            }
        });

        // Touches outside the window do not close the activity, which matters when it is shown
        // with a dialog-like theme.
        setFinishOnTouchOutside(false);


    }

    private void initVars() {

        tv_contact = (TextView) findViewById(R.id.tv_contact);
        tv_count = (TextView) findViewById(R.id.tv_count);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);
    }

    private void startCountDown(){

        startVibration();
        // Runs 6000 ms with 1000 ms ticks, and the first tick arrives right after start.
        timer = new CountDownTimer(6000, 1000){

            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division drops the fraction, so about 5990 ms left shows 5 and 4970 ms
                // shows 4; the empty-string concatenation turns the long into text.
                tv_count.setText(""+(millisUntilFinished/1000));
            }

            @Override
            public void onFinish() {

                // Vibration is stopped before the call is placed, then finish closes the screen.
                vibrator.cancel();
                Utils.callPhone(AutoCallActivity.this, contact.phone);
                finish();
            }
        }.start();
    }

    private void startVibration(){
        // The pattern is 500 ms off, then 500 ms on. Repeat index 0 loops it until
        // vibrator.cancel() is called.
        long[] pattern = {500,500};
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(pattern, 0);
    }

    /**
     * A recreated screen starts its own countdown, so this one's timer and vibration end here and
     * the contact is called once.
     */
    @Override
    protected void onDestroy() {
        timer.cancel();
        vibrator.cancel();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // back is disabled while the countdown runs
    }
}
