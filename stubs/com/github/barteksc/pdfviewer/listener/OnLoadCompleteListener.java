// Stand-in for com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener of android-pdf-viewer
// (its renderer is native code that cannot run here): told when the stand-in PDFView has read a
// document.
package com.github.barteksc.pdfviewer.listener;

/** Called once a document is loaded, with its number of pages. */
public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
