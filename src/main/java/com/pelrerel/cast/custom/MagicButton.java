package com.pelrerel.cast.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrerel.cast.R;

/**
 * Account button: a label (the account) and a word for its state. A click reports the state as a
 * type: 2 asks for a login, 3 for a logout, 0 while loading.
 */
public class MagicButton extends LinearLayout implements View.OnClickListener {

    public interface MagicButtonClickListener {
        void onMagicButtonClick(View view, int type);
    }

    private final TextView label;
    private final TextView word;
    private int clickType = 0;
    private MagicButtonClickListener listener;

    public MagicButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundResource(android.R.drawable.btn_default);
        label = new TextView(context);
        word = new TextView(context);
        word.setPadding(16, 0, 16, 0);
        addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(word, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setOnClickListener(this);
        showLoading();
    }

    public void setMagicButtonClickListener(MagicButtonClickListener listener) {
        this.listener = listener;
    }

    public void setButtonText(String text) {
        label.setText(text);
    }

    public void showLoading() {
        setState(0, R.string.magic_button_loading);
    }

    /** Logged out: the account label is cleared. */
    public void setLoggedOut() {
        label.setText("");
        setState(2, R.string.magic_button_login);
    }

    public void setLoggedIn() {
        setState(3, R.string.magic_button_logout);
    }

    private void setState(int type, int wordRes) {
        clickType = type;
        word.setText(wordRes);
    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            listener.onMagicButtonClick(this, clickType);
        }
    }
}
