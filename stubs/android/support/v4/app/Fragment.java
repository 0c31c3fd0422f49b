// Stand-in for the support library's Fragment, written from the app's use: the app's fragments
// extend it and the pager adapter hands them out as `g`, which holds the behaviour.
package android.support.v4.app;

public class Fragment extends g {
}
