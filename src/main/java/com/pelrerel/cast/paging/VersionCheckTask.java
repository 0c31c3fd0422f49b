/*
 * Checks in the background whether the store lists a newer version than the running one, and
 * offers an update if so. `doInBackground` calls `fetchLatestVersion`, which scrapes the English
 * store page and stores the found version in `latestVersion`. The empty `JSONObject` it returns
 * carries nothing. On the main thread, `onPostExecute` calls `compareVersions`, which reads that
 * field and shows the store dialog when the listed version is larger. Any scrape or parse failure
 * leaves no dialog.
 */
package com.pelrerel.cast.paging;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.pelrerel.cast.R;

import common.util.log.Logger;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

import java.util.Arrays;

public class VersionCheckTask extends AsyncTask {

    private String currentVersion;
    private Activity activity;
    /**
     * Null until a scrape succeeds. It stays null when the label check fails or any step throws.
     */
    private String latestVersion;

    public VersionCheckTask(String currentVersion, Activity activity) {
        this.currentVersion = currentVersion;
        this.activity = activity;
    }

    protected JSONObject fetchLatestVersion(String... params) {
        try {
            // Asks for the English page (`hl=en`) so the "Version" label check can match. It uses
            // a 30-second timeout, a fixed desktop user agent and a referrer.
            Document document = Jsoup.connect("https://play.google.com/store/apps/details?id=" + activity.getPackageName() + "&hl=en")
                    .timeout(30000)
                    .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                    .referrer("http://www.google.com")
                    .get();
            // The positional selector picks a value cell. If nothing matches, `first()` is null
            // and the exception is caught below.
            String version=document.select("div.hAyfc:nth-child(4) > span:nth-child(2) > div:nth-child(1) > span:nth-child(1)").first().ownText();
            Logger.log("munx","version check = "+version+"..");
            Elements element = document.select("div.hAyfc:nth-child(4) > div:nth-child(1)");

            String versionValue =element.first().ownText();
            Logger.log("munx","version check = "+version+" / "+versionValue);
            // The value is accepted only if the matching label cell contains "Version".
            if (versionValue.contains("Version")) {
                // Each dot becomes "00" so the version parses as a long; "1.2.3" becomes
                // "1002003".
                latestVersion=version.replaceAll("\\.", "00");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    public void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.new_vertion)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // The task arguments are copied into a `String[]`; a non-String argument makes the copy
        // throw `ArrayStoreException`.
        return fetchLatestVersion(Arrays.copyOf(objects, objects.length, String[].class));
    }

    protected void compareVersions(JSONObject jsonObject) {
        // Applies the same dot-to-"00" mapping as the scraped value, so "1.2.4" becomes "1002004"
        // and is compared against "1002003".
        currentVersion=currentVersion.replaceAll("\\.", "00");
        Logger.log("munx","version check = "+currentVersion+" / "+latestVersion);
        if (latestVersion != null) {
            try {
                long currentValue=Long.parseLong(currentVersion);
                long latestValue=Long.parseLong(latestVersion);
                Logger.log("munx","version check = "+currentValue+" / "+latestValue);
                if(latestValue>currentValue) {
                    // An activity that is finishing gets no dialog.
                    if (!activity.isFinishing()) {
                        showUpdateDialog();
                    }
                }
            }catch (Exception e){

            }
        }
        super.onPostExecute(jsonObject);
    }

    @Override
    protected void onPostExecute(Object o) {
        compareVersions((JSONObject) o);
    }
}
