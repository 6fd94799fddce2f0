package com.sysaLor.halo.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.lang.ref.WeakReference;

/**
 * Formats digits typed into an EditText as "1 (XXX) XXX-XXXX" or "(XXX) XXX-XXXX", keeping the
 * cursor near where the user was editing.
 */
public class PhoneNumberFormatter implements TextWatcher {

    private boolean mSkipLeadingOne = false;
    private int mCursorPosition;
    private boolean isUpdating;
    private String previousText;
    private WeakReference<EditText> ref;

    public PhoneNumberFormatter(WeakReference<EditText> ref, EditText mName) {
        this.ref = ref;
    }

    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Deleting the space of a bare "1 " leaves a lone "1"; the flag tells formatNumber to
        // clear that too, or the space would be re-added at once.
        if (after == 0 && s.toString().equals("1 ")) {
            mSkipLeadingOne = true;
        }
        mCursorPosition = start;
        previousText = s.toString();
    }


    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    @Override public void afterTextChanged(Editable s) {
        // Rewriting the Editable below fires this watcher again; the flag turns that nested call
        // into a no-op.
        if (!isUpdating) {
            isUpdating = true;
            //s is the entire text entered in the string thus far:
            String str = s.toString();
            int cursorPosition = mCursorPosition,
                    previousLength = previousText.length();

            String phoneNum = formatNumber(s);
            // The string we return to the EditText box

            // If the entered text is longer than the pre-existing text:
            if (str.length() > previousLength) { // Typing
                int newLength = phoneNum.length();

                // Puts the cursor as far from the end as it was before the edit. Example: previous
                // "(555) 12", cursor at 8, new text "(555) 123-4" gives 11 - (8 - 8) = 11.
                int numberAddedToFormat = newLength - (previousLength - cursorPosition);
                if (numberAddedToFormat < 0) {
                    numberAddedToFormat = 0;
                }

                // now set the cursor
                ref.get().setSelection(numberAddedToFormat);
            } else { // Backspacing
                // now set the cursor
                int numberAddedToFormat = phoneNum.length() - (str.length() - cursorPosition);
                // When backspacing lands just after a format character such as "-" or " ", step
                // back one so the cursor stays beside a digit.
                if (numberAddedToFormat > 0 && !Character.isDigit(phoneNum.charAt(numberAddedToFormat-1))) {
                    numberAddedToFormat--;
                }
                ref.get().setSelection(numberAddedToFormat < 0 ? 0 : numberAddedToFormat);
            }

            isUpdating = false;
        }
    }

    /**
     * Strips every non-digit from e in place, then rebuilds it formatted; returns the text written
     * back, which may be empty.
     */
    private String formatNumber(Editable e) {
        StringBuilder sb = new StringBuilder();
        int c = 0;
        // First loop through and delete all nonnumeric characters:
        while (c < e.length()) {
            if (!Character.isDigit(e.charAt(c))) {
                e.delete(c, c + 1);
            } else {
                c++;
            }
        }
        String phoneNum = e.toString(); // Entire text
        int phoneLength = phoneNum.length();
        // Now put together the formatted string:
        // If empty string, just leave it empty:
        if (phoneLength == 0) {
            e.clear();
            e.append(phoneNum);
            // If the space after a leading 1 was just deleted, clear the 1 as well:
        } else if (phoneNum.equals("1") && mSkipLeadingOne) {
            e.clear();
            mSkipLeadingOne = false;
            phoneNum = "";
        } else {
            int cc = 0; // Index of the next digit still to be formatted
            // A leading 1 counts as a country code only when there are at least 11 digits; "1234"
            // is formatted as a plain number.
            if (phoneLength >= 11 && phoneNum.startsWith("1")) {
                sb.append("1 ");
                cc++;
            }
            // Format region code (3-digit):
            if (phoneLength - cc > 3) {
                sb.append("(").append(phoneNum.substring(cc, cc + 3)).append(") ");
                cc += 3;
            }
            // Format the rest:
            if (phoneLength - cc > 3) {
                sb.append(phoneNum.substring(cc, cc + 3)).append("-");
                cc += 3;
            }
            // Twelve digits with a leading 1, or eleven without, is one digit over a full number,
            // so the last digit is dropped. Example: "55512345678" becomes "(555) 123-4567".
            if (phoneLength == 12 && phoneNum.startsWith("1")) {
                sb.append(phoneNum.substring(cc));
                sb.deleteCharAt(sb.length()-1);
            }else if (phoneLength == 11 && !phoneNum.startsWith("1")) {
                sb.append(phoneNum.substring(cc));
                sb.deleteCharAt(sb.length()-1);
            } else if (phoneLength > cc) {
                sb.append(phoneNum.substring(cc));
            }


            // Put it together!
            e.clear();
            e.append(sb.toString());
            phoneNum = sb.toString();
        }
        return phoneNum;
    }
}
