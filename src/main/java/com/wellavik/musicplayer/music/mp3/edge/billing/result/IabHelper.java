/*
 * Binds to the in-app billing service and reports through SetupListener whether setup succeeded.
 * startSetup builds a ServiceConnection and binds to the billing intent, limited to the store
 * package. On connect, the binder is wrapped into `service` and the listener gets code 0. If no
 * service matches the intent, or binding fails, the listener gets code 3 right away. `service` is
 * cleared again on disconnect. describeResponse turns a code into text.
 */
package com.wellavik.musicplayer.music.mp3.edge.billing.result;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

/**
 * Connects to the store's in-app billing service (version 3) and reports the outcome of the
 * setup to a listener.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    Context context;
    String signatureBase64;
    boolean debugLog = false;
    IInAppBillingService service;
    ServiceConnection serviceConn;

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context keeps the long-lived binding from referring to a short-lived
        // activity.
        context = ctx.getApplicationContext();
        signatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    public void startSetup(final SetupListener listener) {
        serviceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // `service` is null until this callback runs, which happens after startSetup has
                // already returned.
                service = IInAppBillingService.Stub.asInterface(binder);
                if (debugLog) Log.d("IabHelper", "Billing service connected.");
                if (listener != null) listener.onSetupFinished(new BillingResult(0, "Setup successful."));
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Naming the package makes the bind intent explicit, which bindService requires on newer
        // platform versions.
        serviceIntent.setPackage("com.android.vending");
        // Short-circuit order means bindService is attempted only when a matching service exists.
        if (context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()
                || !context.bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE)) {
            if (listener != null) listener.onSetupFinished(new BillingResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /** Returns a human-readable description for the given response code. */
    public static String describeResponse(int code) {
        String[] iabMsgs = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/"
                + "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
        // Codes outside the table get a generic text: 7 gives "7:Item Already Owned", while -1 and
        // 9 give "-1:Unknown" and "9:Unknown".
        if (code < 0 || code >= iabMsgs.length) return code + ":Unknown";
        return iabMsgs[code];
    }
}
