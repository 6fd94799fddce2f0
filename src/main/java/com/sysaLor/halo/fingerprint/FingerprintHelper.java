/*
 * Runs fingerprint authentication on API 23 and reports each outcome to a FingerprintCallback,
 * which is the Context passed in. startListening checks in turn that the keyguard is secure, that
 * USE_FINGERPRINT is granted and that a fingerprint is enrolled, reporting onUnavailable at the
 * first failure. It then generates an AES key in the Android keystore that needs user
 * authentication, initializes an encrypting cipher with it and passes that cipher as the
 * CryptoObject to startAuthentication. The system's results arrive through the overridden
 * AuthenticationCallback methods until stopAuthentication cancels the scan and drops the callback.
 */
package com.sysaLor.halo.fingerprint;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import com.sysaLor.halo.util.AppLog;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

//FOR M
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintHelper extends FingerprintManager.AuthenticationCallback {

    public FingerprintManager fingerprintManager;
    public Cipher cipher;
    private Context context;
    private CancellationSignal cancellationSignal;
    private KeyguardManager keyguardManager;
    /**
     * Set to null by stopAuthentication, after which every later event is dropped.
     */
    private FingerprintCallback callback;
    private FingerprintManager.CryptoObject cryptoObject;
    /**
     * Both stay null until createKey runs, so initCipher must be called after createKey.
     */
    private KeyStore keyStore = null;
    private KeyGenerator keyGenerator = null;

    /**
     * Throws ClassCastException unless context implements FingerprintCallback.
     */
    public FingerprintHelper(Context context) {
        this.context = context;
        this.callback = (FingerprintCallback) context;
    }

    public void startAuthentication(FingerprintManager fingerprintManager, FingerprintManager.CryptoObject cryptoObject) {
        // A new signal per call, so stopAuthentication cancels only the latest scan.
        cancellationSignal = new CancellationSignal();
        // The permission is checked again here; without it no scan starts and the callback gets
        // onUnavailable.
        if (android.support.v4.app.ActivityCompat.checkSelfPermission(this.context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            if (callback != null) {
                callback.onUnavailable();
            }
        } else {
            // With a null handler the callbacks arrive on the main thread.
            fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0 /* flags */, this, null);
        }
    }

    /**
     * A second call finds both fields null and does nothing, so onStopped is sent at most once per
     * callback.
     */
    public void stopAuthentication() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
        if (callback != null) {
            callback.onStopped();
            callback = null;
        }
    }

    /**
     * Errors are passed on to the callback as onUnavailable, so the UI is told when the system
     * ends the scan on its own.
     */
    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        super.onAuthenticationError(errMsgId, errString);
        if (callback != null) {
            callback.onUnavailable();
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        super.onAuthenticationHelp(helpMsgId, helpString);
        if (callback != null) {
            callback.onHelp(helpString);
        }
    }

    /**
     * Called for a finger that was read but not recognized; the scan keeps running, unlike after
     * onAuthenticationError.
     */
    @Override
    public void onAuthenticationFailed() {
        super.onAuthenticationFailed();
        if (callback != null) {
            callback.onFailed();
        }
    }

    /**
     * The result's cipher is not passed on; the callback only learns that the scan matched.
     */
    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        super.onAuthenticationSucceeded(result);
        if (callback != null) {
            callback.onSucceeded();
        }
    }

    public void startListening() {
        keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        // A secure lock screen is the first requirement; without one nothing else is checked.
        if (!keyguardManager.isKeyguardSecure()) {
            AppLog.infoFor(this, "No finger print registered");
            if (callback != null)
                callback.onUnavailable();
            return;
        }
        if (android.support.v4.app.ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            AppLog.infoFor(this, "permission not granted");
            if (callback != null)
                callback.onUnavailable();
            return;
        }
        if (!fingerprintManager.hasEnrolledFingerprints()) {
            AppLog.infoFor(this, "No finger print registered");
            if (callback != null)
                callback.onUnavailable();
        } else {
            // A fresh key is made before each scan. If initCipher returns false, no scan starts
            // and the callback is not told.
            createKey();
            if (initCipher()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    cryptoObject = new FingerprintManager.CryptoObject(cipher);
                startAuthentication(fingerprintManager, cryptoObject);
            }
        }
    }

    /**
     * Returns false only when the key was permanently invalidated, as happens after fingerprints
     * are added or all removed; every other keystore or cipher failure is rethrown unchecked.
     */
    @TargetApi(23)
    public boolean initCipher() {
        try {
            // The CBC mode and PKCS7 padding must match what createKey allows for the key, or init
            // is refused.
            cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        } catch (NoSuchAlgorithmException |
                NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get Cipher", e);
        }
        try {
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey("fingerprint",
                    null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            return false;
        } catch (KeyStoreException | CertificateException
                | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }

    /**
     * Generates the key under the alias fingerprint in AndroidKeyStore, replacing any key already
     * stored under that alias. Because user authentication is required, operations with the key
     * need a successful fingerprint match, which ties the cipher to the scan.
     */
    protected void createKey() {
        try {
            // If this fails the exception is only printed and keyStore stays null.
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException |
                NoSuchProviderException e) {
            throw new RuntimeException("Failed to get KeyGenerator instance", e);
        }
        try {
            keyStore.load(null);
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                keyGenerator.init(new KeyGenParameterSpec.Builder("fingerprint",
                        KeyProperties.PURPOSE_ENCRYPT |
                                KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(true)
                        .setEncryptionPaddings(
                                KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build());
            }
            keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException |
                InvalidAlgorithmParameterException
                | CertificateException | IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    /**
     * onSucceeded, onFailed and onHelp mirror the system callbacks; onUnavailable covers both
     * unmet preconditions and system errors; onStopped follows a cancel.
     */
    public interface FingerprintCallback {
        void onSucceeded();

        void onFailed();

        void onHelp(CharSequence helpText);

        void onUnavailable();

        void onStopped();

    }
}
