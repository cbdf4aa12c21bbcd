/*
 * Static helpers for a PDF reader built on the Radaee library: they look up page annotations, map
 * PDF page coordinates to positions in the view, and manage ImageViews laid over the page. Slide
 * annotations share mOverlayViews and mSlideAnnotInfos, where a view's Integer tag is its
 * annotation index and a fling steps through image frames. Popups share mPopupView and mPopupInfo,
 * paired by a name string used as the view tag. Positions use the layout's current scroll offset
 * and scale, so the reposition methods must run again after the view scrolls or zooms. The caller
 * must create the popup lists before a popup is added.
 */
package it.gear.mobilereplica.utils.pdfviewer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.radaee.pdf.Document;
import com.radaee.pdf.Page;
import com.radaee.view.PDFLayout;
import com.radaee.view.VPage;

import it.gear.mobilereplica.controller.IssuesController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.model.FTS;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class PDFUtils {
    /**
     * Each view's tag is the Integer annotation index, which getOverlayView and
     * repositionOverlayViews read back.
     */
    static List<ImageView> mOverlayViews;
    static List<SlideAnnotInfo> mSlideAnnotInfos;
    static int mSlidePageNo;
    /**
     * Chooses which overlay and which SlideAnnotInfo handleOverlayViewFling steps.
     */
    static int mTouchedAnnotIndex;
    /**
     * Delay in milliseconds for removing overlay views: 0, or 10 when there were slide animations
     * to stop.
     */
    static int mAnnotSlideDelay;
    /**
     * Paired with mPopupInfo: a view's tag is the pName of its PopupAnnotInfo.
     */
    public static ArrayList<ImageView> mPopupView;
    public static ArrayList<PopupAnnotInfo> mPopupInfo;
    /**
     * Filled by parsePopupAnnot and prepareFloatingPopup for a single floating popup.
     */
    public static PopupAnnotInfo sPopupAnnot;
    public static boolean sJumpOpenQRValidation = false;
    public static boolean sFilterQRCollection = false;

    /**
     * Returns the first annotation whose popup subject equals subject. It returns null when there
     * is no match or when any call throws, and a null popup subject ends the search that way.
     */
    static Page.Annotation getAnnotationBySubject(Page page, String subject) {
        try {

            // Called before any annotation is read, as every method here does before GetAnnotCount
            // or GetAnnot.
            page.ObjsStart();
            for (int i = 0; i < page.GetAnnotCount(); i++) {
                Page.Annotation annot = page.GetAnnot(i);

                if (annot.GetPopupSubject().equals(subject)) {
                    return annot;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Collects the annotations whose URI contains "slide" in any letter case. It returns an empty
     * list when none match and null if a call throws. The page is not closed here.
     */
    static List<Page.Annotation> getSlideAnnotations(Page page) {

        try {
            page.ObjsStart();
            List<Page.Annotation> annotList  = new ArrayList<>();
            for (int i = 0; i < page.GetAnnotCount(); i++) {
                Page.Annotation annot = page.GetAnnot(i);

                if (annot.GetURI() != null && annot.GetURI().toLowerCase().contains("slide")) {

                    annotList.add(annot);
                }
            }

            return annotList;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    static List<String> parseSlideAnnotLink(String uri) {
        try {
            if (StringUtils.isNotEmpty(uri)) {
                String parameterUri = uri.substring(uri.lastIndexOf("/") + 1);
                return Arrays.asList(parameterUri.split("&"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Linear search by the unboxed Integer tag; untagged views are skipped and null means no view
     * has that index.
     */
    static ImageView getOverlayView(int annotIndex) {
        if (mOverlayViews != null)
            for (ImageView overlayView : mOverlayViews) {
                if (overlayView.getTag() != null && (int) overlayView.getTag() == annotIndex) {
                    return overlayView;
                }
            }
        return null;
    }

    /**
     * Hit test in the parent layout's coordinates with edges included; when views overlap, the
     * first in list order wins.
     */
    static ImageView getTouchedOverlayView(float x, float y) {
        if (mOverlayViews != null)
            for (ImageView overlayView : mOverlayViews) {
                if (x >= overlayView.getX() && x <= (overlayView.getX() + overlayView.getWidth()) && y >= overlayView.getY() && y <= (overlayView.getY() + overlayView.getHeight())) {
                    return overlayView;
                }
            }
        return null;
    }

    /**
     * Acts only when slide infos exist: it stops each animation, empties the info list, then
     * removes every overlay view from the layout 10 ms later. new Handler() binds to the calling
     * thread's looper, so this must run on a looper thread such as the UI thread.
     */
    static void resetOverlayViews(final RelativeLayout mMainLayout) {
        try {
            mAnnotSlideDelay = 0;
            if (mSlideAnnotInfos != null && mSlideAnnotInfos.size() > 0) {
                for (SlideAnnotInfo slideAnnotInfo : mSlideAnnotInfos) {
                    slideAnnotInfo.mSlideAnimation.stop();
                }
                // Removing the list's own elements from itself empties it.
                mSlideAnnotInfos.removeAll(mSlideAnnotInfos);
                mAnnotSlideDelay = 10;
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (mOverlayViews != null) {
                            for (ImageView overlayView : mOverlayViews) {
                                mMainLayout.removeView(overlayView);
                            }
                            mOverlayViews.removeAll(mOverlayViews);
                        }
                    }
                }, mAnnotSlideDelay);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the page once, reads each tagged view's annotation rectangle by index, and moves the
     * view to match the current layout. The page is closed only when nothing throws.
     */
    static void repositionOverlayViews(PDFLayout mPdfLayout, Document mPdfDoc, int mPageNo) {
        try {
            if (mOverlayViews != null) {
                Page page = mPdfDoc.GetPage(mPageNo);
                page.ObjsStart();
                for (ImageView overlayView : mOverlayViews) {
                    if (overlayView.getTag() != null) {
                        Page.Annotation annotation = page.GetAnnot((int) overlayView.getTag());
                        float[] annotRect = annotation.GetRect();
                        setLayoutParams(mPdfLayout, overlayView, annotRect, mPageNo);
                    }
                }
                page.Close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites annotRect in place with view coordinates. If the mapped left and right are 50 and
     * 450, the view is 400 wide with leftMargin 50. If the right edge 450 passes a layout width of
     * 400, rightMargin becomes 400 - 450 = -50, so the view can run past the edge instead of
     * shrinking.
     */
    static void setLayoutParams(PDFLayout mPdfLayout, ImageView overlayView, float[] annotRect, int mPageNo) {

        float x = annotRect[0];
        float y = annotRect[1];
        float x2 = annotRect[2];
        float y2 = annotRect[3];
        VPage vpage = mPdfLayout.vGetPage(mPageNo);
        // PDF y axis points up, so top and bottom swap when mapped to view coordinates
        annotRect[0] = vpage.GetVX(x) - mPdfLayout.vGetX();
        annotRect[1] = vpage.GetVY(y2) - mPdfLayout.vGetY();
        annotRect[2] = vpage.GetVX(x2) - mPdfLayout.vGetX();
        annotRect[3] = vpage.GetVY(y) - mPdfLayout.vGetY();
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (annotRect[2] - annotRect[0]), (int) (annotRect[3] - annotRect[1]));
        lp.leftMargin = (int) annotRect[0];
        lp.topMargin = (int) annotRect[1];
        if (annotRect[2] > mPdfLayout.vGetWidth()) {
            lp.rightMargin = (int) (mPdfLayout.vGetWidth() - annotRect[2]);
        }
        if (annotRect[3] > mPdfLayout.vGetHeight()) {
            lp.bottomMargin = (int) (mPdfLayout.vGetHeight() - annotRect[3]);
        }
        overlayView.setLayoutParams(lp);
    }

    /**
     * Steps the touched slide one frame forward or back with wrap-around and shows the matching
     * image file. Resource numbers run from mSlideStartIndex to mSlideEndIndex inclusive, and
     * animation frame i is resource start + i.
     */
    static void handleOverlayViewFling(Context mContext, boolean slideNext, String mPdfFileName) {
        try {

            ImageView overlayView = getOverlayView(mTouchedAnnotIndex);
            if (overlayView != null && mSlideAnnotInfos != null) {
                for (SlideAnnotInfo slideAnnotInfo : mSlideAnnotInfos) {
                    if (slideAnnotInfo.mAnnotIndex == mTouchedAnnotIndex) {
                        if (slideAnnotInfo.mSlideAnimation != null) {
                            int selectedIndex;
                            //Get Current Index
                            int currrIndex = getCurrentFrameIndex(slideAnnotInfo.mSlideAnimation);
                            if (slideNext) {
                                // With start 3 and end 5 at frame 2 (resource 5), next gives 6,
                                // which wraps to 3 and selects frame 0. If the frame index is -1,
                                // next lands on start.
                                selectedIndex = (slideAnnotInfo.mSlideStartIndex + currrIndex + 1);
                                if (selectedIndex > slideAnnotInfo.mSlideEndIndex) {
                                    selectedIndex = slideAnnotInfo.mSlideStartIndex;
                                }
                            } else {
                                // From frame 0 with start 3, previous gives 2, which wraps to 5. A
                                // frame index of -1 gives start - 2, which also wraps to the end.
                                selectedIndex = (slideAnnotInfo.mSlideStartIndex + currrIndex - 1);
                                if (selectedIndex < slideAnnotInfo.mSlideStartIndex) {
                                    selectedIndex = slideAnnotInfo.mSlideEndIndex;
                                }
                            }
                            slideAnnotInfo.mSlideAnimation.selectDrawable(selectedIndex - slideAnnotInfo.mSlideStartIndex);
                            // The file name is the resource name followed by the absolute resource
                            // number, not the frame offset, and it is looked up in the issue's PDF
                            // folder.
                            overlayView.setImageDrawable(Drawable.createFromPath(Common.checkFileExtension(PDFController.getInstance().getAppPdfFolderPath(mContext, mPdfFileName), slideAnnotInfo.mResourceName + selectedIndex)));
                            overlayView.invalidate();
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches the current drawable by reference against each frame; returns -1 when it is not a
     * frame or when a call throws.
     */
    private static int getCurrentFrameIndex(AnimationDrawable animationDrawable) {
        try {
            Drawable mCurrentDrawable = animationDrawable.getCurrent();
            for (int i = 0; i < animationDrawable.getNumberOfFrames(); i++) {
                if (animationDrawable.getFrame(i) == mCurrentDrawable) {
                    return i;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Describes one slide annotation: its annotation index, its frames, and the inclusive range of
     * numbered image resources behind them.
     */
    static class SlideAnnotInfo {
        int mAnnotIndex;
        AnimationDrawable mSlideAnimation;
        String mResourceName;
        int mSlideStartIndex;
        int mSlideEndIndex;
        int mSlideDuration;
    }

    /**
     * The m fields describe the single popup, with percentages in PDF bottom-up terms. The p
     * fields describe one of several popups: page-size percentages measured from the top-left
     * corner, a pName matched against view tags, and the bitmap to show.
     */
    public static class PopupAnnotInfo {
        int mStyle;
        float mTop;
        float mLeft;
        float mTopPercent;
        float mLeftPercent;
        float mWidthPercent;
        int mPageNo;
        int mAlpha;
        boolean isShown;
        boolean isFull;
        String pName;
        float pLeft;
        float pRight;
        float pBottom;
        float pTop;
        Bitmap pBitmap;

        PopupAnnotInfo() {}
    }

    /**
     * Reads JSON from the text after the first "=" in uri. For
     * {"alpha":0.5,"top":"20%","left":"10%","width":"30%"}, mAlpha is round(127.5) = 128,
     * mTopPercent is 80 and mLeftPercent is 10. A missing alpha gives NaN, which rounds to 0. A
     * missing style, top, left or width gives 0. A parse failure is caught and leaves sPopupAnnot
     * partly filled.
     */
    static void parsePopupAnnot(Document mPdfDoc, String uri, int pageNo, PDFLayout mPdfLayout) {

        try {
            sPopupAnnot = new PopupAnnotInfo();
            sPopupAnnot.mPageNo = pageNo;

            JSONObject obj = new JSONObject(StringUtils.substringAfter(uri, "="));
            sPopupAnnot.mStyle = obj.optInt("style");
            sPopupAnnot.mAlpha = (int) Math.round(obj.optDouble("alpha") * 255d);


            // Top is given from the top of the page but PDF y grows upward, so it is flipped: 20%
            // from the top becomes 80% from the bottom.
            sPopupAnnot.mTopPercent = 100 - (StringUtils.isEmpty(obj.optString("top")) ? 0 : Float.valueOf(StringUtils.substringBefore(obj.optString("top"), "%")));
            sPopupAnnot.mLeftPercent = StringUtils.isEmpty(obj.optString("left")) ? 0 : Float.valueOf(StringUtils.substringBefore(obj.optString("left"), "%"));
            sPopupAnnot.mWidthPercent = StringUtils.isEmpty(obj.optString("width")) ? 0 : Float.valueOf(StringUtils.substringBefore(obj.optString("width"), "%"));

            prepareFloatingPopup(mPdfDoc, mPdfLayout);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Turns the stored percentages into PDF units and then into view offsets. It also rescales the
     * shared DataHolder.mMediaBitmap, which must be set beforehand. On a page 600 wide at width
     * 30% and layout scale 2, the width is 360 px, and a 200x100 bitmap gets height 360 * 100 /
     * 200 = 180.
     */
    private static void prepareFloatingPopup(Document mPdfDoc, PDFLayout mPdfLayout) {
        try {
            VPage vpage = mPdfLayout.vGetPage(sPopupAnnot.mPageNo);
            sPopupAnnot.mTop = (vpage.GetVY(sPopupAnnot.mTopPercent * mPdfDoc.GetPageHeight(sPopupAnnot.mPageNo) / 100)) - mPdfLayout.vGetY();
            sPopupAnnot.mLeft = (vpage.GetVX(sPopupAnnot.mLeftPercent * mPdfDoc.GetPageWidth(sPopupAnnot.mPageNo) / 100)) - mPdfLayout.vGetX();
            int width = DataHolder.mMediaBitmap.getWidth();
            int height = DataHolder.mMediaBitmap.getHeight();

            float scaledWidth = (sPopupAnnot.mWidthPercent * mPdfDoc.GetPageWidth(sPopupAnnot.mPageNo) * mPdfLayout.vGetScale() / 100);
            float scaledHeight = ((scaledWidth * height) / width);
            DataHolder.mMediaBitmap = Common.scaleBitmap(DataHolder.mMediaBitmap, scaledWidth, scaledHeight);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Places one popup image over the box given by its page percentages, tags the view with pName,
     * and tracks the view in mPopupView. It does not add tmpPopupInfo to mPopupInfo. Touching or
     * clicking the image removes the view and the first list entry in each list whose name
     * matches.
     */
    public static void prepareFloatingMultiplePopup(Context mContext, Document doc, final RelativeLayout mMainLayout, PDFLayout mPdfLayout, final PopupAnnotInfo tmpPopupInfo) {
        if (tmpPopupInfo != null && tmpPopupInfo.pName != null) {
            try {
                final ImageView popupImage = new ImageView(mContext);

                // Top and bottom percentages count from the top, so they are flipped for PDF's
                // bottom-up y: pTop 10 and pBottom 40 become 90 and 60, which is y 720 and 480 on
                // a page 800 high.
                float top = 100 - tmpPopupInfo.pTop;
                float bottom = 100 - tmpPopupInfo.pBottom;
                float left = tmpPopupInfo.pLeft;
                float right = tmpPopupInfo.pRight;

                VPage vpage = mPdfLayout.vGetPage(tmpPopupInfo.mPageNo);
                float x1 = (vpage.GetVX(left * doc.GetPageWidth(tmpPopupInfo.mPageNo) / 100)) - mPdfLayout.vGetX();
                float y1 = (vpage.GetVY(top * doc.GetPageHeight(tmpPopupInfo.mPageNo) / 100)) - mPdfLayout.vGetY();
                // x2 and y2 hold the box's width and height, not its far corner, because x1 and y1
                // are subtracted.
                float x2 = (vpage.GetVX(right * doc.GetPageWidth(tmpPopupInfo.mPageNo) / 100)) - mPdfLayout.vGetX() - x1;
                float y2 = (vpage.GetVY(bottom * doc.GetPageHeight(tmpPopupInfo.mPageNo) / 100)) - mPdfLayout.vGetY() - y1;

                int width = Math.round(x2);
                int height = Math.round(y2);

                RelativeLayout.LayoutParams popupLP1 = new RelativeLayout.LayoutParams(width, height);

                popupImage.setImageBitmap(tmpPopupInfo.pBitmap);
                popupImage.setTag(tmpPopupInfo.pName);
                popupImage.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        // The touch handler does the same removal as the click handler. Returning
                        // false leaves the event unconsumed.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            mMainLayout.removeView(view);
                            for (Iterator<ImageView> iterator = mPopupView.iterator(); iterator.hasNext(); ) {
                                ImageView value = iterator.next();
                                if (view.getTag().equals(value.getTag())) {
                                    iterator.remove();
                                    break;
                                }
                            }
                            for (Iterator<PopupAnnotInfo> iterator = mPopupInfo.iterator(); iterator.hasNext(); ) {
                                PopupAnnotInfo value = iterator.next();
                                if (view.getTag().equals(value.pName)) {
                                    iterator.remove();
                                    break;
                                }
                            }

                            return false;
                        }
                        return false;
                    }
                });
                popupImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mMainLayout.removeView(view);
                        for (Iterator<ImageView> iterator = mPopupView.iterator(); iterator.hasNext(); ) {
                            ImageView value = iterator.next();
                            if (view.getTag().equals(value.getTag())) {
                                iterator.remove();
                                break;
                            }
                        }
                        for (Iterator<PopupAnnotInfo> iterator = mPopupInfo.iterator(); iterator.hasNext(); ) {
                            PopupAnnotInfo value = iterator.next();
                            if (view.getTag().equals(value.pName)) {
                                iterator.remove();
                                break;
                            }
                        }
                    }
                });
                // The margins are taken from the box's top-left view position; addView follows,
                // and only then is the view added to mPopupView.
                popupLP1.topMargin = (int) y1;
                popupLP1.leftMargin = (int) x1;
                mMainLayout.addView(popupImage, popupLP1);
                mPopupView.add(popupImage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Moves each tracked popup view back to its info's top-left corner for the current scroll and
     * zoom, keeping the width and height already in its layout params. Once either list has
     * entries, both lists must be non-null.
     */
    public static void moveUpdatePopup(Document doc, PDFLayout mPdfLayout) {
        if (mPopupInfo != null && mPopupInfo.size() > 0 || mPopupView != null && mPopupView.size() > 0) {

            Log.d("MR POPUP", "mPopup is not empty");
            Log.d("MR POPUP", String.format("mPopupView %s", Integer.toString(mPopupView.size())));
            for (int i = 0; i < mPopupView.size(); i++) {

                Log.d("MR POPUP", String.format("mPopupView pName %s", mPopupView.get(i).getTag()));
                for (int j = 0; j < mPopupInfo.size(); j++) {
                    Log.d("MR POPUP", String.format("PopupInfo pName %s", mPopupInfo.get(j).pName));
                    // Reference equality works because each view's tag is set to the same pName
                    // String object as its info.
                    if (mPopupInfo.get(j).pName == mPopupView.get(i).getTag()) {
                        Log.d("MR POPUP", String.format("mPopupView draw %s", Integer.toString(i)));

                        RelativeLayout.LayoutParams popupLP1 = (RelativeLayout.LayoutParams) mPopupView.get(i).getLayoutParams();


                        float top = 100 - mPopupInfo.get(j).pTop;
                        float left = mPopupInfo.get(j).pLeft;

                        VPage vpage = mPdfLayout.vGetPage(mPopupInfo.get(j).mPageNo);
                        float y1 = (vpage.GetVY(top * doc.GetPageHeight(mPopupInfo.get(j).mPageNo) / 100)) - mPdfLayout.vGetY();
                        float x1 = (vpage.GetVX(left * doc.GetPageWidth(mPopupInfo.get(j).mPageNo) / 100)) - mPdfLayout.vGetX();

                        popupLP1.topMargin = (int) y1;
                        popupLP1.leftMargin = (int) x1;

                        Log.d("MR POPUP", String.format("mPopupView width %s", Integer.toString(popupLP1.width)));
                        Log.d("MR POPUP", String.format("mPopupView height %s", Integer.toString(popupLP1.height)));
                        mPopupView.get(i).setLayoutParams(popupLP1);
                    }
                }
            }
        }
    }

    /**
     * Hides every tracked view with GONE rather than removing it from its parent, then empties
     * both lists from the front.
     */
    public static void removeAllPopupsAndList(RelativeLayout layout) {
        if (mPopupView != null && mPopupView.size() > 0) {
            while(mPopupView.size() > 0){
                if (mPopupView != null && mPopupView.size() > 0) {
                    if(mPopupView.get(0) != null){
                        mPopupView.get(0).setVisibility(View.GONE);
                    }
                    mPopupView.remove(0);
                }
            }
        }

        if (mPopupInfo != null && mPopupInfo.size() > 0) {
            while(mPopupInfo.size() > 0){
                if (mPopupInfo != null && mPopupInfo.size() > 0) {
                    if(mPopupInfo.get(0) != null){
                        mPopupInfo.remove(0);
                    }
                }
            }
        }
    }

    /**
     * Detaches the popup views from the layout but keeps both lists, so moveUpdatePopup still
     * finds and repositions them.
     */
    public static void removeAllPopupsFromLayout(RelativeLayout layout) {
        if (mPopupView != null && mPopupView.size() > 0) {
            for (int i = 0; i < mPopupView.size(); i++) {
                if (mPopupView != null && mPopupView.size() > 0) {
                    layout.removeView(mPopupView.get(i));
                }
            }
        }
    }

    /**
     * Opens a just downloaded issue the way the library does (IssuesController.OpenPDF) after closing the
     * download dialog. The reader skips the QR check while sJumpOpenQRValidation is set (see
     * Common.processProduct); PDFViewerActivity.onBackPressed clears it.
     */
    public static void startPdfReader(Activity activity, Issue issue, FTS fts, ProgressDialog progressDialog) {
        // progressDialog must be non-null; it is dismissed only if it is still showing, before the
        // reader opens.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Passes the issue's id and the issue itself, with fts forwarded unchanged.
        IssuesController.OpenPDF(activity, issue.getId(), fts, issue);
    }
}
