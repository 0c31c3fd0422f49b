// Working replacement for the floating-view library's manager (known to the app as b.a.a.a.a.e), written
// from PopupLayout's calls: adds floating objects as overlay windows, keeps their list, moves a dragged one
// (kept on the screen), shows a trash target while one is dragged and removes an object released on it,
// reporting to the object's callback or else to the listener; removes one or all windows.
package b.a.a.a.a;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.ArrayList;

public class e {
    /** Options of a floating object. */
    public static class a_2 {
        /** Window alpha. */
        public float a = 1f;
        /** Start position: b pixels from the screen's left and top. */
        public int b;
        /** Window width and height in pixels; 0 wraps the content. */
        public int e, f;
        /** On release: 4 docks the object to the nearer side edge, any other value leaves it where dropped. */
        public int g;
        /** The object can be dropped on the trash. */
        public boolean h;
    }

    public static final int TRASH_SHOWN_WHILE_DRAGGING = 1;

    private final Context context;
    private final WindowManager windowManager;
    private final d listener;
    private final ArrayList<c_2> objects = new ArrayList<>();
    private int trashImage, trashActionImage, trashMode, addedCount;
    private ImageView trash;
    private Rect trashBounds;
    private boolean overTrash;

    public e(Context context, d listener) {
        this.context = context;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.listener = listener;
    }

    /** Trash image. */
    public void c(int drawable) { trashImage = drawable; }

    /** Trash image while a dragged object is over it. */
    public void d(int drawable) { trashActionImage = drawable; }

    /** Trash mode: TRASH_SHOWN_WHILE_DRAGGING, or 0 for no trash. */
    public void e(int mode) { trashMode = mode; }

    /** The objects shown, oldest first. */
    public ArrayList<c_2> b() { return new ArrayList<>(objects); }

    /** Shows view as a new floating object. */
    public c_2 a(View view, a_2 option) {
        return a(new c_2(context), view, option);
    }

    /** Shows obj as a floating object holding content. */
    public c_2 a(c_2 obj, View content, a_2 option) {
        obj.manager = this;
        obj.option = option;
        obj.addView(content);
        WindowManager.LayoutParams p = params(option.e > 0 ? option.e : WindowManager.LayoutParams.WRAP_CONTENT,
                option.f > 0 ? option.f : WindowManager.LayoutParams.WRAP_CONTENT, 0);
        p.x = option.b;
        p.y = option.b;
        p.alpha = option.a;
        windowManager.addView(obj, p);
        objects.add(obj);
        addedCount++;
        if (listener != null) listener.a(true, objects.size(), addedCount);
        return obj;
    }

    /** Removes one object's window; it lets go of its content. */
    public void a(c_2 obj) {
        if (!objects.remove(obj)) return;
        windowManager.removeView(obj);
        obj.removeAllViews();
        obj.manager = null;
        if (listener != null) listener.a(false, objects.size(), addedCount);
    }

    /** Removes every window. */
    public void c() {
        hideTrash();
        for (c_2 obj : new ArrayList<>(objects)) a(obj);
    }

    void moved(c_2 obj, int x, int y, float rawX, float rawY) {
        DisplayMetrics m = screen();
        WindowManager.LayoutParams p = (WindowManager.LayoutParams) obj.getLayoutParams();
        p.x = Math.max(0, Math.min(x, m.widthPixels - obj.getWidth()));
        p.y = Math.max(0, Math.min(y, m.heightPixels - obj.getHeight()));
        windowManager.updateViewLayout(obj, p);
        if (trashMode != TRASH_SHOWN_WHILE_DRAGGING || !obj.option.h) return;
        if (trash == null) {
            int size = (int) (64 * m.density), left = (m.widthPixels - size) / 2, top = m.heightPixels - size * 3 / 2;
            trashBounds = new Rect(left, top, left + size, top + size);
            trash = new ImageView(context);
            trash.setImageResource(trashImage);
            overTrash = false;
            WindowManager.LayoutParams tp = params(size, size, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            tp.x = left;
            tp.y = top;
            windowManager.addView(trash, tp);
        }
        boolean over = trashBounds.contains((int) rawX, (int) rawY);
        if (over != overTrash) trash.setImageResource(over ? trashActionImage : trashImage);
        overTrash = over;
    }

    void released(c_2 obj, boolean up, float rawX, float rawY) {
        boolean dropped = up && trash != null && trashBounds.contains((int) rawX, (int) rawY);
        hideTrash();
        if (dropped) {
            a(obj);
            if (obj.callback != null) obj.callback.a(obj);
            else if (listener != null) listener.a();
        } else if (obj.option.g == 4) {
            WindowManager.LayoutParams p = (WindowManager.LayoutParams) obj.getLayoutParams();
            int right = screen().widthPixels - obj.getWidth();
            p.x = p.x + obj.getWidth() / 2 < screen().widthPixels / 2 ? 0 : right;
            windowManager.updateViewLayout(obj, p);
        }
    }

    private void hideTrash() {
        if (trash == null) return;
        windowManager.removeView(trash);
        trash = null;
    }

    private DisplayMetrics screen() {
        DisplayMetrics m = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(m);
        return m;
    }

    private static WindowManager.LayoutParams params(int w, int h, int flags) {
        WindowManager.LayoutParams p = new WindowManager.LayoutParams(w, h, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | flags, PixelFormat.TRANSLUCENT);
        p.gravity = Gravity.TOP | Gravity.LEFT;
        return p;
    }
}
