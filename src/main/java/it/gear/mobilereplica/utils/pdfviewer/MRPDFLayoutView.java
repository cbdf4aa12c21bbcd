/*
 * Extends the Radaee layout view to paint app overlays over rendered pages and to swap in a
 * dual-page layout for some view modes. onDraw lets the base render first. It then paints the
 * selected annotation outline, smart-zoom and text-to-speech highlights from ReaderHandler static
 * state, a tag corner marker, the search hit and a media popup, and finally asks PDFUtils to move
 * the popup. PDFOpen stores the document and builds the search paint that PDFSetView and the
 * drawing steps use. Touches are swallowed while the lock or consumed flag is set, and key-ups are
 * routed to ReaderHandler for zoom, left-right paging and back handling.
 */
package it.gear.mobilereplica.utils.pdfviewer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Page;
import com.radaee.reader.PDFLayoutView;
import com.radaee.util.CommonUtil;
import com.radaee.view.PDFLayout;
import com.radaee.view.VPage;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.utils.DataHolder;

public class MRPDFLayoutView extends PDFLayoutView {

    private Paint mSearchPaint;
    private float[] mSearchRect;
    private Document mDocument;
    private float[] mAnnotRect;
    private Page.Annotation mAnnot;
    private Paint mTagPaint;
    private float [] mTagRect;

    /**
     * When true, onTouchEvent reports touches as handled without passing them to the base view;
     * drawHighlights clears it on every frame while text-to-speech is active.
     */
    private boolean mEventConsumed = false;
    /**
     * Set through setLock; while true, touches are reported as handled and never reach the base
     * view.
     */
    private boolean mLockMode = false;

    public MRPDFLayoutView(Context context) {
        super(context);
    }

    public MRPDFLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(final Canvas c) {
        try {
            // The base renders the pages first so the overlays land on top; the popup is drawn
            // last, so its dimming rectangle covers the other overlays.
            super.onDraw(c);

            drawAnnot(c);
            drawHighlights(c);
            drawTagIndicator(c);
            drawSearchResultRect(c);
            drawPopup(c);

            final PDFLayout layout = m_layout;
            PDFUtils.moveUpdatePopup(mDocument, layout);

        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    @Override
    public void PDFOpen(final Document doc, final PDFLayoutListener listener) {
        this.mDocument = doc;
        mSearchPaint = new Paint();
        // Unpacks the packed ARGB int into its channels, e.g. 0x80FF0000 gives alpha 128, red 255,
        // green 0, blue 0.
        mSearchPaint.setARGB((Global.findPrimaryColor >> 24) & 0x0FF, (Global.findPrimaryColor >> 16) & 0x0FF,
                (Global.findPrimaryColor >> 8) & 0x0FF, Global.findPrimaryColor & 0x0FF);
        mSearchPaint.setStyle(Paint.Style.FILL);
        // The fields are set before the base opens the document.
        super.PDFOpen(doc, listener);
    }

    @Override
    public void PDFSetView(final int view) {
        super.PDFSetView(view);

        // Captures the document position under the view's top-left corner so the reader keeps its
        // place after the layout is replaced.
        PDFLayout.PDFPos pdfPos = null;
        if (m_layout != null) {
            pdfPos = m_layout.vGetPos(0, 0);
        }

        // The first entry of the bools array resource is passed as the third layout parameter for
        // every dual mode.
        final TypedArray bArray = getResources().obtainTypedArray(R.array.bools);
        final boolean single_page = bArray.getBoolean(0, false);
        boolean[] pedding;
        int np;
        // Modes 3, 4 and 6 replace the layout built by super with a PDFDualLayout; any other value
        // keeps the base layout. The flag array has one entry per page from GetPageCount, which
        // PDFDocument may override; it is all false for 3, all true for 4, and null for 6.
        switch (view) {
            case 3:
                final PDFDualLayout tmp3 = new PDFDualLayout(getContext());
                np = mDocument.GetPageCount();
                pedding = new boolean[np];
                for (int i = 0; i < np; i++) {
                    pedding[i] = false;
                }
                tmp3.vSetLayoutPara(null, pedding, single_page, false);
                m_layout = tmp3;
                break;
            case 4:
                final PDFDualLayout tmp4 = new PDFDualLayout(getContext());
                np = mDocument.GetPageCount();
                pedding = new boolean[np];
                for (int i = 0; i < np; i++) {
                    pedding[i] = true;
                }
                tmp4.vSetLayoutPara(null, pedding, single_page, false);
                m_layout = tmp4;
                break;
            case 6:
                final PDFDualLayout tmp6 = new PDFDualLayout(getContext());
                tmp6.vSetLayoutPara(null, null, single_page, false);
                m_layout = tmp6;
                break;
        }
        m_layout.vOpen(mDocument, this);

        // Width and height are zero until the view has been laid out; in that case resizing and
        // restoring the position are both skipped.
        if (getWidth() > 0 && getHeight() > 0) {
            m_layout.vResize(getWidth(), getHeight());
            if (pdfPos != null) {
                // Restores the saved top-left position, then vMoveEnd, which in PDFDualLayout also
                // repositions overlay views and refreshes the smart-zoom and text-to-speech state.
                m_layout.vSetPos(0, 0, pdfPos);
                m_layout.vMoveEnd();
            }
        }

        invalidate();
    }

    @Override
    public void PDFRemoveAnnot() {
        // Base removal runs first; the extra cleanup happens only when setAnnot stored an
        // annotation. It removes that annotation from its page, redraws the page and leaves
        // annotation mode.
        super.PDFRemoveAnnot();
        if (mAnnot != null) {
            mAnnot.RemoveFromPage();
            mAnnot = null;
            refreshCurrentPage();
            PDFEndAnnot();
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        // With no layout the result is always false, so touches are ignored until a view mode has
        // been set up.
        return m_layout != null && (mEventConsumed || mLockMode || super.onTouchEvent(ev));
    }

    /**
     * Converts the annotation's page rectangle into view coordinates once, at call time. Later
     * scrolling or zooming is not reflected until this is called again. Index 3 maps to the view's
     * top edge and the original index 1, saved first because it is overwritten, maps to the bottom
     * edge. Subtracting vGetX and vGetY removes the scroll offset. A null annotation stops the
     * outline from being drawn.
     */
    public void setAnnot(final Page.Annotation mAnnot, final int pageno) {
        this.mAnnot = mAnnot;
        if (mAnnot != null) {
            mAnnotRect = mAnnot.GetRect();
            final float top = mAnnotRect[1];
            final VPage vp = m_layout.vGetPage(pageno);
            mAnnotRect[0] = vp.GetVX(mAnnotRect[0]) - m_layout.vGetX();
            mAnnotRect[1] = vp.GetVY(mAnnotRect[3]) - m_layout.vGetY();
            mAnnotRect[2] = vp.GetVX(mAnnotRect[2]) - m_layout.vGetX();
            mAnnotRect[3] = vp.GetVY(top) - m_layout.vGetY();
        }
    }

    public void setLock(final boolean lock) {
        this.mLockMode = lock;
    }

    public void setEventConsumed(final boolean value) {
        this.mEventConsumed = value;
    }

    public void setSearchResultRect(final float[] bounds) {
        this.mSearchRect = bounds;
    }

    /**
     * The paint is rebuilt in red on each call, and its stroke width is set at draw time. The
     * fifth element of tagRect holds the page number the tag belongs to.
     */
    public void setTagRect(final float[] tagRect) {
        this.mTagRect = tagRect;
        mTagPaint = new Paint();
        mTagPaint.setColor(Color.RED);
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        // Media play and pause keys open the outline. Up and down zoom in or out (up passes true).
        // Left and right page through the document, and center is swallowed. Back is offered to
        // ReaderHandler before the base view.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                CommonUtil.showPDFOutlines(this, getContext());
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return ReaderHandler.startZoom(keyCode == KeyEvent.KEYCODE_DPAD_UP, this, m_layout, mDocument);
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return ReaderHandler.handleRightLeftNavigationNew(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT, this, m_layout);
            case KeyEvent.KEYCODE_DPAD_CENTER:
                return true;
            case KeyEvent.KEYCODE_BACK:
                return ReaderHandler.handleBack(this, m_layout) || super.onKeyUp(keyCode, event);
        }
        return super.onKeyUp(keyCode, event);
    }

    public PDFLayout getPDFLayout() {
        return m_layout;
    }

    /**
     * Zooms back to factor 1.0, passing the layout center and the top-left position; for a
     * 1080x1920 layout, w2 and h2 are 540 and 960.
     */
    public void resetScale() {
        final int w2 = m_layout.vGetWidth() / 2;
        final int h2 = m_layout.vGetHeight() / 2;
        m_layout.vZoomSet(w2, h2, m_layout.vGetPos(0, 0), 1.0f);
        invalidate();
    }

    private void drawAnnot(final Canvas c) {
        if (mAnnot != null) {
            // A 2 px stroke in half-transparent black, built anew on each frame.
            final Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            paint.setARGB(128, 0, 0, 0);
            c.drawRect(mAnnotRect[0], mAnnotRect[1], mAnnotRect[2], mAnnotRect[3], paint);
        }
    }

    private void drawHighlights(final Canvas c) {
        try {
            // The smart-zoom paragraph box is drawn only when the layout is at or below its
            // minimum scale, that is fully zoomed out.
            if (ReaderHandler.mSmartZoomModeActive && ReaderHandler.mParaRect != null && m_layout != null
                        && m_layout.vGetScale() <= m_layout.vGetMinScale()) {
                c.drawRect(ReaderHandler.mParaRect[0], ReaderHandler.mParaRect[1], ReaderHandler.mParaRect[2],
                        ReaderHandler.mParaRect[3], ReaderHandler.mHighlightPaint);
            }

            if (ReaderHandler.mTextToSpeechActive) {
                // Clears the consumed flag on every frame while text-to-speech runs, so touches
                // reach the base view again.
                setEventConsumed(false);
                if (ReaderHandler.mTtsParaRect != null) {
                    c.drawRect(ReaderHandler.mTtsParaRect[0], ReaderHandler.mTtsParaRect[1], ReaderHandler.mTtsParaRect[2],
                            ReaderHandler.mTtsParaRect[3], ReaderHandler.mTextToSpeechPaint);
                }

                if (ReaderHandler.mSecondParaRect != null) {
                    c.drawRect(ReaderHandler.mSecondParaRect[0], ReaderHandler.mSecondParaRect[1], ReaderHandler.mSecondParaRect[2],
                            ReaderHandler.mSecondParaRect[3], ReaderHandler.mTextToSpeechPaint);
                }
            }
        } catch (final Exception e) {
            e.getMessage();
        }
    }

    private void drawSearchResultRect(final Canvas c) {
        try {
            // The search rectangle is mapped to view coordinates on every frame, with the same
            // vertical flip as setAnnot, so it follows scroll and zoom. It is always placed on the
            // current page.
            if (mSearchRect != null) {
                final float[] rect = new float[4];
                final VPage vpage = m_layout.vGetPage(PDFGetCurrPage());
                rect[0] = vpage.GetVX(mSearchRect[0]) - m_layout.vGetX();
                rect[1] = vpage.GetVY(mSearchRect[3]) - m_layout.vGetY();
                rect[2] = vpage.GetVX(mSearchRect[2]) - m_layout.vGetX();
                rect[3] = vpage.GetVY(mSearchRect[1]) - m_layout.vGetY();
                c.drawRect(rect[0], rect[1], rect[2], rect[3], mSearchPaint);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    private void drawPopup(final Canvas c) {
        try {
            if (PDFUtils.sPopupAnnot != null) {
                // Needs both a popup annotation in PDFUtils and a bitmap in DataHolder. The whole
                // view is dimmed with black at the popup's alpha, then the bitmap is drawn at the
                // popup's left and top.
                if (m_layout != null && DataHolder.mMediaBitmap != null) {
                    Paint alphaPaint = new Paint();
                    alphaPaint.setColor(Color.argb(PDFUtils.sPopupAnnot.mAlpha, 0, 0, 0));
                    c.drawRect(0, 0, getWidth(), getHeight(), alphaPaint);

                    Paint paint = new Paint();
                    paint.setFilterBitmap(true);
                    c.drawBitmap(DataHolder.mMediaBitmap, PDFUtils.sPopupAnnot.mLeft, PDFUtils.sPopupAnnot.mTop, paint);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void drawTagIndicator(final Canvas c) {
        // The fifth element is the tag's page and is compared as a float; the marker appears only
        // on the current page. It draws a corner: a horizontal line to the right and a vertical
        // line downward, both starting a border's width left of the tag. For a page width of 600
        // at scale 2, length is 300, border is 30 and stroke is 3.6 (never below 1.8).
        if (mTagRect != null && PDFGetCurrPage() == mTagRect[4]) {
            final float[] rect = new float[4];
            final VPage vpage = m_layout.vGetPage(PDFGetCurrPage());
            rect[0] = vpage.GetVX(mTagRect[0]) - m_layout.vGetX();
            rect[1] = vpage.GetVY(mTagRect[3]) - m_layout.vGetY();

            mTagPaint.setStrokeWidth(Math.max(m_layout.vGetScale() * 1.8f, 1.8F));
            final float length = mDocument.GetPageWidth(PDFGetCurrPage()) / 4 * m_layout.vGetScale();
            final float border = mDocument.GetPageWidth(PDFGetCurrPage()) / 40 * m_layout.vGetScale();

            c.drawLine(rect[0] - border, rect[1], rect[0] + length, rect[1], mTagPaint);
            c.drawLine(rect[0] - border, rect[1], rect[0] - border, rect[1] + length, mTagPaint);
        }
    }
}
