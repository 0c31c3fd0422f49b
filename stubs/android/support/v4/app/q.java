// Working replacement for the support library's fragment pager adapter (obfuscated name `q`),
// written from the app's use: `a(int)` gives a page's fragment, `b()` the page count, `b(int)`
// the page title. ViewPager asks it to fill each page.
package android.support.v4.app;

import android.view.ViewGroup;

public abstract class q {
    private final l fragmentManager;

    public q(l fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public abstract g a(int position);

    public abstract int b();

    public CharSequence b(int position) {
        return null;
    }

    /** Puts the view of the fragment at this position into the page container. */
    public void instantiateItem(ViewGroup container, int position) {
        fragmentManager.add(a(position), container);
    }
}
