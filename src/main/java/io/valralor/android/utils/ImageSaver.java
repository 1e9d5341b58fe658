/*
 * Decodes saved page images from disk at reduced size. decodeSampledBitmapFromFile reads only the
 * bounds first, picks a power-of-two sample size from them and then decodes. getSmallImageFromId
 * decodes a page at a fixed 1/8 scale from the Pictures/.issuestore/<issueId>/<id>.jpg layout that
 * ImageDownloader writes.
 */
package io.valralor.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;

public class ImageSaver {
    private static final String TAG = "ImageSaver";
    private Context context;
    private static ImageSaver instance;


    private ImageSaver(Context context) {
        this.context = context;
    }

    /**
     * Keeps the application context, so holding the singleton does not keep an activity alive;
     * calls after the first ignore their argument.
     */
    public static synchronized ImageSaver getInstance(Context context) {
        if (instance == null) {
            instance = new ImageSaver(context.getApplicationContext());
        }
        return instance;
    }

    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Doubles the sample size while both half-dimensions divided by it still reach the requested
     * size, and returns 1 when the image already fits. Example: 4000x3000 to 500x500 gives halves
     * 2000x1500; 1500/1 and 1500/2 pass, 1500/4 = 375 fails, so 4 is returned and the bitmap
     * decodes at 1000x750.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static Bitmap getSmallImageFromId(String id, String issueId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 8 keeps one pixel in eight per side, 1/64 of the pixels. decodeFile
        // returns null when the file is missing or cannot be decoded.
        options.inSampleSize = 8;
        return BitmapFactory.decodeFile(getPathFromId(id, issueId), options);
    }

    private static String getPathFromId(String id, String issueId) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + ".issuestore" + File.separator + issueId + File.separator + id + ".jpg").getAbsolutePath();
    }
}
