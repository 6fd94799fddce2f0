/*
 * Shows the first tutorial page as a static layout, with a factory that puts its text under "msg"
 * in the arguments.
 */
package com.sysaLor.halo.halotutorials;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sysaLor.halo.R;

public class ScreenOneFragment extends Fragment {



    /**
     * The public no-argument constructor lets the framework recreate the fragment from saved
     * state.
     */
    public ScreenOneFragment() {
    }

    public static ScreenOneFragment newInstance(String text) {

        ScreenOneFragment f = new ScreenOneFragment();
        Bundle b = new Bundle();
        b.putString("msg", text);

        f.setArguments(b);

        return f;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater
                .inflate(R.layout.frag_tutorial_screen_one, container, false);
    }
}
