/*
 * Loads images as downscaled Bitmaps from content URIs or file paths, saves them as JPEG and
 * handles small file chores around them. Each load first runs readBounds on one stream to learn
 * the image size. It passes that size to sampleSizeOptions for a power-of-two sample size, then
 * opens a second stream for the real decode, because readBounds closes the stream it reads.
 * loadBitmapFromPath adds a retry at double the sample size, then falls back to loadBitmap through
 * the content resolver. Failures are logged and turn into null or no action rather than
 * exceptions.
 */
package app.money.imaging;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class BitmapLoader
{
    // Given some bounds, this determines how much to downscale the bitmap
    public static BitmapFactory.Options sampleSizeOptions(int imageWidth, int imageHeight)
    {
        // This is the target for the longest side; an image with both sides at or under it is
        // decoded at full size.
        final int REQUIRED_SIZE = 1280;

        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inPurgeable = true;
        int scale = 1;
        if (imageWidth > REQUIRED_SIZE || imageHeight > REQUIRED_SIZE)
        {
            // Picks the power of two nearest, on a log scale, to the longest side divided by 1280.
            // For 4000x3000: 1280/4000 = 0.32, log(0.32)/log(0.5) ≈ 1.64, which rounds to 2,
            // giving a scale of 4 and a 1000x750 result. For a side of 2000, 0.64 rounds to 1,
            // giving a scale of 2, so the decoded side can end up below 1280.
            scale = (int) Math.pow(2, (int) Math.round(Math.log(REQUIRED_SIZE / (double) Math.max(imageHeight, imageWidth)) / Math.log(0.5)));
        }
        o.inSampleSize = scale;
        return o;
    }

    public static Bitmap loadBitmap(ContentResolver cr, Uri inputUri)
    {
        Uri selectedImage = normalizeUri(inputUri);
        Logger.log("c", "attempting to load bitmap from " + selectedImage, Logger.LogLevel.DEBUG);

        Bitmap bitmap = null;
        InputStream input = null;
        try
        {
            // readBounds consumes and closes this first stream, so a second one is opened below
            // for the pixel decode.
            BitmapFactory.Options options = readBounds(cr.openInputStream(selectedImage));
            BitmapFactory.Options o2 = sampleSizeOptions(options.outWidth, options.outHeight);

            input = cr.openInputStream(selectedImage);
            bitmap = BitmapFactory.decodeStream(input, null, o2);
        }
        catch(Exception e)
        {
            // Any failure, such as an unresolvable URI, leaves bitmap null, and that null is what
            // the caller receives.
            Logger.logException("c", e);
        }
        finally
        {
            if (input != null)
            {
                try
                {
                    input.close();
                }
                catch (IOException e)
                {
                    Logger.logException("c", e);
                }
            }
        }

        return bitmap;
    }

    public static Uri normalizeUri(Uri inputUri)
    {
        String selectedImage = inputUri.toString();
        if(selectedImage.startsWith("content://com.android.gallery3d.provider"))
        {
            // use the com.google provider, not the com.android provider.
            selectedImage = selectedImage.replace("com.android.gallery3d", "com.google.android.gallery3d");
        }
        return Uri.parse(selectedImage);
    }

    public static Bitmap loadBitmapFromPath(ContentResolver cr, String inputPath)
    {
        final String parentId = "c";
        Bitmap bitmap = null;
        String filePath = inputPath;
        // This is the same rewrite as normalizeUri, so a content URI passed in as a path reaches
        // the resolver fallback already rewritten.
        if(filePath.startsWith("content://com.android.gallery3d.provider"))
        {
            // use the com.google provider, not the com.android provider.
            filePath = filePath.replace("com.android.gallery3d", "com.google.android.gallery3d");
        }
        Logger.log(parentId, "attempting to load bitmap from " + filePath, Logger.LogLevel.DEBUG);

        InputStream input = null;
        File file = new File(filePath);
        BitmapFactory.Options options = null;
        try
        {
            // If the file is missing, this throws before input is set, so the retry block in
            // finally is skipped and null is returned.
            options = readBounds(new FileInputStream(file));

            options = sampleSizeOptions(options.outWidth, options.outHeight);

            input = new FileInputStream(file);
            bitmap = BitmapFactory.decodeStream(input, null, options);
        }
        catch(Exception e)
        {
            Logger.logException(parentId, e);
        }
        finally
        {
            if (input != null)
            {
                try
                {
                    input.close();
                }
                catch (IOException e)
                {
                    Logger.logException(parentId, e);
                }

                // The retry runs only when the second stream was opened and decoding still gave
                // null. Doubling the sample size, for example from 4 to 8, halves each side and
                // needs about a quarter of the memory.
                if(bitmap == null)
                {
                    // didn't manage to decode the stream, then try and reduce the size and try again
                    options.inSampleSize *= 2;

                    try
                    {
                        // try it again with the reduced size option
                        input = new FileInputStream(file);
                        bitmap = BitmapFactory.decodeStream(input, null, options);
                    }
                    catch(Exception e2)
                    {
                        Logger.logException(parentId, e2);
                    }
                    finally
                    {
                        if(input != null)
                        {
                            try
                            {
                                input.close();
                            }
                            catch (IOException e2)
                            {
                                Logger.logException(parentId, e2);
                            }
                        }
                        // In the last attempt the path string is parsed as a URI and handed to
                        // loadBitmap, so a string that is really a URI can still be opened through
                        // the resolver.
                        if(bitmap == null)
                        {
                            // fall back to loading it through the content resolver
                            bitmap = loadBitmap(cr, Uri.parse(filePath));
                        }
                    }
                }
            }
        }

        return bitmap;
    }

    public static BitmapFactory.Options readBounds(InputStream input)
    {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Only the width and height are decoded, into outWidth and outHeight; no pixel memory is
        // allocated. If reading fails, those stay at or under 1280, so sampleSizeOptions keeps a
        // scale of 1.
        o.inJustDecodeBounds = true;

        try
        {
            BitmapFactory.decodeStream(input, null, o);
        }
        catch(Exception e)
        {
            Logger.logException("c", e);
        }
        finally
        {
            // The stream is closed here in every case, so callers must open a new one for the
            // actual decode.
            try
            {
                input.close();
            }
            catch (IOException e)
            {
                Logger.logException("c", e);
            }
        }

        return o;
    }

    public static void deleteFile(final String path)
    {
        try
        {
            if(path != null)
            {
                File file = new File(path);
                // A null path or a file that does not exist makes this a no-op.
                if(file.exists())
                {
                    file.delete();
                }
            }
        }
        catch (Exception e)
        {
            Logger.logException("c", e);
        }
    }

    public static void saveBitmap(Bitmap bitmap, String path)
    {
        Logger.log("c", "Attempting to save bitmap " + bitmap + " to path: " + path, Logger.LogLevel.DEBUG);
        try
        {
            if(BitmapLoader.fileExists(path))
            {
                BitmapLoader.deleteFile(path);
            }
            FileOutputStream out = new FileOutputStream(path);
            try
            {
                // Writes JPEG at quality 75. The stream is closed in finally even if compress
                // throws, and errors are only logged, so the caller gets no result to check.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
            }
            finally
            {
                out.close();
            }
        }
        catch (Exception e)
        {
            Logger.logException("c", e);
        }
    }

    public static File createTempImageFile(Context context)
    {
        File image = null;
        try
        {
            // The name is img plus the current time in milliseconds; createNewFile leaves an
            // existing file with that name in place.
            image = new File(context.getExternalCacheDir(), "img"+System.currentTimeMillis());
            image.createNewFile();
        }
        catch (Exception e)
        {
            Logger.logException("c", e);
            // Returns null on failure, so callers must check the result before using it.
            image = null;
        }
        return image;
    }

    public static boolean fileExists(String path)
    {
        if(path == null)
        {
            return false;
        }

        File file = new File(path);
        return file.exists();
    }

    public static String filesDirPath(Context context)
    {
        // The trailing slash lets callers append a file name directly.
        return context.getFilesDir().getAbsolutePath() + '/';
    }

    /**
     * Receives a file path, or null when none was found; DataPathLoader is the one that calls it.
     */
    public interface PathCallback
    {
        void onPathReceived(String path);
    }
}
