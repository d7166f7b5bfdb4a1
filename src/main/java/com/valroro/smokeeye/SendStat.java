/*
 * Builds the stat request from the stat_url string resource, adding the package name as "app" and
 * the installed versionName as "version". It then runs one GET on a new thread and logs the first
 * line of the reply. Any failure is logged and goes no further.
 */
package com.valroro.smokeeye;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends the usage statistic: one GET to stat_url with the app's package name and version. A
 * failure is only logged.
 */
public class SendStat {

    private final Context context;

    public SendStat(Context context) {
        this.context = context;
    }

    public void requestData() {
        final String tag = context.getString(R.string.tag);
        final String request;
        try {
            // The lookup of the app's own package info throws NameNotFoundException only if that
            // package cannot be found; then nothing is sent.
            request = Uri.parse(context.getString(R.string.stat_url)).buildUpon()
                    .appendQueryParameter("app", context.getPackageName())
                    .appendQueryParameter("version", context.getPackageManager()
                            .getPackageInfo(context.getPackageName(), 0).versionName)
                    .build().toString();
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(tag, "requestData(): " + e.toString());
            return;
        }
        // Android does not allow network calls on the main thread, so the request runs on its own
        // thread and requestData returns at once.
        new Thread() {
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(request).openConnection();
                    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                    // Only the first line of the body is read. The test server's "1\n" reply logs
                    // "stat: 1".
                    Log.d(tag, "stat: " + in.readLine());
                    in.close();
                    connection.disconnect();
                } catch (Exception e) {
                    // A refused connection, such as when no server listens on stat_url, ends up
                    // here and is only logged.
                    Log.e(tag, "requestData(): " + e.toString());
                }
            }
        }.start();
    }
}
