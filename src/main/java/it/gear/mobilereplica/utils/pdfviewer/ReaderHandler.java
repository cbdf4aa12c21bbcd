package it.gear.mobilereplica.utils.pdfviewer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;
import com.radaee.view.PDFLayout;
import com.radaee.view.VPage;

import it.gear.mobilereplica.base.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reading aids of the PDF viewer: the smart zoom onto the text block under a double tap (then block
 * by block on fling), the DPAD zoom and panning on TV, and the text-to-speech of the page's blocks.
 * A block is a run of text lines that overlap horizontally and follow each other closely.
 */
public class ReaderHandler {

    private static final String UTTERANCE_ID = "ReaderHandler";
    /** Room left around a zoomed block, in page points. */
    private static final float MARGIN = 8;
    /** Below this zoom a block is too wide to be worth a smart zoom. */
    private static final float MIN_SMART_ZOOM = 1.1f;

    /** Told which block the smart zoom shows (MirrorImageView). */
    public interface SmartZoomListener {
        /** @param uiRect the block in page points, origin at the top left of the page */
        void onUpdateUiListener(float[] uiRect);
    }

    /** Told when the text-to-speech stops; it is called off the UI thread. */
    public interface OnTextToSpeechStoppedListener {
        void OnTextToSpeechStopped();
    }

    public static boolean mSmartZoomModeActive;
    /** Set while the TV user pans a zoomed page: the layout then moves freely across pages. */
    public static boolean mRightLeftZoomTV;
    public static boolean mTextToSpeechActive;
    /** Where the last fling started, in view pixels. */
    public static float mFlingX, mFlingY;
    /** Highlights in view pixels (left, top, right, bottom); null when none. */
    public static float[] mParaRect, mSecondParaRect, mTtsParaRect;
    public static Paint mHighlightPaint = newPaint(0x40FF0000);
    public static Paint mTextToSpeechPaint = newPaint(0x400000FF);

    private static SmartZoomListener sSmartZoomListener;
    private static Document sBlocksDoc;
    private static int sBlocksPage = -1;
    private static List<Block> sBlocks;

    private static TextToSpeech sTts;
    private static OnTextToSpeechStoppedListener sTtsListener;
    private static PDFLayout sTtsLayout;
    private static View sTtsView;
    private static List<Block> sTtsBlocks;
    private static int sTtsPage, sTtsBlock, sTtsNext, sTtsMargin;
    /** The block read and, when it runs on in the next block, that one too (page points). */
    private static float[][] sTtsRects;

    /** A block of text lines: its box in page points (left, bottom, right, top) and its text. */
    private static class Block {
        final float[] rect;
        String text;

        Block(float[] rect, String text) {
            this.rect = rect;
            this.text = text;
        }
    }

    private static Paint newPaint(int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        return paint;
    }

    /**
     * Zooms onto the text block under pos so that it fills the view width, and shows the page in the
     * mirror view.
     * @param index the block to show, counted from the one under pos
     * @return false when there is no block or it is too wide: the caller then zooms normally
     */
    public static boolean startSmartZoom(int index, MRPDFLayoutView view, PDFLayout layout, PDFLayout.PDFPos pos) {
        if (pos == null) {
            return false;
        }
        Document doc = view.PDFGetDoc();
        List<Block> blocks = getBlocks(doc, pos.pageno);
        int i = blockAt(blocks, pos.x, pos.y) + index;
        if (i < 0 || i >= blocks.size()) {
            return false;
        }
        layout.vZoomStart(); // lets the layout move horizontally; the caller ends the zoom
        if (!zoomOnBlock(layout, pos.pageno, blocks.get(i))) {
            return false;
        }
        mSmartZoomModeActive = true;
        showMirror(view, doc, pos.pageno);
        updateSmartListener(doc, layout);
        return true;
    }

    /** Leaves the smart zoom (and the TV panning): hides the mirror and the highlight. */
    public static void exitSmartMode() {
        if (sSmartZoomListener instanceof View) {
            ((View) sSmartZoomListener).setVisibility(View.GONE);
        }
        sSmartZoomListener = null;
        mSmartZoomModeActive = false;
        mRightLeftZoomTV = false;
        mParaRect = null;
    }

    /** Makes the block nearest to the top of the view the highlighted one and tells the listener. */
    public static void updateSmartListener(Document doc, PDFLayout layout) {
        PDFLayout.PDFPos pos = layout.vGetPos(layout.vGetWidth() / 2, 0);
        if (pos == null) {
            return;
        }
        List<Block> blocks = getBlocks(doc, pos.pageno);
        int i = blockAt(blocks, pos.x, pos.y);
        if (i < 0) {
            return;
        }
        float[] r = blocks.get(i).rect;
        mParaRect = toView(layout, pos.pageno, r, 0);
        if (sSmartZoomListener != null) {
            float h = doc.GetPageHeight(pos.pageno);
            sSmartZoomListener.onUpdateUiListener(new float[]{r[0], h - r[3], r[2], h - r[1]});
        }
    }

    /**
     * Shows the next block (fling up or left) or the previous one instead of a free fling; at the
     * first or last block of the page nothing moves.
     * @param flingX where the fling started, in view pixels (mFlingX, mFlingY): its block is the reference
     * @param dx the finger move of the fling (with dy, the larger one gives the direction)
     * @param dyMin the vertical speed (unused)
     */
    public static void handleSmartZoomFling(Context context, Document doc, PDFLayout layout, float flingX, float flingY,
                                            float dx, float dy, float dyMin) {
        PDFLayout.PDFPos pos = layout.vGetPos((int) flingX, (int) flingY);
        if (pos == null) {
            return;
        }
        List<Block> blocks = getBlocks(doc, pos.pageno);
        int i = blockAt(blocks, pos.x, pos.y) + ((Math.abs(dy) > Math.abs(dx) ? dy : dx) < 0 ? 1 : -1);
        if (i >= 0 && i < blocks.size()) {
            layout.vZoomStart();
            zoomOnBlock(layout, pos.pageno, blocks.get(i));
            layout.vZoomEnd();
        }
    }

    /**
     * Maps the highlights of the block read aloud onto the view again after a zoom or a scroll.
     * @param pageNo the page shown (the highlights stay on the page being read)
     * @param margin room around the highlights, in view pixels
     */
    public static void reAdjustAfterZoom(PDFLayout layout, int pageNo, int margin) {
        float[][] rects = sTtsRects;
        if (rects == null) {
            return;
        }
        mTtsParaRect = toView(layout, sTtsPage, rects[0], margin);
        mSecondParaRect = rects.length > 1 ? toView(layout, sTtsPage, rects[1], margin) : null;
    }

    /**
     * TV: zooms in or out by Global.zoomStep around the middle of the view; the first step in
     * starts at the top left of the current page.
     * @return false when the zoom cannot change
     */
    public static boolean startZoom(boolean zoomIn, MRPDFLayoutView view, PDFLayout layout, Document doc) {
        float step = Math.abs(Global.zoomStep);
        float zoom = Math.max(1, Math.min(layout.vGetZoom() + (zoomIn ? step : -step), Global.layoutZoomLevel));
        if (zoom == layout.vGetZoom()) {
            return false;
        }
        int x = layout.vGetWidth() / 2;
        int y = layout.vGetHeight() / 2;
        PDFLayout.PDFPos pos = layout.vGetPos(x, y);
        if (layout.vGetZoom() <= 1) {
            if (pos == null) pos = new PDFLayout.PDFPos();
            pos.pageno = view.PDFGetCurrPage();
            pos.x = 0;
            pos.y = doc.GetPageHeight(pos.pageno);
            x = y = 0;
        }
        layout.vZoomStart();
        layout.vZoomSet(x, y, pos, zoom);
        layout.vZoomEnd();
        if (zoom <= 1) {
            exitSmartMode();
        }
        view.invalidate();
        return true;
    }

    /**
     * TV: while zoomed, moves by most of the view width to the right or left, across pages.
     * @return false when not zoomed
     */
    public static boolean handleRightLeftNavigationNew(boolean right, MRPDFLayoutView view, PDFLayout layout) {
        if (layout.vGetScale() <= layout.vGetMinScale()) {
            return false;
        }
        mRightLeftZoomTV = true;
        int step = layout.vGetWidth() * 4 / 5;
        layout.vSetX(layout.vGetX() + (right ? step : -step));
        layout.vMoveEnd();
        view.invalidate();
        return true;
    }

    /** Leaves the zoom and the smart zoom. @return false when neither was on */
    public static boolean handleBack(MRPDFLayoutView view, PDFLayout layout) {
        if (!mSmartZoomModeActive && layout.vGetScale() <= layout.vGetMinScale()) {
            return false;
        }
        exitSmartMode();
        int x = layout.vGetWidth() / 2;
        int y = layout.vGetHeight() / 2;
        layout.vZoomStart();
        layout.vZoomSet(x, y, layout.vGetPos(x, y), 1);
        layout.vZoomEnd();
        view.invalidate();
        return true;
    }

    /**
     * Reads the page aloud from the block under pos to the end of the page, highlighting the block
     * read. mTextToSpeechActive is set at once; a page without text stops (and tells the listener)
     * once the engine is ready.
     * @param language the language or country code
     * @param margin room around the highlights, in view pixels
     * @param listener told when the reading stops by itself
     */
    public static void startTextToSpeech(PDFLayout layout, PDFLayout.PDFPos pos, Document doc, final String language,
                                         Context context, int margin, OnTextToSpeechStoppedListener listener) {
        stopTextToSpeech(null);
        sTtsBlocks = getBlocks(doc, pos.pageno);
        sTtsBlock = Math.max(0, blockAt(sTtsBlocks, pos.x, pos.y)); // none on a page without text: speakNext stops
        mTextToSpeechActive = true;
        sTtsLayout = layout;
        sTtsPage = pos.pageno;
        sTtsMargin = margin;
        sTtsListener = listener;
        sTtsView = ((Activity) context).findViewById(R.id.pdf_layout);
        sTts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (!mTextToSpeechActive) {
                    return;
                }
                if (status != TextToSpeech.SUCCESS) {
                    stopTextToSpeech(sTtsListener);
                    return;
                }
                if (language != null) {
                    sTts.setLanguage(new Locale(language));
                }
                sTts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {
                    }

                    @Override
                    public void onDone(String utteranceId) {
                        sTtsBlock = sTtsNext;
                        speakNext();
                    }

                    @Override
                    public void onError(String utteranceId) {
                        stopTextToSpeech(sTtsListener);
                    }
                });
                speakNext();
            }
        });
    }

    /** Stops the reading and clears its highlights. @param listener told of the stop, may be null */
    public static void stopTextToSpeech(OnTextToSpeechStoppedListener listener) {
        if (sTts != null) {
            sTts.stop();
            sTts.shutdown();
            sTts = null;
        }
        mTextToSpeechActive = false;
        sTtsRects = null;
        mTtsParaRect = null;
        mSecondParaRect = null;
        if (listener != null) {
            listener.OnTextToSpeechStopped();
        }
    }

    /** Reads block sTtsBlock, with the next one when the sentence runs on; stops after the last one. */
    private static void speakNext() {
        if (!mTextToSpeechActive) {
            return;
        }
        if (sTtsBlock >= sTtsBlocks.size()) {
            stopTextToSpeech(sTtsListener);
            return;
        }
        Block block = sTtsBlocks.get(sTtsBlock);
        String text = block.text;
        sTtsNext = sTtsBlock + 1;
        sTtsRects = new float[][]{block.rect};
        if (sTtsNext < sTtsBlocks.size() && !text.matches(".*[.!?:;]$")) {
            Block second = sTtsBlocks.get(sTtsNext++);
            text += " " + second.text;
            sTtsRects = new float[][]{block.rect, second.rect};
        }
        reAdjustAfterZoom(sTtsLayout, sTtsPage, sTtsMargin);
        sTtsView.postInvalidate();
        sTts.speak(text, TextToSpeech.QUEUE_FLUSH, null, UTTERANCE_ID);
    }

    /** Zooms so that the block fills the view width, its top left corner at the top left of the view. */
    private static boolean zoomOnBlock(PDFLayout layout, int pageno, Block block) {
        float zoom = layout.vGetWidth() / ((block.rect[2] - block.rect[0] + 2 * MARGIN) * layout.vGetMinScale());
        if (zoom < MIN_SMART_ZOOM) {
            return false;
        }
        PDFLayout.PDFPos pos = new PDFLayout.PDFPos();
        pos.pageno = pageno;
        pos.x = block.rect[0] - MARGIN;
        pos.y = block.rect[3] + MARGIN;
        layout.vZoomSet(0, 0, pos, zoom);
        return true;
    }

    /** Renders the page into the mirror view (R.id.pdf_view_mirror beside the reader) and shows it. */
    private static void showMirror(View view, Document doc, int pageno) {
        MirrorImageView mirror = (MirrorImageView) ((View) view.getParent()).findViewById(R.id.pdf_view_mirror);
        ViewGroup.LayoutParams lp = mirror.getLayoutParams();
        float pw = doc.GetPageWidth(pageno);
        float ph = doc.GetPageHeight(pageno);
        float scale = Math.min(lp.width / pw, lp.height / ph);
        Bitmap bmp = Bitmap.createBitmap((int) (pw * scale), (int) (ph * scale), Bitmap.Config.ARGB_8888);
        Page page = doc.GetPage(pageno);
        page.RenderToBmp(bmp, new Matrix(scale, -scale, 0, bmp.getHeight()));
        page.Close();
        mirror.setScaleType(ImageView.ScaleType.FIT_START);
        mirror.setImageBitmap(bmp);
        mirror.setScaleRatio(scale, scale);
        mirror.setVisibility(View.VISIBLE);
        sSmartZoomListener = mirror;
    }

    /** A rectangle in page points mapped to view pixels (left, top, right, bottom), grown by margin. */
    private static float[] toView(PDFLayout layout, int pageno, float[] r, int margin) {
        VPage vp = layout.vGetPage(pageno);
        if (vp == null) {
            return null;
        }
        return new float[]{vp.GetVX(r[0]) - layout.vGetX() - margin, vp.GetVY(r[3]) - layout.vGetY() - margin,
                vp.GetVX(r[2]) - layout.vGetX() + margin, vp.GetVY(r[1]) - layout.vGetY() + margin};
    }

    /** The index of the block holding the page point, or of the nearest one; -1 when there is none. */
    private static int blockAt(List<Block> blocks, float x, float y) {
        int best = -1;
        float bestDist = Float.MAX_VALUE;
        for (int i = 0; i < blocks.size(); i++) {
            float[] r = blocks.get(i).rect;
            float dx = Math.max(Math.max(r[0] - x, x - r[2]), 0);
            float dy = Math.max(Math.max(r[1] - y, y - r[3]), 0);
            if (dx * dx + dy * dy < bestDist) {
                bestDist = dx * dx + dy * dy;
                best = i;
            }
        }
        return best;
    }

    /** The text blocks of a page in reading order (that of the page text); the last page asked is kept. */
    private static List<Block> getBlocks(Document doc, int pageno) {
        if (doc == sBlocksDoc && pageno == sBlocksPage) {
            return sBlocks;
        }
        List<Block> blocks = new ArrayList<>();
        Page page = doc.GetPage(pageno);
        page.ObjsStart();
        int count = page.ObjsGetCharCount();
        String text = page.ObjsGetString(0, count);
        float[] r = new float[4];
        float[] line = null;
        Block block = null;
        int from = 0;
        for (int i = 0; i <= count; i++) {
            if (i < count && text.charAt(i) != '\n') {
                page.ObjsGetCharRect(i, r);
                if (r[2] > r[0]) {
                    line = line == null ? r.clone() : union(line, r);
                }
                continue;
            }
            if (line != null) {
                String str = text.substring(from, i).trim();
                float gap = block == null ? 0 : block.rect[1] - line[3];
                float h = line[3] - line[1];
                if (block != null && line[0] < block.rect[2] && line[2] > block.rect[0] && gap > -h / 2 && gap < h * 1.5f) {
                    union(block.rect, line);
                    block.text = block.text.endsWith("-") ? block.text.substring(0, block.text.length() - 1) + str
                            : block.text + " " + str;
                } else {
                    block = new Block(line, str);
                    blocks.add(block);
                }
            }
            line = null;
            from = i + 1;
        }
        page.Close();
        sBlocksDoc = doc;
        sBlocksPage = pageno;
        sBlocks = blocks;
        return blocks;
    }

    private static float[] union(float[] a, float[] b) {
        a[0] = Math.min(a[0], b[0]);
        a[1] = Math.min(a[1], b[1]);
        a[2] = Math.max(a[2], b[2]);
        a[3] = Math.max(a[3], b[3]);
        return a;
    }
}
