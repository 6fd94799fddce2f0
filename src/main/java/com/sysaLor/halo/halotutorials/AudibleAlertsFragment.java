/*
 * Tutorial page that only inflates a fixed layout. newInstance puts the given text into the
 * arguments under "msg", and onCreateView reads nothing from them.
 */
package com.sysaLor.halo.halotutorials;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sysaLor.halo.R;

/**
 * Third tutorial page: Halo's audible alerts. Static layout with no behaviour.
 */
public class AudibleAlertsFragment extends Fragment {

    /**
     * A public no-argument constructor is needed because the framework recreates fragments by
     * reflection, for example after a rotation; the arguments bundle survives that recreation.
     */
    public AudibleAlertsFragment() {
    }

    public static AudibleAlertsFragment newInstance(String text) {

        AudibleAlertsFragment f = new AudibleAlertsFragment();
        Bundle b = new Bundle();
        b.putString("msg", text);

        f.setArguments(b);

        return f;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater
                .inflate(R.layout.frag_tutorial_audible_alerts, container, false);
    }
}
