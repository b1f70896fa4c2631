/*
 * Looks up the file path behind a content URI as a LoaderManager callback. onCreateLoader queries
 * the URI for the MediaStore DATA column alone. onLoadFinished then passes the first row's value
 * to the PathCallback, or null when there is no cursor or no row.
 */
package app.money.imaging;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

public final class DataPathLoader implements LoaderManager.LoaderCallbacks<Cursor>
{
    public final Context context;
    public final Uri uri;
    public final BitmapLoader.PathCallback callback;

    public DataPathLoader(Context context, Uri uri, BitmapLoader.PathCallback callback)
    {
        this.context = context;
        this.uri = uri;
        this.callback = callback;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args)
    {
        String[] projection = { MediaStore.Images.Media.DATA };

        return new CursorLoader(this.context, this.uri, projection, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    {
        if (cursor == null || !cursor.moveToFirst())
        {
            this.callback.onPathReceived(null);
            return;
        }
        // Throws IllegalArgumentException if the result lacks the DATA column; only the first row
        // is read.
        int idx = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        this.callback.onPathReceived(cursor.getString(idx));

    }

    /**
     * No cursor is kept, so a reset has nothing to release.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) { }
}
