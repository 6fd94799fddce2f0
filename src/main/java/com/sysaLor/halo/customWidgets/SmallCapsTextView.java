package com.sysaLor.halo.customWidgets;

import android.content.Context;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.TextView;

import com.sysaLor.halo.util.HaloUtils;

/**
 * A TextView that shows plain text in small caps (HaloUtils.toSmallCaps). Text that already
 * carries spans, such as the result of toSmallCaps, is shown as it is.
 */
public class SmallCapsTextView extends TextView {

    public SmallCapsTextView(Context context) {
        super(context);
    }

    public SmallCapsTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmallCapsTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Text that already has spans, such as toSmallCaps output, is passed on unchanged so it is
        // not converted twice. Null and empty text also go straight to the superclass.
        if (text != null && text.length() > 0 && !(text instanceof Spanned)) {
            text = HaloUtils.toSmallCaps(text.toString());
        }
        super.setText(text, type);
    }
}
