// Stand-in for com.github.barteksc.pdfviewer.PDFView of android-pdf-viewer: the real renderer
// (PdfiumAndroid) is native code that cannot run here. This view reads the document's bytes,
// counts its pages and shows a plain placeholder ("PDF: N pages") instead of rendered pages.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows a PDF document given by fromBytes(...).load(). A document is read when it starts with the
 * "%PDF-" header and holds at least one page object; the placeholder then names its page count and
 * the OnLoadCompleteListener gets it. Anything else shows "PDF: cannot be shown" and reports
 * nothing.
 */
public class PDFView extends RelativeLayout {
    /** A page object: "/Type /Page", but not the page tree's "/Type /Pages". */
    private static final Pattern PAGE_OBJECT = Pattern.compile("/Type\\s*/Page(?![A-Za-z0-9])");

    private final TextView placeholder;
    private int pageCount;

    public PDFView(Context context) {
        this(context, null);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        placeholder = new TextView(context);
        placeholder.setGravity(Gravity.CENTER);
        addView(placeholder, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public Configurator fromBytes(byte[] bytes) {
        return new Configurator(bytes);
    }

    /** The page count of the loaded document, 0 before a document was loaded. */
    public int getPageCount() {
        return pageCount;
    }

    /** The number of page objects in the document's bytes; 0 when they are not a PDF. */
    static int countPages(byte[] bytes) {
        if (bytes == null) return 0;
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) return 0;
        Matcher matcher = PAGE_OBJECT.matcher(text);
        int count = 0;
        while (matcher.find()) count++;
        return count;
    }

    private void load(Configurator configurator) {
        pageCount = countPages(configurator.bytes);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                configurator.spacing, getResources().getDisplayMetrics());
        placeholder.setPadding(padding, padding, padding, padding);
        if (pageCount == 0) {
            placeholder.setText("PDF: cannot be shown");
            return;
        }
        placeholder.setText("PDF: " + pageCount + " pages");
        if (configurator.scrollHandle != null) {
            configurator.scrollHandle.attachTo(this);
            configurator.scrollHandle.setPageNum(1);
        }
        if (configurator.onLoadCompleteListener != null) {
            configurator.onLoadCompleteListener.loadComplete(pageCount);
        }
    }

    /** The settings of one load, applied by load(). */
    public class Configurator {
        private final byte[] bytes;
        private OnLoadCompleteListener onLoadCompleteListener;
        private DefaultScrollHandle scrollHandle;
        private int spacing;

        private Configurator(byte[] bytes) {
            this.bytes = bytes;
        }

        public Configurator onLoad(OnLoadCompleteListener onLoadCompleteListener) {
            this.onLoadCompleteListener = onLoadCompleteListener;
            return this;
        }

        /** The placeholder draws no page content, so there are no annotations to switch. */
        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            return this;
        }

        public Configurator scrollHandle(DefaultScrollHandle scrollHandle) {
            this.scrollHandle = scrollHandle;
            return this;
        }

        /** The space around the placeholder, in dp (between pages in the real view). */
        public Configurator spacing(int spacing) {
            this.spacing = spacing;
            return this;
        }

        public void load() {
            PDFView.this.load(this);
        }
    }
}
