/*
 * Caches downloaded images in the app's private files, naming each file after its URL with every
 * "/" replaced by "_". getImages tries the cache and falls back to a download, but never stores
 * what it downloads, so callers must call writeBitmap to fill the cache. A cached file holds PNG
 * bytes written through an ObjectOutputStream, and loadBitMap reads them back through an
 * ObjectInputStream before decoding, so both sides must keep that framing.
 */
package be.valrania.mymove.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.IOUtils;

public class CacheLoader {

    public final static String THUMBNAIL_FILE_PATH = "thumbnail_";
    /**
     * Timeouts in milliseconds for the download connection.
     */
    private static final int CONNECTION_TIMEOUT = 4000;
    private static final int READ_TIMEOUT = 6000;

    public static Bitmap getImagesStore(final Context context, final String urlImage) {
        return loadBitMap(context, urlImage);
    }

    public static Bitmap getImages(final Context context, final String urlImage) {
        Bitmap bitmap = loadBitMap(context, urlImage);
        if (bitmap == null) {
            bitmap = getRemoteImage(urlImage);
        }
        return bitmap;
    }

    public static Boolean fileExist(final Context context, final String urlImage) {
        // Callers pass either a URL or a name already converted; repeating the replacement changes
        // nothing, because no "/" is left.
        final String idImage = urlImage.replace("/", "_");
        final File file = context.getFileStreamPath(idImage);

        // An empty file counts as missing, so a failed half-written entry is not decoded.
        if (file != null && file.exists() && file.length() > 0) {
            return true;
        }
        return false;
    }

    private static Bitmap getRemoteImage(final String url) {
        Bitmap bm = null;
        try {

            final URL imgURL = new URL(url);
            final URLConnection conn = imgURL.openConnection();

            conn.setReadTimeout(READ_TIMEOUT);
            conn.setConnectTimeout(CONNECTION_TIMEOUT);
            conn.connect();
            final InputStream is = conn.getInputStream();
            final BufferedInputStream bis = new BufferedInputStream(is);
            final BitmapFactory.Options options = new BitmapFactory.Options();

            // Gives the decoder a scratch buffer of 1024 * 1280 = 1,310,720 bytes.
            options.inTempStorage = new byte[1024 * 1280];
            // decodeStream returns null when the data is not an image, so the method then returns
            // null.
            bm = BitmapFactory.decodeStream(bis, null, options);

            bis.close();
            is.close();
        } catch (final IOException e) {
            e.printStackTrace();
        }
        return bm;
    }

    private static Bitmap loadBitMap(final Context context, final String urlImage) {
        ObjectInputStream is = null;
        FileInputStream fis = null;
        ByteArrayOutputStream byteStream;
        byte[] bitmapBytes;
        Bitmap bitmap = null;
        if (bitmap == null) {
            try {
                final String idImage = urlImage.replace("/", "_");
                if (fileExist(context, idImage)) {
                    fis = context.openFileInput(idImage);
                    is = new ObjectInputStream(fis);
                    byteStream = new ByteArrayOutputStream();
                    // Reading through the ObjectInputStream strips the stream header and the
                    // block-data framing that writeBitmap's ObjectOutputStream added, leaving the
                    // raw PNG bytes.
                    IOUtils.copy(is, byteStream);
                    bitmapBytes = byteStream.toByteArray();
                    // Returns null if the stored bytes are not a valid image.
                    bitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
                    is.close();
                }
            }
            catch (final Exception e) {
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(fis);
            }
        }
        return bitmap;
    }

    public static boolean writeBitmap(final Context context, final String urlImage, final Bitmap bitmap) {
        boolean written = false;
        if (bitmap != null) {
            FileOutputStream fos = null;
            try {
                final String idImage = urlImage.replace("/", "_");

                final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value of 100 has no effect on it.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
                final byte[] bitmapBytes = byteStream.toByteArray();

                fos = context.openFileOutput(idImage, Context.MODE_PRIVATE);
                final ObjectOutputStream os = new ObjectOutputStream(fos);

                // Written as block data, which the ObjectInputStream read in loadBitMap unwraps.
                os.write(bitmapBytes, 0, bitmapBytes.length);

                os.close();

                // True only if compressing, writing and closing all succeeded; a null bitmap
                // returns false without touching any file.
                written = true;
            } catch (final Exception e) {
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(fos);
            }
        }
        return written;
    }

}
