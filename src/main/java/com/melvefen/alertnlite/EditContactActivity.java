/*
 * Fills a form for adding a new contact or editing an existing one, chosen by the "Mode" extra,
 * with the contact to show passed in the "Contact" extra. A new avatar comes from a picker or the
 * camera via ImageOptionDialog. Each source's result goes through cropImage, which starts a square
 * crop into a new file, and the crop result is decoded into the bytes that saveContact stores. The
 * camera and crop file locations are kept in the instance state, because the screen may be
 * recreated while those external screens are open. Saving checks that the first name and the phone
 * are not empty. An added contact then opens the detail screen, and an edited one is returned to
 * the caller.
 */
package com.melvefen.alertnlite;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.camera.CropImageIntentBuilder;
import com.melvefen.alertnlite.data_model.Contact;
import com.melvefen.alertnlite.utils.DatabaseHandler;
import com.melvefen.alertnlite.utils.UIUtils;
import com.melvefen.alertnlite.utils.Utils;

import java.io.File;
import java.util.UUID;

public class EditContactActivity extends AppCompatActivity implements ImageOptionDialog.ImageOptionDialogListener{

    /**
     * Request codes are told apart in onActivityResult; the three photo sources all lead to
     * REQUEST_CROP_PHOTO.
     */
    private static final int REQUEST_TAKE_PHOTO = 101;
    private static final int REQUEST_PICK_PHOTO = 102;
    private static final int REQUEST_CROP_PHOTO = 103;
    private static final int REQUEST_PICK_PHOTO_KITKAT = 104;

    public static final int MODE_ADD = 0;
    public static final int MODE_EDIT = 1;

    private DatabaseHandler db;
    private int mode;
    private EditText et_firstname, et_surname, et_phone, et_email;
    private FloatingActionButton fab_avatar;
    private ImageView avatar;
    private Contact contact;
    /**
     * Stays null until a crop succeeds; in edit mode a null keeps the contact's existing image.
     */
    byte[] avatarByteArray = null;
    /**
     * Set just before the camera starts and read when its result arrives, since the camera result
     * carries no location of its own.
     */
    private Uri photoPath;
    /**
     * Set just before the crop starts; the crop result carries no path, so it is read from here.
     */
    private File croppedFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_contact);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A missing extra is treated as add mode.
        mode = getIntent().getIntExtra("Mode", MODE_ADD);

        db = new DatabaseHandler(this);
        initVars();

        // The camera and crop screens may outlive this one; their results need these paths.
        if (savedInstanceState != null) {
            photoPath = savedInstanceState.getParcelable("photoPath");
            croppedFile = (File) savedInstanceState.getSerializable("croppedFile");
        }

        contact = (Contact) getIntent().getSerializableExtra("Contact");
        updateViews(contact);

        fab_avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogFragment dialog =  new ImageOptionDialog();
                dialog.show(getSupportFragmentManager(), "ImageOptionDialog");
            }
        });

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("photoPath", photoPath);
        outState.putSerializable("croppedFile", croppedFile);
    }

    private void initVars() {
        et_firstname = (EditText) findViewById(R.id.et_firstname);
        et_surname = (EditText) findViewById(R.id.et_surname);
        et_phone = (EditText) findViewById(R.id.et_phone);
        et_email = (EditText) findViewById(R.id.et_email);
        fab_avatar = (FloatingActionButton) findViewById(R.id.fab_avatar);
        avatar = (ImageView) findViewById(R.id.avatar);
    }

    private void updateViews(Contact contact) {
        // Splits at the first space: the first word becomes the first name and the rest the
        // surname. For example, "Mary Ann Smith" shows "Mary" and "Ann Smith".
        String[] name = contact.name.split(" ", 2);
        et_firstname.setText(name[0]);
        // A one-word name fills only the first name field and leaves the surname as it was.
        if (name.length > 1)
            et_surname.setText(name[1]);
        et_email.setText(contact.email);
        et_phone.setText(contact.phone);
        if (contact.userImage != null)
            avatar.setImageBitmap(Utils.createBitmapFromBytes(contact.userImage, null));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQUEST_TAKE_PHOTO:
                if(resultCode == RESULT_OK){
                    // Asks the media scanner to index the new photo file so it appears in gallery
                    // apps, then passes it to the crop.
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    mediaScanIntent.setData(photoPath);
                    sendBroadcast(mediaScanIntent);
                    cropImage(photoPath);
                }
                break;
            case REQUEST_PICK_PHOTO:
                if (resultCode == RESULT_OK)
                    cropImage(data.getData());
                break;
            case REQUEST_PICK_PHOTO_KITKAT:
                if (resultCode == RESULT_OK) {
                    cropImage(data.getData());
                }
                break;
            case REQUEST_CROP_PHOTO:
                if (resultCode == RESULT_OK) {
                    // croppedFile was set in cropImage before the crop was launched, and kept over
                    // a recreation. This result only signals that it has been written.
                    updateAvatar(croppedFile.getAbsolutePath());
                }
                break;
        }
    }

    private void cropImage(Uri imageUri) {
        // A fresh file name in app-private storage for each crop, so an earlier crop is not
        // overwritten.
        croppedFile = new File(getFilesDir(), Utils.randomString(4) + ".jpg");
        Uri croppedImage = Uri.fromFile(croppedFile);

        // Asks for a 1:1 crop scaled to 480 by 480 pixels, written to croppedImage.
        CropImageIntentBuilder cropImage = new CropImageIntentBuilder(1, 1, 480, 480, croppedImage);
        cropImage.setOutlineColor(0xFF03A9F4);
        cropImage.setSourceImage(imageUri);

        startActivityForResult(cropImage.getIntent(this), REQUEST_CROP_PHOTO);
    }

    private void updateAvatar(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        avatar.setImageBitmap(bitmap);
        // These bytes are what saveContact stores, so the avatar becomes part of the contact only
        // on save.
        avatarByteArray = Utils.bitmap2Bytes(bitmap);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_add_contact, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;
        int id = item.getItemId();

        if (id == android.R.id.home)
            onBackPressed();
        else if (id == R.id.action_save)
            saveContact();
        else
            result = super.onOptionsItemSelected(item);
        return result;
    }

    @Override
    public void onBackPressed() {
        // Edit mode returns an explicit RESULT_CANCELED so the caller keeps its unchanged contact;
        // add mode falls back to the normal back behaviour.
        if (mode == MODE_EDIT) {
            Intent returnIntent = new Intent();
            setResult(Activity.RESULT_CANCELED, returnIntent);
            finish();
        }
        else
            super.onBackPressed();
    }

    private void saveContact() {

        String firstName = et_firstname.getText().toString();
        String surName = et_surname.getText().toString();
        String email = et_email.getText().toString();
        String phone = et_phone.getText().toString();

        // A blank surname leaves a trailing space, for example "Mary ". updateViews splits that
        // into "Mary" and "", so the fields come back the same.
        String name = firstName + " " + surName;

        if (TextUtils.isEmpty(firstName)) {
            UIUtils.closeSoftKeyboard(this, getCurrentFocus());
            Snackbar.make(fab_avatar, "Name can not be empty", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }
        else if (TextUtils.isEmpty(phone)) {
            UIUtils.closeSoftKeyboard(this, getCurrentFocus());
            Snackbar.make(fab_avatar, "Phone number can not be empty", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }
        else if (mode == MODE_ADD) {
            // Id 0 is the value this code uses for a contact not yet stored; the same object is
            // passed to the detail screen after addContact.
            Contact c = new Contact(0L, name, phone, email, avatarByteArray);
            db.addContact(c);
            Toast.makeText(this, "Contact added", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(this, ContactDetailActivity.class);
            intent.putExtra("Contact", c);
            startActivity(intent);
            finish();
        }
        else if (mode == MODE_EDIT) {
            // Changes the contact passed in, which is then returned to the caller in the result
            // intent.
            contact.name = name;
            contact.email = email;
            contact.phone = phone;
            if (avatarByteArray != null)
                contact.userImage = avatarByteArray;

            int r = db.updateContact(contact);
            // A count of zero from updateContact shows no message and leaves the screen open.
            if (r > 0) {
                Toast.makeText(this, "Contact updated", Toast.LENGTH_SHORT).show();
                Intent returnIntent = new Intent();
                returnIntent.putExtra("Contact", contact);
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        }
    }

    @Override
    public void onOptionSelected(int index) {
        // Option 0 picks an existing image and option 1 takes a new photo; any other index does
        // nothing.
        if (index == 0) {
            // From API 19 the document picker is used and answers to its own request code; both
            // picker results are then handled the same way.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_PICK_PHOTO_KITKAT);
            }
            else {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_PICK_PHOTO);
            }
        }
        else if (index == 1) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera writes to a folder named after the app under the public Pictures
            // directory, created if missing.
            File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getResources().getString(R.string.app_name));
            if(!mediaStorageDir.exists())
                mediaStorageDir.mkdir();

            // A random UUID name means each capture gets its own file.
            File file =new File(mediaStorageDir, UUID.randomUUID().toString() + ".jpg");
            photoPath = Uri.fromFile(file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoPath);
            startActivityForResult(intent, REQUEST_TAKE_PHOTO);
        }
    }

}
