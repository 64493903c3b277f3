package it.gp.radiosound.androidauto.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapLoader {


    /**
     * Downloads the image twice from the same URL: once to read its dimensions, once to decode it
     * scaled down.
     */
    public static final Bitmap loadBitmap(String src, int width, int height) throws IOException {
        URL url = new URL(src);
        //Open the connection
         HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoInput(true);
        connection.connect();

        // First pass only reads the image bounds to compute the sample size
        InputStream input = connection.getInputStream();
        final int sampleSize;
        try {
            sampleSize = BitmapLoader.calculateSampleSize(width, height, input);
        } finally {
            input.close();
            connection.disconnect();
        }

        // The first stream has been consumed, so a second connection is opened for decoding
        connection = (HttpURLConnection) url.openConnection();
        connection.setDoInput(true);
        connection.connect();
        input = connection.getInputStream();

        Bitmap bitmap;
        try {
            bitmap = BitmapLoader.decodeSampledBitmap(sampleSize, input);
        } finally {
            input.close();
            connection.disconnect();
        }

        return bitmap;
    }

    public static final int calculateSampleSize(int reqWidth, int reqHeight, InputStream stream) {
        // Raw height and width of image
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        // With inJustDecodeBounds only outWidth and outHeight are filled and no pixel memory is
        // allocated, but the stream is consumed.
        BitmapFactory.decodeStream(stream, null, options);

        final int height = options.outHeight;
        final int width =  options.outWidth;
        // Integer division per axis, and the smaller ratio wins so neither side falls below the
        // request. For example, 1000x600 with 200x200 requested gives min(5, 3) = 3. Both
        // requested sizes must be nonzero.
        int inSampleSize = Math.min(width / reqWidth, height / reqHeight);

        return inSampleSize;
    }

    public static final Bitmap decodeSampledBitmap(int sampleSize, InputStream stream) {

        // Decode the full image using the given sample size
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        // Returns null when the stream cannot be decoded.
        return BitmapFactory.decodeStream(stream, null, options);
    }
}
