/*
 * Shows a seconds countdown in a `TextView`. `start` queues the shared tick runnable once at once
 * and once per elapsed second. Each tick shows the remaining count with a fade, and the tick after
 * the count reaches zero hides the view and calls the listener. The `Handler` takes the looper of
 * the thread that builds the timer, so the timer should be built on a thread with a looper.
 */
package com.pelrerel.cast.paging;

import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

public class CountdownTimer {

    private Handler handler = new Handler();

    private TextView textView;
    private int totalSeconds;
    private int remainingSeconds;
    private OnCountdownFinishedListener listener;
    private Animation animation;

    /**
     * Called on the handler's thread, once the view has been hidden.
     */
    public interface OnCountdownFinishedListener {
        public void onFinish(CountdownTimer timer);
    }

    public CountdownTimer(TextView textView, int totalSeconds){
        this.textView = textView;
        this.totalSeconds = totalSeconds;
        this.animation =new AlphaAnimation(1.0f, 0.0f);
        this.animation.setDuration(1000);

    }

    public void start(){
        // Drops ticks still pending from an earlier `start`, so a restart does not double the
        // ticks.
        handler.removeCallbacks(tickRunnable);
        textView.setText("" + totalSeconds);
        textView.setVisibility(View.VISIBLE);
        this.remainingSeconds = this.totalSeconds;

        // For `totalSeconds` = 3, ticks run at 0, 1000, 2000 and 3000 ms. The first three show 3,
        // 2 and 1, and the fourth finds 0, hides the view and notifies the listener.
        handler.post(tickRunnable);
        for (int i = 1; i <= this.totalSeconds; i++) {
            handler.postDelayed(tickRunnable, i *1000);
        }

    }
    private final Runnable tickRunnable = new Runnable() {

        @Override
        public void run() {
            if(remainingSeconds > 0){
                textView.setText("" + remainingSeconds);
                textView.startAnimation(animation);
                remainingSeconds--;
            }else{
                textView.setVisibility(View.GONE);

                if(listener!=null){
                    listener.onFinish(CountdownTimer.this);
                }
            }
        }
    };

    public void setAnimation(Animation animation) {
        this.animation = animation;
        // A zero duration is replaced with one second, matching the tick interval.
        if(this.animation.getDuration() == 0){
            this.animation.setDuration(1000);
        }
    }

    public void setListener(OnCountdownFinishedListener listener) {
        this.listener = listener;
    }
}
