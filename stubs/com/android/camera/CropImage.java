/*
 * Stand-in for the crop-image library, which no registry here serves: only what this project
 * calls. CropImage crops for real, without a screen of its own.
 */
package com.android.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Cuts the largest centred region of the requested aspect from the source image, scales it to the
 * requested size and writes it as JPEG to the output Uri.
 */
public class CropImage extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        int aspectX = intent.getIntExtra(CropImageIntentBuilder.EXTRA_ASPECT_X, 1);
        int aspectY = intent.getIntExtra(CropImageIntentBuilder.EXTRA_ASPECT_Y, 1);
        int outputX = intent.getIntExtra(CropImageIntentBuilder.EXTRA_OUTPUT_X, 0);
        int outputY = intent.getIntExtra(CropImageIntentBuilder.EXTRA_OUTPUT_Y, 0);
        Uri saveUri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

        int result = RESULT_CANCELED;
        try {
            Bitmap source = read(intent.getData());
            if (source != null) {
                int width = source.getWidth(), height = source.getHeight();
                int cropWidth = width, cropHeight = height;
                if ((long) width * aspectY > (long) height * aspectX)
                    cropWidth = height * aspectX / aspectY;
                else
                    cropHeight = width * aspectY / aspectX;
                Bitmap cropped = Bitmap.createBitmap(source, (width - cropWidth) / 2, (height - cropHeight) / 2,
                        cropWidth, cropHeight);
                Bitmap scaled = Bitmap.createScaledBitmap(cropped, outputX, outputY, true);
                OutputStream out = getContentResolver().openOutputStream(saveUri);
                scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
                result = RESULT_OK;
            }
        } catch (IOException e) {
            // An unreadable source leaves the crop cancelled.
        }
        setResult(result);
        finish();
    }

    private Bitmap read(Uri uri) throws IOException {
        InputStream in = getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }
}
