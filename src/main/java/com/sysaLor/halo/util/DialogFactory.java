package com.sysaLor.halo.util;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.sysaLor.halo.R;

/**
 * Makes the contact-support bottom sheet: e-mail support, or open the support site.
 */
public class DialogFactory {

    public static BottomSheetDialogFragment newInstance() {
        return new ContactSupportSheet();
    }

    public static BottomSheetDialogFragment createSupportDialog() {
        return new ContactSupportSheet();
    }

    /**
     * The sheet itself. Each option starts its intent and closes the sheet.
     */
    public static class ContactSupportSheet extends BottomSheetDialogFragment implements View.OnClickListener {

        /**
         * Fragments need a public no-argument constructor to be recreated by the system.
         */
        public ContactSupportSheet() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.contact_support_sheet, container, false);
            view.findViewById(R.id.support_email).setOnClickListener(this);
            view.findViewById(R.id.support_website).setOnClickListener(this);
            view.findViewById(R.id.support_cancel).setOnClickListener(this);
            return view;
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.support_email) {
                // Same support address and chooser as the fire station request mail.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:"));
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.support_email_subject));
                try {
                    startActivity(Intent.createChooser(emailIntent, getString(R.string.support_send_mail)));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), getString(R.string.support_no_email_app), Toast.LENGTH_SHORT).show();
                }
            } else if (id == R.id.support_website) {
                // Same help site as the Support screen's help link.
                Intent siteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://support.vendor.example"));
                try {
                    startActivity(siteIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), getString(R.string.support_no_browser), Toast.LENGTH_SHORT).show();
                }
            }
            dismiss();
        }
    }
}
