package util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

/**
 * Turns a Base64 image (such as the stored logo) back into a Bitmap.
 */
public class ImageDecoder {
    /**
     * Returns null when the text is not Base64 or not an image.
     */
    public static Bitmap decodeBitmap(String base64) {
        try {
            // A malformed string makes decode throw. A byte array that is not an image makes
            // decodeByteArray return null.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
