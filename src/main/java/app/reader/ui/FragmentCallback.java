/*
 * Callback through which a ready Fragment is handed to its implementer.
 */
package app.reader.ui;

import androidx.fragment.app.Fragment;

public interface FragmentCallback
{
    public abstract void onFragmentReady(Fragment fragment);
}
