package com.pelrerel.cast.ui;

import android.content.Intent;
import android.os.Bundle;

import com.pelrerel.cast.service.CastService;

/**
 * Opened by the overlay's end button with type "end": sends the stop action, on which the cast
 * service stops the cast and ends the YouTube or Facebook session, then closes at once.
 */
public class CastEndActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if ("end".equals(getIntent().getStringExtra("type"))) {
            Intent stop = new Intent(CastService.stopAction);
            // setPackage keeps the stop broadcast inside this app, so only its own receivers get
            // it.
            stop.setPackage(getPackageName());
            sendBroadcast(stop);
        }
        // Finishes for any type, so this activity never stays on screen.
        finish();
    }
}
