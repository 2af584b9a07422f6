/*
 * Starts activities through a stored Context and catches and prints any exception, so launch
 * failures never reach the caller. The load, preload and bind methods have empty bodies. Call
 * setContext before showIntent or showActivity, because both start activities through the context
 * field.
 */
package com.wellavik.musicplayer.music.mp3.edge.ads;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

public class InterstitialAdHelper {

    private boolean adShown;
    private Context context;



    String adUnitId;

    public InterstitialAdHelper() {
       adUnitId = "ca-app-pub-3940256099942544/5224354917";
    }

    public void loadAd() {

    }

    public void preload(Context context) {


    }


    public void bindView(Context context, View view) {


    }

    public void showIntent(Intent intent) {
        try {
            adShown = false;
            startActivitySafely(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Exceptions such as a null context are printed here. Because of that, the catch in showIntent
     * is reached only by failures outside this call.
     */
    private void startActivitySafely(Intent intent) {
        try {


            context.startActivity(intent);
        } catch (Exception e) {


            e.printStackTrace();
        }
    }

    public void showActivity(Class cls) {


        try {
            startActivityOfClass(cls);

            // This logs whenever startActivityOfClass returns. That includes a null context,
            // because that method swallows its own NullPointerException.
            Log.d("CreateAds", "The interstitial wasn't loaded yet.");

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    private void startActivityOfClass(Class cls) {

        // Only a NullPointerException (for example, when setContext was never called) is caught
        // here. Other launch errors propagate to showActivity's catch.
        try {

            Intent intent = new Intent(context, cls);
            // Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a
            // non-Activity context, such as an application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }


    }

    public void setContext(Context c) {
        context = c;
    }

}
