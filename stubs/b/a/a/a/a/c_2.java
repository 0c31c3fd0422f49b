// Working replacement for the floating-view library's floating object (known to the app as b.a.a.a.a.c_2),
// written from PopupLayout's calls: the overlay window's root, holding the content view. A press that
// moves past the touch slop drags the window (taps still reach the content); the manager shows the trash
// and handles the release. Its position is its WindowManager.LayoutParams x/y.
package b.a.a.a.a;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class c_2 extends FrameLayout {
    /** Called when the object was dropped on the trash (it is already removed). */
    public interface a_2 {
        void a(c_2 obj);
    }

    a_2 callback;
    e manager;
    e.a_2 option;
    private final int touchSlop;
    private float downX, downY;
    private int startX, startY;
    private boolean dragging;

    public c_2(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setCallback(a_2 callback) {
        this.callback = callback;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return drag(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        drag(ev);
        return true;
    }

    private boolean drag(MotionEvent ev) {
        if (manager == null) return false;
        WindowManager.LayoutParams p = (WindowManager.LayoutParams) getLayoutParams();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getRawX();
                downY = ev.getRawY();
                startX = p.x;
                startY = p.y;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                int dx = (int) (ev.getRawX() - downX), dy = (int) (ev.getRawY() - downY);
                if (!dragging && Math.abs(dx) <= touchSlop && Math.abs(dy) <= touchSlop) break;
                dragging = true;
                manager.moved(this, startX + dx, startY + dy, ev.getRawX(), ev.getRawY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean was = dragging;
                dragging = false;
                if (was) manager.released(this, ev.getActionMasked() == MotionEvent.ACTION_UP, ev.getRawX(), ev.getRawY());
                return was;
        }
        return dragging;
    }
}
