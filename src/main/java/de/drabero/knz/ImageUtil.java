/*
 * Encodes a Bitmap as JPEG and returns the bytes as Base64 text.
 */
package de.drabero.knz;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Turns a picture into Base64 text for the upload (profile_edit_picture).
 */
public class ImageUtil {

    public static String convert(Bitmap bitmap) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Quality 90 of 100.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);

        // Base64.DEFAULT also breaks the text into lines of 76 characters.
        return Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
    }
}
