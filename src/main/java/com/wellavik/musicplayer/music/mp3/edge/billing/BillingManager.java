/*
 * Checks and grants a "pro" entitlement through the Play Store's in-app billing AIDL service
 * (IInAppBillingService, API version 3). The result is cached in the Preferences PRO_VER flag and
 * a ThemePrefs string. connectService binds to the service, and the connection callback stores the
 * binder proxy and immediately re-runs verifyProAccess. purchase either requests a buy intent from
 * an existing proxy or binds first and makes the request inside onServiceConnected. setup
 * separately starts an IabHelper with publicKey and only logs the outcome; billing errors
 * elsewhere are swallowed.
 */
package com.wellavik.musicplayer.music.mp3.edge.billing;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.wellavik.musicplayer.music.mp3.edge.prefs.ThemePrefs;
import com.wellavik.musicplayer.music.mp3.edge.billing.result.BillingResult;
import com.wellavik.musicplayer.music.mp3.edge.billing.result.IabHelper;
import com.wellavik.musicplayer.music.mp3.util.Preferences;

import java.util.List;

public class BillingManager {
    IabHelper helper;
    String publicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. getOwnedProducts,
     * connectService and purchase test it for null to decide whether a binding is live.
     */
    private IInAppBillingService service;

    /**
     * Holds the return value of the most recent bindService call made by connectService or
     * purchase.
     */
    private boolean serviceBound = false;

    private ServiceConnection serviceConnection;


    Context context;

    public BillingManager(Context ctx) {
        context = ctx;
    }

    // Returns the SKUs of owned in-app products, or null if the query did not succeed.
    private List<String> getOwnedProducts() throws Exception {
        // Without a bound service this throws, and verifyProAccess's catch turns it into false.
        if (service == null) throw new Exception();
        // A null continuation token asks for the first page of owned "inapp" purchases only.
        Bundle inapps = service.getPurchases(3, context.getPackageName(), "inapp", null);
        // 0 is the billing OK code; any other code makes this method return null.
        int response = inapps.getInt("RESPONSE_CODE");
        if (response == 0) {
            return inapps.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
        }
        return null;
    }

    public void connectService() {

        try {
            // Binding is attempted only while no proxy is held, so calls after a successful
            // connection do nothing.
            if (service == null) {

                serviceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        service = null;
                    }

                    @Override
                    public void onServiceConnected(ComponentName name,
                                                   IBinder service) {
                        BillingManager.this.service = IInAppBillingService.Stub.asInterface(service);
                        // A bind completes after the caller's verifyProAccess, so ownership is checked again here.
                        verifyProAccess("soglacho_prover");
                    }
                };

                // The intent names the Play Store package explicitly, because Android rejects
                // implicit intents for bindService from API 21 on.
                Intent serviceIntent = new Intent(
                        "com.android.vending.billing.InAppBillingService.BIND");
                serviceIntent.setPackage("com.android.vending");
                // If no service resolves, for example when the Play Store is absent, nothing is
                // bound and the method returns quietly.
                if (!context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {


                    List<ResolveInfo> intentServices = context.getPackageManager().queryIntentServices(
                            serviceIntent, 0);
                    if (intentServices != null && !intentServices.isEmpty()) {


                        context.bindService(serviceIntent, serviceConnection,
                                Context.BIND_AUTO_CREATE);
                        serviceBound = context.bindService(serviceIntent, serviceConnection,
                                Context.BIND_AUTO_CREATE);
                    } else {
                        if (serviceConnection != null) {
                            context.unbindService(serviceConnection);
                            if (serviceBound)
                                context.unbindService(serviceConnection);
                        }
                    }
                }
            }

        } catch (Exception e) {
        }


    }

    /**
     * Uses the context parameter rather than the field. A failed setup is only logged, and helper
     * stays assigned either way.
     */
    public void setup(Context context) {


        Log.d("Purchased", "Creating IAB helper.");
        helper = new IabHelper(context, publicKey);

        helper.enableDebugLogging(true);

        Log.d("Purchased", "Starting setup.");
        helper.startSetup(new IabHelper.SetupListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                Log.d("Purchased", "Setup finished.");

                if (!result.isSuccess()) {
                    Log.d("Purchased", "Problem setting up in-app billing: " + result);
                }
            }
        });
    }


    /**
     * Returns false for any sku without consulting the service; ownership checks in the shown code
     * go through verifyProAccess.
     */
    public boolean isSkuOwned(String sku) {
        return false;
    }

    public void purchase(String sku) {
        Log.d("Purchased","sku+  "+sku);

        try {
            // With a live proxy, the buy intent is sent at once with result code 0 to open the
            // Play purchase flow. No purchase result comes back through this method.
            if(service!=null) {
                Bundle buyIntentBundle = service.getBuyIntent(3, context.getPackageName(), sku, "inapp", null);
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // A null BUY_INTENT ends the call without any action or log.
                if (pendingIntent != null) {
                    pendingIntent.send(0);
                }
            }else {
                try {
                    // This replaces any connection object set by connectService. Its callback
                    // stores the proxy and then requests the buy intent, so the purchase continues
                    // asynchronously once binding completes.
                    serviceConnection = new ServiceConnection() {
                        @Override
                        public void onServiceDisconnected(ComponentName name) {
                            service = null;
                        }

                        @Override
                        public void onServiceConnected(ComponentName name,
                                                       IBinder service) {
                            try {
                                BillingManager.this.service = IInAppBillingService.Stub.asInterface(service);
                                Bundle buyIntentBundle = BillingManager.this.service.getBuyIntent(3,
                                        context.getPackageName(), sku,
                                        "inapp", null);
                                PendingIntent pendingIntent = buyIntentBundle
                                        .getParcelable("BUY_INTENT");
                                // There is no null check here, so a missing BUY_INTENT raises a
                                // NullPointerException that the generic catch below prints.
                                pendingIntent.send(0);

                            } catch (RemoteException e) {


                                e.printStackTrace();
                            } catch (PendingIntent.CanceledException e) {

                                e.printStackTrace();
                            } catch (Exception e) {

                                e.printStackTrace();
                            }
                        }
                    };

                    Intent serviceIntent = new Intent(
                            "com.android.vending.billing.InAppBillingService.BIND");
                    serviceIntent.setPackage("com.android.vending");
                    if (!context.getPackageManager()
                            .queryIntentServices(serviceIntent, 0).isEmpty()) {
                        List<ResolveInfo> intentServices = context.getPackageManager().queryIntentServices(
                                serviceIntent, 0);
                        if (intentServices != null && !intentServices.isEmpty()) {
                            context.bindService(serviceIntent, serviceConnection,
                                    Context.BIND_AUTO_CREATE);
                            serviceBound = context.bindService(serviceIntent, serviceConnection,
                                    Context.BIND_AUTO_CREATE);
                        } else {
                            if (serviceConnection != null) {
                                context.unbindService(serviceConnection);
                                if (serviceBound)
                                    context.unbindService(serviceConnection);
                            }
                        }
                    }
                } catch (Exception e) {

                }
            }
        } catch (RemoteException e) {
        } catch (PendingIntent.CanceledException e) {

        }
    }

    /**
     * Checks run in order, and the first hit returns true: the cached PRO_VER flag, then a
     * ThemePrefs value under productId equal to "true" ignoring case, then a live ownership query.
     * For example, if the owned list is ["soglacho_prover"] and productId is "soglacho_prover",
     * both preferences are written. The next call then returns at the first check without any IPC.
     * Any exception yields false.
     */
    public boolean verifyProAccess(String productId) {
        try {
            if(Preferences.getInstance().getBoolean(Preferences.PrefKey.PRO_VER, false)){
                Preferences.getInstance().putBoolean(Preferences.PrefKey.PRO_VER, true);
                return true;
            }
            // This reads the key named by productId, while the write below uses the fixed key
            // "soglacho_prover". The two agree only when that same string is passed, as
            // connectService does.
            if (ThemePrefs.getString(context, productId).equalsIgnoreCase("true")) {
                Preferences.getInstance().putBoolean(Preferences.PrefKey.PRO_VER, true);
                return true;
            }
            List<String> ownedProducts = getOwnedProducts();
            // A failed or empty query returns false without touching either preference, so a
            // previously cached true is never cleared here.
            if (ownedProducts == null || ownedProducts.size() == 0)
                return false;
            if (ownedProducts.contains(productId)) {
                ThemePrefs.putString(context, "soglacho_prover", "true");
                Preferences.getInstance().putBoolean(Preferences.PrefKey.PRO_VER, true);
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }
}
