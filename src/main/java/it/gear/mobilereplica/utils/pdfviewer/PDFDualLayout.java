/*
 * Dual-page layout that, when zoomed in, keeps horizontal movement inside the current page cell.
 * It also feeds scroll, fling and move-end events to ReaderHandler smart zoom, text-to-speech and
 * PDFUtils overlay repositioning. vZoomStart sets mZooming, and only a vZoomEnd that reports
 * scaling clears it; while it is set, vSetX does not clamp.
 */
package it.gear.mobilereplica.utils.pdfviewer;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.radaee.pdf.Global;
import com.radaee.view.PDFLayoutDual;

import it.gear.mobilereplica.base.R;

class PDFDualLayout extends PDFLayoutDual {

    /**
     * Makes smart-zoom fling handling alternate per call. It is reset by vZoomStart, by vSetX and
     * by a fling that falls through to the base.
     */
    private boolean mFlingHandled;
    private boolean mZooming;
    private Context mContext;

    PDFDualLayout(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public void vZoomStart() {
        mZooming = true;
        mFlingHandled = false;
        super.vZoomStart();
    }

    @Override
    public boolean vZoomEnd() {
        boolean scaled = super.vZoomEnd();
        // If the base reports no scaling, mZooming stays true, so vSetX keeps skipping the clamp
        // until a later zoom end succeeds.
        if (scaled) {
            mZooming = false;
        }

        return scaled;
    }

    @Override
    public void vSetX(final int x) {
        int newX = x;
        mFlingHandled = false;
        // Clamping applies when zoomed past minimum scale, and either navigation while zoomed is
        // disabled or smart zoom is on. It is skipped during a pinch zoom and during right-left TV
        // zoom.
        if (vGetScale() > vGetMinScale() && (!mContext.getResources().getBoolean(R.bool.enable_navigation_while_zoomed)
                || ReaderHandler.mSmartZoomModeActive) && !mZooming && !ReaderHandler.mRightLeftZoomTV) {
            int nr = m_pageno;
            // In mode 6 with the layout wider than tall, cells hold page pairs: page 0 maps to
            // cell 0, pages 1 and 2 to cell 1, pages 3 and 4 to cell 2.
            if (Global.def_view == 6 && m_w > m_h) {
                nr = (m_pageno + 1) / 2;
            }

            // The right clamp runs before the left clamp, so the left edge wins when the cell is
            // narrower than the view. With a cell of 1000 to 2000 and width 800, x 1500 becomes
            // 1200 and x 900 becomes 1000.
            if (vGetWidth() + newX > m_cells[nr].right) {
                newX = m_cells[nr].right - vGetWidth();
            }
            if (newX <= m_cells[nr].left) {
                newX = m_cells[nr].left;
            }
        }
        // With smart zoom on, the base vSetX runs only during a zoom or right-left TV zoom, so
        // otherwise the horizontal position stays put.
        if (!ReaderHandler.mSmartZoomModeActive || mZooming || ReaderHandler.mRightLeftZoomTV){
            super.vSetX(newX);
        }
    }

    @Override
    protected void do_scroll(int x, int y, int dx, int dy) {
        int delay;
        // Same condition as vSetX but without the zoom flags. dx is trimmed so the target x stays
        // within the cell's left edge and its right edge minus m_w, and a toast appears when a
        // trim happened.
        if (vGetScale() > vGetMinScale() &&
                (!mContext.getResources().getBoolean(R.bool.enable_navigation_while_zoomed) || ReaderHandler.mSmartZoomModeActive)) {
            int nr = m_pageno;
            if (Global.def_view == 6 && m_w > m_h) {
                nr = (m_pageno + 1) / 2;
            }

            if (nr > -1 && nr < m_cells.length) {
                boolean block = false;
                int new_x1 = m_cells[nr].left;
                int new_x2 = m_cells[nr].right - m_w;
                int dx2 = x + dx;
                if (dx2 > new_x2) {
                    block = true;
                    dx = new_x2 - x;
                }
                if (x + dx < new_x1) {
                    block = true;
                    dx = new_x1 - x;
                }
                if (block) {
                    Toast.makeText(
                            mContext,
                            R.string.page_change_block,
                            Toast.LENGTH_SHORT
                    ).show();
                }
            }
        }

        super.do_scroll(x, y, dx, dy);
        // Delay in milliseconds from the move size relative to the view; the integer division
        // happens before the float conversion. dx 540 on m_w 1080 gives 500, and with dy 0 the
        // delay is 500.
        float deltax = dx * 1000 / m_w;
        float deltay = dy * 1000 / m_h;
        delay = (int) Global.sqrtf(deltax * deltax + deltay * deltay);

        // The smart listener updates after half the delay, while the text-to-speech readjust and
        // overlay repositioning wait the full delay on the current thread's looper.
        if(ReaderHandler.mSmartZoomModeActive) {
           new Handler().postDelayed(new Runnable() {
               @Override
               public void run() {
                   ReaderHandler.updateSmartListener(m_doc, PDFDualLayout.this);
               }
           }, delay/2);
        }

        if (ReaderHandler.mTextToSpeechActive) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ReaderHandler.reAdjustAfterZoom(PDFDualLayout.this, m_pageno, 3);
                }
            }, delay);
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                PDFUtils.repositionOverlayViews(PDFDualLayout.this, m_doc, m_pageno);
            }
        }, delay);
    }

    @Override
    public boolean vFling(int x, int y, float dx, float dy, float dx_min, float dy_min) {
        // The first smart-zoom fling goes to ReaderHandler with the stored fling start and skips
        // the base fling. A call while the flag is still set clears it and falls through to the
        // base.
        if (ReaderHandler.mSmartZoomModeActive && !mFlingHandled) {
            mFlingHandled = true;
            ReaderHandler.handleSmartZoomFling(mContext, m_doc, PDFDualLayout.this, ReaderHandler.mFlingX,
                    ReaderHandler.mFlingY, dx, dy, dy_min);
            return true;
        } else {
            mFlingHandled = false;
        }
        return super.vFling(x, y, dx, dy, dx_min, dy_min);
    }

    @Override
    public void vMoveEnd() {
        // Overlays are repositioned before the base finishes the move. Then the smart listener
        // updates, except in right-left TV zoom, and text-to-speech readjusts.
        PDFUtils.repositionOverlayViews(PDFDualLayout.this, m_doc, m_pageno);
        super.vMoveEnd();
        if (!ReaderHandler.mRightLeftZoomTV && ReaderHandler.mSmartZoomModeActive) {
            ReaderHandler.updateSmartListener(m_doc, PDFDualLayout.this);
        }

        if (ReaderHandler.mTextToSpeechActive) {
            ReaderHandler.reAdjustAfterZoom(PDFDualLayout.this, m_pageno, 3);
        }
    }

    @Override
    protected void vFindGoto() {}

    /**
     * Stops any running scroll animation at once, and does nothing when there is no scroller.
     */
    void scrollAbort() {
        if (m_scroller != null) {
            m_scroller.abortAnimation();
            m_scroller.forceFinished(true);
        }
    }
}
