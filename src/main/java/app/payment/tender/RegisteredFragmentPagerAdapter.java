package app.payment.tender;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Keeps a position-to-fragment map alongside the base adapter. Entries are added when instantiateItem returns a
 * fragment and removed when destroyItem is called for that position.
 */
public abstract class RegisteredFragmentPagerAdapter extends FragmentPagerAdapter {
    public SparseArray<Fragment> fragments = new SparseArray<>();

    public RegisteredFragmentPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override  public void destroyItem(ViewGroup container, int position, Object object) {
        // Removed before delegating, so the map never holds a position after destroyItem has run for it.
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    public Fragment getFragment(int position) {
        // Returns null for positions not currently in the map.
        return fragments.get(position);
    }
}
