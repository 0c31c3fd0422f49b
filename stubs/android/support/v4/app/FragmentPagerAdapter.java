// Working replacement for the support library's FragmentPagerAdapter, written from the app's use:
// getItem gives a page's fragment, getCount the page count, getPageTitle the page title. ViewPager
// asks it to fill each page.
package android.support.v4.app;

import android.view.ViewGroup;

public abstract class FragmentPagerAdapter {
    private final FragmentManager fragmentManager;

    public FragmentPagerAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public abstract Fragment getItem(int position);

    public abstract int getCount();

    public CharSequence getPageTitle(int position) {
        return null;
    }

    /** Puts the view of the fragment at this position into the page container. */
    public void instantiateItem(ViewGroup container, int position) {
        // getItem runs every time; the library reuses existing fragments.
        fragmentManager.add(getItem(position), container);
    }
}
