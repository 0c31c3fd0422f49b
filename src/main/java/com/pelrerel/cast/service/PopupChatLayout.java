/*
 * Shows a floating chat window over other apps. Constructing it adds the view straight to the
 * WindowManager, and initViews then wires up dragging, the close button, the message field and the
 * message list. A drag edits the shared layoutParams in place, clamps them to the screen and
 * pushes them back with updateViewLayout. The window is normally not focusable so that it doesn't
 * take key input. Touching the text field clears that flag so the keyboard can reach it, and
 * sending, losing focus or ending a drag restores it. Call setDataList before initViews.
 */
package com.pelrerel.cast.service;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrerel.cast.R;
import com.pelrerel.cast.SetApplication;
import com.pelrerel.cast.api.ChatMessage;
import com.pelrerel.cast.api.YouTubeLiveManager;
import com.pelrerel.cast.live.FacebookLiveManager;
import com.pelrerel.cast.ui.adapter.MessageAdapter;
import com.pelrerel.cast.paging.BitmapScaler;

import java.util.ArrayList;

import common.util.log.Logger;

public class PopupChatLayout extends RelativeLayout {
    /**
     * Default window flags. FLAG_NOT_FOCUSABLE leaves key input with the app underneath, and the
     * other three concern the lock screen and screen power. disableImeFocus clears only the
     * not-focusable bit.
     */
    private static final int WINDOW_FLAGS = WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
    /**
     * The same LayoutParams object the window was added with. Dragging and the focus toggles
     * change it in place and then call updateViewLayout.
     */
    WindowManager.LayoutParams layoutParams;
    private MessageAdapter adapter;
    private ArrayList<ChatMessage> messageList;
    private WindowManager windowManager;
    private int pipWidth;
    private int pipHeight;
    private int halfWidth;
    private int halfHeight;
    private double scale = 1.0d;
    /**
     * The no-argument constructor binds this Handler to the looper of the thread that builds the
     * view. It is used to delay the keyboard request from the text field.
     */
    private Handler handler = new Handler();
    /**
     * Set by setCloseUi. While it is false, clicking the close button does nothing.
     */
    private boolean closeEnabled = true;

    public PopupChatLayout(Context context) {
        super(context);
        initWindow(context);
    }


    public PopupChatLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWindow(context);
    }


    public PopupChatLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initWindow(context);
    }

    private void initWindow(Context context) {
        windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

        pipWidth = SetApplication.getAppResources().getDimensionPixelSize(R.dimen.video_chat_pip_width);
        pipHeight = SetApplication.getAppResources().getDimensionPixelSize(R.dimen.video_chat_pip_height);

        halfWidth = pipWidth / 2;
        halfHeight = pipHeight / 2;

        WindowManager.LayoutParams layoutParams;
        // From API 26, app overlay windows must use TYPE_APPLICATION_OVERLAY; older versions use
        // TYPE_PHONE.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams = new WindowManager.LayoutParams(pipWidth, pipHeight, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WINDOW_FLAGS, PixelFormat.TRANSLUCENT);
        } else {
            layoutParams = new WindowManager.LayoutParams(pipWidth, pipHeight, WindowManager.LayoutParams.TYPE_PHONE, WINDOW_FLAGS, PixelFormat.TRANSLUCENT);
        }
        // With START|TOP gravity, x and y are pixel offsets from the top-left corner of the
        // screen, which the drag and clamp code relies on. The window starts 50 px in from each
        // edge.
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        layoutParams.x = 50;
        layoutParams.y = 50;
        // Adding the view here means every constructor shows the window at once, before initViews
        // has attached any listeners.
        windowManager.addView(self(), layoutParams);
        // addView installs the given params on the view, so this stores that same object in the
        // field. Until then, the local variable above shadows the field.
        this.layoutParams = (WindowManager.LayoutParams) getLayoutParams();
    }

    private PopupChatLayout self() {
        return this;
    }

    /**
     * Asks the adapter to refresh its list. Does nothing before initViews or after close, when
     * adapter is null, and swallows any exception the refresh throws.
     */
    public void releaseAdapter() {
        try {
            if (adapter != null) {
                adapter.refresh();
            }
        } catch (Exception ex) {
        }
    }

    public void sendMessage(EditText editText) {
        try {
            String text = editText.getText().toString();
            if (!TextUtils.isEmpty(text)) {
                // The YouTube send runs on a background thread. The Facebook post below runs on
                // the calling thread inside its own try, so a failure there still lets the field
                // be cleared.
                SetApplication.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        if (YouTubeLiveManager.getInstance() != null)
                            YouTubeLiveManager.getInstance().sendChatMessage(text);
                    }
                });
                try {
                    FacebookLiveManager.getInstance(getContext()).postComment(text);
                    // The toast appears only if postComment returned without throwing.
                    Toast.makeText(getContext(), R.string.facebook_not_chat, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Logger.log("mun", "sendMessage facebook : " + e.toString());
                }
                // The field is cleared only for non-empty text; empty input is left as it is.
                editText.setText("");
            }
        } catch (Exception ex) {

        }
        // The keyboard is hidden in every case, including empty text or a failure above, inside a
        // separate try.
        try {
            InputMethodManager imm = (InputMethodManager) SetApplication.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        } catch (Exception ignored) {
        }
    }

    /**
     * removeView throws when the view is not attached, for example on a second close, and that
     * exception is ignored. Afterwards windowManager is null, so enableImeFocus and
     * disableImeFocus would throw NullPointerException.
     */
    public void close() {
        try {
            windowManager.removeView(this);
        } catch (Exception ignored) {
        }
        windowManager = null;
        adapter = null;
    }

    /**
     * Needs the chat layout already inflated into this view, because it looks up btn_close,
     * et_msg, iv_send and list by id. setDataList must be called first, because the list is handed
     * to the adapter here.
     */
    public void initViews() {
        GestureDetector detector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                super.onLongPress(e);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return super.onSingleTapUp(e);
            }

        });

        // Drags the whole window. On down it records the screen bounds, the start point and the
        // window position; on move it offsets the window by the finger's travel; on up it restores
        // the not-focusable flag.
        self().setOnTouchListener(new OnTouchListener() {
            // Movement of up to 2 dp on both axes does not move the window. On a screen with
            // density 2, that is 4 px.
            int touchSlop = BitmapScaler.dpToPx(getContext(), 2.0F);
            boolean dragging = false;

            private float startRawX, startRawY;
            // Both limits are set by updateBounds on each ACTION_DOWN, before any move uses them.
            private int maxX = -1, maxY = -1;


            // Caps are applied first and the floor of 0 last. So if the view is wider or taller
            // than the screen and the limit is negative, the position ends at 0.
            private void clampPosition() {
                if (layoutParams.x > maxX)
                    layoutParams.x = maxX;
                if (layoutParams.y > maxY)
                    layoutParams.y = maxY;
                if (layoutParams.x < 0)
                    layoutParams.x = 0;
                if (layoutParams.y < 0)
                    layoutParams.y = 0;
            }

            private void updateBounds() {
                DisplayMetrics metrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(metrics);
                // The largest x that keeps the window fully on screen. For example, a 1080 px wide
                // display and a 300 px wide view give 780.
                maxX = metrics.widthPixels - getWidth();
                maxY = metrics.heightPixels - getHeight();
            }

            // Window position at ACTION_DOWN. Each move adds its offset to this position, not to
            // the current one.
            private int x, y;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // An event that the gesture detector reports as handled is not used for dragging.
                if (detector.onTouchEvent(event)) {
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    dragging = true;
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                    dragging = false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        updateBounds();
                        startRawX = event.getRawX();
                        startRawY = event.getRawY();
                        x = layoutParams.x;
                        y = layoutParams.y;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Example: down at raw (100, 200) with the window at (50, 50), then a move
                        // to (103, 210). yDiff is 10, which is over a 4 px slop, so the window
                        // goes to (53, 60) before clamping.
                        int deltaX = (int) (event.getRawX() - startRawX);
                        int deltaY = (int) (event.getRawY() - startRawY);

                        // After these branches, xDiff and yDiff hold the absolute distance from
                        // the start point on each axis.
                        float xDiff = startRawX - event.getRawX();
                        if (startRawX < event.getRawX()) {
                            xDiff = event.getRawX() - startRawX;
                        }
                        float yDiff = startRawY - event.getRawY();
                        if (startRawY < event.getRawY()) {
                            yDiff = event.getRawY() - startRawY;
                        }

                        // Move the window only once the finger has passed the touch slop
                        if (Math.abs(xDiff) > touchSlop
                                || Math.abs(yDiff) > touchSlop) {
                            layoutParams.x = x + deltaX;
                            layoutParams.y = y + deltaY;
                        }
                        clampPosition();
                        windowManager.updateViewLayout(self(), layoutParams);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Ending a drag puts FLAG_NOT_FOCUSABLE back, in case a touch on the text
                        // field had cleared it.
                        enableImeFocus();
                        break;
                    default:
                }
                // Every touch on the window body is consumed.
                return true;
            }
        });
        self().findViewById(R.id.btn_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing is gated by closeEnabled, which setCloseUi sets together with the
                // button's visibility.
                if (closeEnabled && self() != null) {
                    self().close();
                }
            }
        });

        final EditText editText = self().findViewById(R.id.et_msg);
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus asks for the keyboard. Losing focus makes the window not focusable
                // again.
                if(hasFocus){
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                }else {
                    try {
                        if (self() != null) {
                            self().enableImeFocus();
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        });

        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the field clears FLAG_NOT_FOCUSABLE so the window can take focus and
                // the keyboard can type into it.
                try {
                    if (self() != null) {
                        self().disableImeFocus();
                    }
                } catch (Exception ignored) {
                }

                if(handler != null){
                    // The keyboard request is posted 200 ms later, after the flag change, rather
                    // than made inside the touch event.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (editText != null) {
                                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                            }
                        }
                    }, 200);
                }

                // Returning false lets the EditText's own touch handling still place the cursor
                // and take focus.
                return false;
            }
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's send action sends a message. True is returned for every
                // action, so none of them reaches the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    try {
                        if (self() != null) {
                            self().enableImeFocus();
                        }
                    } catch (Exception ignored) {
                    }
                    sendMessage(editText);
                }
                return true;
            }
        });

        // The send button matches the keyboard's send action: it restores the not-focusable flag
        // and then sends.
        self().findViewById(R.id.iv_send).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (self() != null) {
                        self().enableImeFocus();
                    }
                } catch (Exception ignored) {
                }
                sendMessage(editText);
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        // Stacking from the end keeps the newest messages, which sit at the end of the list, in
        // view at the bottom.
        layoutManager.setStackFromEnd(true);
        RecyclerView recyclerView = self().findViewById(R.id.list);
        recyclerView.setLayoutManager(layoutManager);
        MessageAdapter adapter = new MessageAdapter(messageList, layoutManager, recyclerView);
        recyclerView.setAdapter(adapter);
        // Stores the adapter in the field, which the local variable shadows, so that
        // releaseAdapter can refresh it later.
        self().setAdapter(adapter);
        adapter.refresh();
    }


    /**
     * Restores the default flags, making the window not focusable again so the app underneath gets
     * key input.
     */
    public void enableImeFocus() {
        layoutParams.flags = WINDOW_FLAGS;
        windowManager.updateViewLayout(self(), layoutParams);
    }

    public void disableImeFocus() {
        // The same flags without FLAG_NOT_FOCUSABLE, used while the text field is being touched.
        layoutParams.flags = WINDOW_FLAGS & ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        windowManager.updateViewLayout(self(), layoutParams);
    }

    public void setAdapter(MessageAdapter adapter) {
        this.adapter = adapter;
    }

    public void setCloseUi(boolean enabled) {
        this.closeEnabled = enabled;
        if (closeEnabled) {
            self().findViewById(R.id.btn_close).setVisibility(View.VISIBLE);
        } else {
            self().findViewById(R.id.btn_close).setVisibility(View.GONE);
        }
    }

    /**
     * The list is kept by reference and passed to the adapter in initViews, so it must be set
     * before that call.
     */
    public void setDataList(ArrayList<ChatMessage> messageList) {
        this.messageList = messageList;
    }
}
