/*
 * Shows a sign-in dialog while fingerprint authentication runs. Scanning starts as soon as the
 * fragment attaches, through a FingerprintHelper built on the host activity, which must implement
 * FingerprintHelper.FingerprintCallback.
 */
package com.sysaLor.halo.fingerprint;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sysaLor.halo.R;

/**
 * This clas represents a dialog that user interacts with when authentication using finger print manager.
 */


public class FingerprintAuthDialog extends DialogFragment {
    private int attemptLimit = 3;
    private FingerprintHelper fingerprintHelper;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        fingerprintHelper = new FingerprintHelper(getActivity());
        fingerprintHelper.startListening();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fingerprint_auth_dialog, container, false);
        getDialog().setTitle(getString(R.string.sign_in));
        // Back and outside taps do not close it; only the cancel button, which stops scanning
        // first, dismisses it.
        setCancelable(false);
        v.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fingerprintHelper != null)
                    fingerprintHelper.stopAuthentication();
                attemptLimit = 3;
                dismiss();
            }
        });
        return v;
    }

    /**
     * Lets the host stop scanning without dismissing the dialog; stopAuthentication also clears
     * the helper's callback, so no later results reach the activity.
     */
    public void cancelAuthentication() {
        if (fingerprintHelper != null)
            fingerprintHelper.stopAuthentication();
    }
}
