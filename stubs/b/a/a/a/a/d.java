// Working replacement for the floating-view library's manager listener (known to the app as b.a.a.a.a.d),
// written from PopupLayout's calls.
package b.a.a.a.a;

public interface d {
    /** An object without its own callback was dropped on the trash (and removed). */
    void a();

    /** The objects changed: one was added (true) or removed (false); objects shown; objects added so far. */
    void a(boolean b, int objectCount, int addedObjectCount);
}
