/*
 * Turns a bitmap into Base64 text of its PNG bytes and back, so icons can be kept as strings.
 */
package com.sylazo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class BitmapCodec {

    public static Bitmap decodeBitmap(String data) {

        // Malformed input throws IllegalArgumentException.
        byte[] imageAsBytes = Base64.decode(data, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);

    }

    /**
     * A null bitmap becomes the empty string rather than null; PNG is lossless, so the quality
     * argument 100 has no effect.
     */
    public static String encodeBitmap(Bitmap b) {

        if (b != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] imageAsBytes = baos.toByteArray();
            return Base64.encodeToString(imageAsBytes, Base64.DEFAULT);

        } else return "";
    }


}
