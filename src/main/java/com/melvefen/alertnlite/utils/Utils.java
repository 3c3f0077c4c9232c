/*
 * Static helpers that start phone, SMS and e-mail intents, build the map link for help messages,
 * and turn images into bytes and back. bitmap2Bytes and createBitmapFromBytes are the pair that
 * the database's image blobs pass through on the way in and out.
 */
package com.melvefen.alertnlite.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.util.Random;

public class Utils {

    private static final String RANDOM_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";

    public static void callPhone(Context context, String number) {
        // ACTION_CALL dials at once without showing the dialer, so it needs the CALL_PHONE
        // permission. The number is appended as it is, so 111 gives tel:111.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
        context.startActivity(intent);
    }

    /**
     * Opens the SMS app addressed to all the numbers with the message as its body.
     */
    public static void sendSMS(Context context, String[] numbers, String message) {
        // The numbers are joined with semicolons, so {111, 222} gives smsto:111;222.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + TextUtils.join(";", numbers)));
        intent.putExtra("sms_body", message);
        context.startActivity(intent);
    }

    /**
     * Only builds the intent; the caller starts it. The type message/rfc822 limits the choice to
     * apps that handle e-mail.
     */
    public static Intent sendEmail(String[] addresses, String message) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, addresses);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        return intent;
    }

    /**
     * A map link to the location, or a short text when there is no fix yet.
     */
    public static String getGoogleMapPath(Location location) {
        if (location == null)
            return "location unknown";
        // Latitude comes before longitude, so 51.5 and -0.12 give the query q=51.5,-0.12.
        return "http://maps.google.com/?q=" + location.getLatitude() + "," + location.getLongitude();
    }

    public static Bitmap createBitmapFromBytes(byte[] bytes, BitmapFactory.Options options) {
        // bytes must not be null. Data that is not an image decodes to null, and null options
        // decode at full size.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    public static byte[] bitmap2Bytes(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value is ignored and decoding gives back the same
        // pixels.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Decodes the resource at the largest power-of-two sample size that keeps it at least
     * reqWidth by reqHeight.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass only fills outWidth and outHeight, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        int inSampleSize = 1;
        // Doubles the sample size while one more halving still meets both bounds. For a 2000x1000
        // image and 400x300, it reaches 2 (giving 1000x500) and stops, because 1000/4 = 250 is
        // below 300.
        while (options.outHeight / (inSampleSize * 2) >= reqHeight
                && options.outWidth / (inSampleSize * 2) >= reqWidth) {
            inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    public static String randomString(int length) {
        Random random = new Random();
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++)
            builder.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
        return builder.toString();
    }
}
