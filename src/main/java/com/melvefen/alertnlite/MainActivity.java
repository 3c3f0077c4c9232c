/*
 * Wires the home screen's controls to the settings and services. The switch writes the
 * shake-to-call preference and starts or stops ShakeService, and the three buttons launch other
 * activities. The background comes from the newest row that DatabaseHandler stores. onCreate draws
 * the background once; onResume re-syncs the switch with the stored preference and redraws the
 * background only after BackgroundsActivity has raised its static flag.
 */
package com.melvefen.alertnlite;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.melvefen.alertnlite.utils.DatabaseHandler;
import com.melvefen.alertnlite.utils.Prefs;
import com.melvefen.alertnlite.utils.ShakeService;
import com.melvefen.alertnlite.utils.Utils;

/**
 * The home screen: the chosen background, the shake-to-call switch and the way to the other
 * screens.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView iv_background;
    private SwitchCompat switch_shake;
    private DatabaseHandler db;
    private Prefs prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Both helpers open the same database name and preferences file that the other screens
        // use, so they see the same data.
        db = new DatabaseHandler(this);
        prefs = new Prefs(this);

        iv_background = (ImageView) findViewById(R.id.iv_background);
        showBackground();

        switch_shake = (SwitchCompat) findViewById(R.id.switch_shake);
        switch_shake.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // The preference is written before the service starts, because ShakeService reads
                // it on every shake and calls only while it is true.
                prefs.setShakeToCall(checked);
                Intent intent = new Intent(MainActivity.this, ShakeService.class);
                if (checked)
                    startService(intent);
                else
                    stopService(intent);
            }
        });

        findViewById(R.id.btn_contacts).setOnClickListener(this);
        findViewById(R.id.btn_backgrounds).setOnClickListener(this);
        findViewById(R.id.btn_about).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Deleting the shake contact turns shake-to-call off elsewhere; the switch follows it.
        switch_shake.setChecked(prefs.getShakeToCall());
        // The flag is lowered only after redrawing. While the flag is down, the screen keeps the
        // bitmap it already shows.
        if (BackgroundsActivity.bgChanged) {
            showBackground();
            BackgroundsActivity.bgChanged = false;
        }
    }

    private void showBackground() {
        byte[] image = db.getBackgroundImage();
        // When no background is stored, the layout's own image stays. Null options decode the
        // bytes at full size.
        if (image != null)
            iv_background.setImageBitmap(Utils.createBitmapFromBytes(image, null));
    }

    @Override
    public void onClick(View view) {
        Class<?> screen = null;
        switch (view.getId()) {
            case R.id.btn_contacts:
                screen = ContactsActivity.class;
                break;
            case R.id.btn_backgrounds:
                screen = BackgroundsActivity.class;
                break;
            case R.id.btn_about:
                screen = AboutActivity.class;
                break;
        }
        // Each of the three buttons registered in onCreate maps to one screen in the switch above.
        startActivity(new Intent(this, screen));
    }
}
