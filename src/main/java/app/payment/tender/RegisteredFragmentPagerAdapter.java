package app.payment.tender;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import d.j.a.i_2;
import d.j.a.q;

/**
 * Keeps a position-to-fragment map alongside the base adapter. Entries are added when b returns a
 * fragment and removed when a is called for that position.
 */
public abstract class RegisteredFragmentPagerAdapter extends q {
    public SparseArray<Fragment> fragments = new SparseArray<>();

    public RegisteredFragmentPagerAdapter(i_2 fragmentManager) {
        super(fragmentManager);
    }

    @Override  public void a(ViewGroup container, int position, Object object) {
        // Removed before delegating, so the map never holds a position after a has run for it.
        fragments.remove(position);
        super.a(container, position, object);
    }

    @Override public Object b(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.b(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    public Fragment getFragment(int position) {
        // Returns null for positions not currently in the map.
        return fragments.get(position);
    }
}
