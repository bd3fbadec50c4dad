/*
 * Runs a fingerprint check through the platform FingerprintManager. On a match it marks touch
 * access as granted in Globals and hands control to PassCodeActivity. Errors, help messages and
 * failed attempts are ignored, so only a success changes any state.
 */
package de.drabero.knz;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import androidx.core.app.ActivityCompat;

@TargetApi(Build.VERSION_CODES.M)

public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {

    private CancellationSignal cancellationSignal;
    private Context appContext;
    private Globals g = Globals.getInstance();

    public FingerprintHandler(Context context) {
        appContext = context;
    }

    /**
     * A new CancellationSignal is made on each call. Without the fingerprint permission the method
     * returns before authenticate, so no callback ever fires.
     */
    public void startAuth(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject) {

        cancellationSignal = new CancellationSignal();

        if (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.USE_FINGERPRINT) !=
                PackageManager.PERMISSION_GRANTED) {
            return;
        }
        manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
    }

    @Override
    public void onAuthenticationFailed() {
        // Do nothing
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
    }

    @Override
    public void onAuthenticationSucceeded( FingerprintManager.AuthenticationResult result) {

        // The flag is set before TouchAccessDone runs, so that method already sees access as
        // granted.
        g.setTouchAccessGranted(true);
        PassCodeActivity.TouchAccessDone(appContext);
    }
}
