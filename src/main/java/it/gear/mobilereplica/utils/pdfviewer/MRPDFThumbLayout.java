/*
 * Extends the Radaee thumbnail strip so its listener also hears about scrolling. setThumbListener
 * registers the same object with the base and keeps it for OnThumbsScrolled. That callback fires
 * after a move ends or after a fling the base accepted.
 */
package it.gear.mobilereplica.utils.pdfviewer;

import android.content.Context;

import com.radaee.view.PDFViewThumb;

public class MRPDFThumbLayout extends PDFViewThumb {

    /**
     * Adds a scroll notification to the base thumbnail listener.
     */
    public interface ThumbListener extends PDFViewThumb.PDFThumbListener {

        void OnThumbsScrolled();

    }

    private ThumbListener mThumbListener;

    MRPDFThumbLayout(Context context) {
        super(context);
    }

    @Override
    protected void vOnMoveEnd(final int x, final int y) {
        super.vOnMoveEnd(x, y);
        if (mThumbListener != null) {
            mThumbListener.OnThumbsScrolled();
        }
    }

    @Override
    protected boolean vOnFling(final float start_x, final float start_y, final float end_x, final float end_y) {
        final boolean flingResult = super.vOnFling(start_x, start_y, end_x, end_y);
        // Only a fling the base accepted counts as a scroll.
        if (flingResult && mThumbListener != null) {
            mThumbListener.OnThumbsScrolled();
        }
        return flingResult;
    }

    void setThumbListener(final ThumbListener listener) {
        super.vSetThumbListener(listener);
        mThumbListener = listener;
    }
}
