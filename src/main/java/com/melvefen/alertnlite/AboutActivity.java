/*
 * Shows an about screen whose toolbar has an up arrow, and whose three image buttons and two text
 * views each open a web address in whichever app handles a view intent. onCreate inflates the
 * layout and calls initVars before setListeners, because the listeners are attached to the fields
 * that initVars fills and would throw on null references otherwise. The activity itself is the
 * single click listener, and onClick maps the clicked view's id to one URI.
 */
package com.melvefen.alertnlite;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

public class AboutActivity extends AppCompatActivity implements View.OnClickListener{

    private ImageButton btn_conssierLink;
    private ImageButton btn_twitterLink;
    private ImageButton btn_fbLink;
    private TextView tv_about;
    private TextView tv_privacyPolicy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar can be absent, for example under a theme without one, so the up arrow is
        // only enabled when a bar exists.
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        initVars();
        setListeners();
    }

    private void initVars() {

        btn_conssierLink = (ImageButton) findViewById(R.id.btn_conssierLink);
        btn_fbLink = (ImageButton) findViewById(R.id.btn_fbLink);
        btn_twitterLink = (ImageButton) findViewById(R.id.btn_twitterLink);

        tv_about = (TextView) findViewById(R.id.tv_about);
        tv_privacyPolicy = (TextView) findViewById(R.id.tv_privacyPolicy);
    }

    private void setListeners() {

        btn_conssierLink.setOnClickListener(this);
        btn_twitterLink.setOnClickListener(this);
        btn_fbLink.setOnClickListener(this);

        tv_about.setOnClickListener(this);
        tv_privacyPolicy.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean val = false;
        // The toolbar's up arrow arrives as android.R.id.home and is handled like the back key;
        // every other item goes to the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            val = true;
        } else {
            val = super.onOptionsItemSelected(item);
        }
        return val;
    }

    @Override
    public void onClick(View view) {

        // Each of the five listened views picks its own address by id; btn_conssierLink and
        // tv_about open the same one.
        Intent browserIntent = null;
        switch (view.getId()){

            case R.id.btn_conssierLink:
                browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app.example"));
                break;
            case R.id.btn_twitterLink:
                browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.twitter.com/exampleapp"));
                break;
            case R.id.btn_fbLink:
                browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/exampleapp"));
                break;
            case R.id.tv_about:
                browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app.example"));
                break;
            case R.id.tv_privacyPolicy:
                browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app.example/privacy-policy"));
                break;
        }
        // The system resolves the view intent to an app that can open the URI, usually a browser.
        startActivity(browserIntent);


    }
}
