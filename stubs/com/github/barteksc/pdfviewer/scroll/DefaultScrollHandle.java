// Stand-in for com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle of android-pdf-viewer (its
// renderer is native code that cannot run here): the page indicator at the side of the stand-in
// PDFView.
package com.github.barteksc.pdfviewer.scroll;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;

/** A label on the right edge of a PDFView that shows the page at the top of the view. */
public class DefaultScrollHandle extends RelativeLayout {
    private final TextView textView;

    public DefaultScrollHandle(Context context) {
        super(context);
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        addView(textView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** The label's text size in sp. */
    public void setTextSize(int size) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    /** Puts this handle on the right edge of pdfView, replacing any earlier place. */
    public void attachTo(PDFView pdfView) {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_END);
        params.addRule(CENTER_VERTICAL);
        pdfView.addView(this, params);
    }

    /** Shows a 1-based page number. */
    public void setPageNum(int pageNum) {
        textView.setText(String.valueOf(pageNum));
    }
}
