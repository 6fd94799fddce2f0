/*
 * Tutorial page that inflates its fixed layout and nothing more. The factory stores the text in
 * the arguments under "msg"; the view code does not read it.
 */
package com.sysaLor.halo.halotutorials;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sysaLor.halo.R;

/**
 * Last tutorial page: inviting friends and family to a home. Static layout with no behaviour.
 */
public class InviteFriendsFragment extends Fragment {

    /**
     * Kept public with no arguments so the fragment manager can rebuild the page on its own after
     * process or configuration changes.
     */
    public InviteFriendsFragment() {
    }

    public static InviteFriendsFragment newInstance(String text) {

        InviteFriendsFragment f = new InviteFriendsFragment();
        Bundle b = new Bundle();
        b.putString("msg", text);

        f.setArguments(b);

        return f;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching the view to the pager's container to the fragment
        // manager.
        return inflater
                .inflate(R.layout.frag_tutorial_invite_friends, container, false);
    }
}
