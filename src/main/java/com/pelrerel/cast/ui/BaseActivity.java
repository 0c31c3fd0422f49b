/*
 * Keeps a static list of live activities, so that finishAll can close every activity still in the
 * list. Each instance adds itself in onCreate and removes itself in onDestroy. Also writes a
 * snapshot of a view to a timestamped PNG file in the app's cast directory. getActivity returns
 * the instance itself.
 */
package com.pelrerel.cast.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.pelrerel.cast.R;
import com.pelrerel.cast.SetApplication;
import com.pelrerel.cast.paging.BitmapScaler;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;

public class BaseActivity extends AppCompatActivity {
    /**
     * Shared by all subclass instances. An activity is in the list from its onCreate until its
     * onDestroy.
     */
    public static ArrayList<Activity> activities = new ArrayList<>();

    /**
     * Returns the absolute path of the PNG, or null if an exception escapes before the path is
     * built. A failed capture falls back to the launcher icon. A failed write is only logged, so a
     * path can come back even when the file holds no image.
     */
    protected String saveScreenshot(View view) {
        Bitmap bitmap = null;
        try {
            bitmap = BitmapScaler.captureView(view, false);
        } catch (Exception e) {
        }
        try {
            if(bitmap == null){
                // fall back to the launcher icon
                bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_round);
            }
            File mainDir = SetApplication.getCastDir(getActivity());
            if (!mainDir.exists()) {
                // The cast directory and any missing parents are created before the first write.
                mainDir.mkdirs();
            }
            Calendar now = Calendar.getInstance();
            // A millisecond timestamp names the file thum_<millis>.png, so two screenshots taken
            // at different milliseconds never share a name.
            final String path1 = mainDir.getAbsolutePath() +"/thum_" + now.getTimeInMillis() + ".png";
            File imageFile = new File(path1);
            try (FileOutputStream outputStream = new FileOutputStream(imageFile)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            } catch (Throwable t) {
                t.printStackTrace();
            }
            try{
                // The bitmap is recycled once it has been compressed, because only the file path
                // leaves this method.
                bitmap.recycle();
            }catch (Exception e){}
            return imageFile.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }

    public static void finishAll(){
        try{
            // A failure in one finish is swallowed, so the loop goes on to the remaining
            // activities.
            for (int i=0;  i<activities.size(); i++){
                try{
                    activities.get(i).finish();
                }catch (Exception e){

                }
            }
        }catch (Exception e){}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activities.add(this);
    }

    @Override
    protected void onDestroy() {
        try{
            activities.remove(this);
        }catch (Exception e){}
        super.onDestroy();
    }

    public Activity getActivity(){
        return this;
    }
}
