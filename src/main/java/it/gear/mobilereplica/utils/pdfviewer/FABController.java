/*
 * Drives the PDF reader's floating action buttons through static methods. The boolean resource
 * reader_fab_menu_support chooses between two layouts: a collapsible FloatingActionsMenu, or
 * standalone buttons with separate text labels that fade in and out. The bookmark, note and video
 * buttons are updated from the current page supplied by the static ReaderListener.
 * setsReaderListener must run before initFab, because the label refresh reads the listener without
 * a null check. In menu mode, initFab must also run before updateAlpha or bringToFront, which use
 * the stored menu unchecked. updateActionMenu does nothing until initFab has stored the menu.
 */
package it.gear.mobilereplica.utils.pdfviewer;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.AttachmentsController;
import it.gear.mobilereplica.controller.DeviceStatController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.utils.Common;

public class FABController {

    /**
     * Standalone labels start at this faint alpha each time they are refreshed.
     */
    private static final float LABEL_INITIAL_ALPHA = 0.15f;
    public static final float LABEL_FINAL_ALPHA = 1.0f;

    /**
     * Supplies the current page and receives long-press notices; it is held statically, so it is
     * shared by every call.
     */
    private static ReaderListener sReaderListener;

    /**
     * Set by initFab and read by the other methods, so it refers to the most recently initialised
     * layout.
     */
    private static FloatingActionsMenu sActionMenu;

    public interface ReaderListener {

        int getReaderCurrentPage();

        void ignoreLongPressEvent();
    }

    public static void setsReaderListener(ReaderListener readerListener) {
        FABController.sReaderListener = readerListener;
    }

    /**
     * In menu mode, the first entry of R.array.bools picks the label side: true gives label
     * position 1 and false gives 0. The menu then refreshes its labels just before each expansion,
     * so they match the page shown at that moment. Otherwise the menu itself is hidden and the
     * standalone buttons are refreshed once, without animation.
     */
    public static void initFab(Context context, RelativeLayout parentLayout,
                               String bookPath) {
        sActionMenu = (FloatingActionsMenu) parentLayout.findViewById(R.id.floating_btn_actions);

        if (context.getResources().getBoolean(R.bool.reader_fab_menu_support)) {
            TypedArray a = context.getResources().obtainTypedArray(R.array.bools);
            boolean leftPositioning = a.getBoolean(0, false);
            if(leftPositioning){
                sActionMenu.setLabelPosition(1);
            }
            else{
                sActionMenu.setLabelPosition(0);
            }
            sActionMenu.setOnFloatingActionsMenuUpdateListener(
                    new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
                        @Override
                        public void onPreMenuExpanded() {
                            changeFloatingActionButtonsLabel(context, parentLayout, bookPath, false);
                        }

                        @Override
                        public void onMenuExpanded() {

                        }

                        @Override
                        public void onMenuCollapsed() {
                        }
                    });
        } else {
            sActionMenu.hide();
            changeFloatingActionButtonsLabel(context, parentLayout, bookPath, false);
        }
    }

    /**
     * Set Ui fab elements with labels according to current page number.
     *
     * @param context
     * @param parentLayout
     * @param bookPath
     * @param animate
     */
    private static void changeFloatingActionButtonsLabel(
            final Context context, View parentLayout, String bookPath, boolean animate) {
        // Throws if no ReaderListener has been set. Bookmarks and notes are queried with currPage
        // + 1, while the video file name uses currPage unchanged.
        int currPage = sReaderListener.getReaderCurrentPage();

        FloatingActionButton bookmarksFab;
        FloatingActionButton noteFab;
        // Each lookup uses the same flag to choose between the menu item id and the standalone
        // button id.
        final View addVideoFabLayout = parentLayout.findViewById(
                context.getResources().getBoolean(R.bool.reader_fab_menu_support) ? R.id.action_add_video : R.id.action_add_video_fab);
        final View playVideoFabLayout = parentLayout.findViewById(
                context.getResources().getBoolean(R.bool.reader_fab_menu_support) ? R.id.action_play_video : R.id.action_play_video_fab);
        final View deleteVideoFabLayout = parentLayout.findViewById(
                context.getResources().getBoolean(R.bool.reader_fab_menu_support) ? R.id.action_delete_video : R.id.action_delete_video_fab);

        bookmarksFab = (FloatingActionButton) parentLayout.findViewById(
                context.getResources().getBoolean(R.bool.reader_fab_menu_support) ? R.id.action_bookmarks : R.id.bookmarks_fab);
        noteFab = (FloatingActionButton) parentLayout.findViewById(
                context.getResources().getBoolean(R.bool.reader_fab_menu_support) ? R.id.action_note : R.id.note_fab);

        PDFController pdfController = PDFController.getInstance();
        // When a bookmark exists, the title offers removal, and the status colour is used for both
        // the normal and the pressed state.
        if (pdfController.doesBookmarkExists(context, bookPath, currPage + 1)) {
            bookmarksFab.setTitle(context.getString(R.string.menu_remove_bookmark));
            bookmarksFab.setColorNormalResId(R.color.floating_btn_status_changed);
            bookmarksFab.setColorPressedResId(R.color.floating_btn_status_changed);
        } else {
            bookmarksFab.setTitle(context.getString(R.string.menu_add_bookmark));
            bookmarksFab.setColorNormalResId(R.color.floating_btn_bg);
            bookmarksFab.setColorPressedResId(R.color.floating_btn_bg);
        }

        String toRemoveText = PDFController.getInstance().getPageNote(context, bookPath,
                currPage + 1);
        // A null or empty note counts as no note; any text switches the button to modify.
        if (toRemoveText == null || toRemoveText.equals("")) {
            noteFab.setTitle(context.getString(R.string.add_note));

            noteFab.setColorNormalResId(R.color.floating_btn_bg);
            noteFab.setColorPressedResId(R.color.floating_btn_bg);
        } else {
            noteFab.setTitle(context.getString(R.string.modify_note));

            noteFab.setColorNormalResId(R.color.floating_btn_status_changed);
            noteFab.setColorPressedResId(R.color.floating_btn_status_changed);
        }

        // Only the standalone layout has separate TextViews, so it copies the titles just set onto
        // them.
        if(!context.getResources().getBoolean(R.bool.reader_fab_menu_support)) {
            TextView bookmarksLabel = (TextView) parentLayout.findViewById(R.id.bookmarks_fab_label);
            bookmarksLabel.setText(bookmarksFab.getTitle());
            bookmarksLabel.setAlpha(LABEL_INITIAL_ALPHA);

            TextView notesLabel = (TextView) parentLayout.findViewById(R.id.note_fab_label);
            notesLabel.setText(noteFab.getTitle());
            notesLabel.setAlpha(LABEL_INITIAL_ALPHA);
        }

        // Video buttons are handled only on industrial devices, and their visibility changes only
        // while the action buttons are shown.
        if (DeviceStatController.isIndustrialDevice(context)) {
            if(isActionMenuShown(context, parentLayout)) {
                // Both checks must pass to offer play and delete. For example, bookPath
                // "/d/book.pdf" with currPage 3 looks for media "/d/book_3.mp4" and a video
                // attachment on page 4.
                if (PDFController.getInstance().doesMediaFileExist(context, bookPath,
                        bookPath.replace(".pdf", "") + "_" + currPage + ".mp4") &&
                        AttachmentsController.doesVideoExist(context, bookPath, currPage + 1)) {
                    addVideoFabLayout.setVisibility(View.GONE);
                    // Fading applies only to standalone buttons when animate is true; otherwise
                    // visibility changes at once.
                    if (animate && !context.getResources().getBoolean(R.bool.reader_fab_menu_support)) {
                        showHideAnimation(playVideoFabLayout, true);
                        showHideAnimation(deleteVideoFabLayout, true);
                    } else {
                        playVideoFabLayout.setVisibility(View.VISIBLE);
                        deleteVideoFabLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (animate && !context.getResources().getBoolean(R.bool.reader_fab_menu_support)) {
                        showHideAnimation(addVideoFabLayout, true);
                    } else {
                        addVideoFabLayout.setVisibility(View.VISIBLE);
                    }
                    playVideoFabLayout.setVisibility(View.GONE);
                    deleteVideoFabLayout.setVisibility(View.GONE);
                }
            }

            if(!context.getResources().getBoolean(R.bool.reader_fab_menu_support)) {
                // Prepare labels
                TextView addVideoLabel = (TextView) parentLayout.findViewById(R.id.add_video_fab_label);
                addVideoLabel.setText(R.string.add_video);
                addVideoLabel.setAlpha(LABEL_INITIAL_ALPHA);
                TextView playVideoLabel = (TextView) parentLayout.findViewById(R.id.play_video_fab_label);
                playVideoLabel.setText(R.string.play_video);
                playVideoLabel.setAlpha(LABEL_INITIAL_ALPHA);
                TextView removeVideoLabel = (TextView) parentLayout.findViewById(R.id.delete_video_fab_label);
                removeVideoLabel.setText(R.string.delete_video);
                removeVideoLabel.setAlpha(LABEL_INITIAL_ALPHA);
            }
        }

        // Unlike the page lookup above, this listener tolerates a null ReaderListener, because it
        // can fire after the listener has been cleared.
        View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (sReaderListener != null) {
                    sReaderListener.ignoreLongPressEvent();
                }

                return true;
            }
        };

        // Long presses on the buttons are consumed and reported to the reader
        bookmarksFab.setOnLongClickListener(onLongClickListener);
        noteFab.setOnLongClickListener(onLongClickListener);
        addVideoFabLayout.setOnLongClickListener(onLongClickListener);
        playVideoFabLayout.setOnLongClickListener(onLongClickListener);
        deleteVideoFabLayout.setOnLongClickListener(onLongClickListener);

        // Rebuilds the menu labels so the titles changed above are shown; it runs in both layouts.
        sActionMenu.createLabels();
    }

    /**
     * msgFromUIThread selects the action: 1 shows the buttons, 0 hides them, and 2 collapses the
     * menu or refreshes the standalone labels. Any other value does nothing.
     */
    public static void updateActionMenu(Context context, View parentLayout, String bookPath,
                                        int msgFromUIThread) {
        if (sActionMenu == null) {
            return;
        }
        switch (msgFromUIThread) {
            case 1:
                if (context.getResources().getBoolean(R.bool.reader_fab_menu_support)) {
                    sActionMenu.show();
                } else {
                    View actionBookMarksFab = parentLayout.findViewById(R.id.action_bookmarks_fab);
                    View actionNoteFab = parentLayout.findViewById(R.id.action_note_fab);
                    // showHideAnimation makes the buttons VISIBLE immediately. As a result, the
                    // refresh that follows sees them as shown and also fades in the matching video
                    // buttons.
                    showHideAnimation(actionBookMarksFab, true);
                    showHideAnimation(actionNoteFab, true);

                    changeFloatingActionButtonsLabel(context, parentLayout, bookPath, true);
                }
                break;
            case 0:
                if (context.getResources().getBoolean(R.bool.reader_fab_menu_support)) {
                    sActionMenu.hide();
                } else {
                    View actionBookMarksFab = parentLayout.findViewById(R.id.action_bookmarks_fab);
                    View actionNoteFab = parentLayout.findViewById(R.id.action_note_fab);
                    showHideAnimation(actionBookMarksFab, false);
                    showHideAnimation(actionNoteFab, false);
                    // Only video buttons that are currently visible are faded out. Each one
                    // becomes GONE when its 100 ms fade ends.
                    if (parentLayout.findViewById(R.id.action_add_video_fab).getVisibility() == View.VISIBLE) {
                        showHideAnimation(parentLayout.findViewById(R.id.action_add_video_fab), false);
                    }
                    if (parentLayout.findViewById(R.id.action_play_video_fab).getVisibility() == View.VISIBLE) {
                        showHideAnimation(parentLayout.findViewById(R.id.action_play_video_fab), false);
                    }
                    if (parentLayout.findViewById(R.id.action_delete_video_fab).getVisibility() == View.VISIBLE) {
                        showHideAnimation(parentLayout.findViewById(R.id.action_delete_video_fab), false);
                    }
                }
                break;
            case 2:
                if (context.getResources().getBoolean(R.bool.reader_fab_menu_support)) {
                    sActionMenu.collapse();
                } else {
                    changeFloatingActionButtonsLabel(context, parentLayout, bookPath, false);
                }
        }
    }

    public static boolean isActionMenuShown(Context context, View parentLayout) {
        if (context.getResources().getBoolean(R.bool.reader_fab_menu_support)) {
            // View.isShown is false when the menu or any of its ancestors is not visible.
            if (sActionMenu == null || !sActionMenu.isShown()) {
                return false;
            }
            return true;
        } else {
            // In the standalone layout, the bookmark button's visibility alone stands for the
            // whole set.
            View actionBookMarksFab = parentLayout.findViewById(R.id.action_bookmarks_fab);
            if (actionBookMarksFab.getVisibility() != View.VISIBLE) {
                return false;
            }
            return true;
        }
    }

    public static void updateAlpha(Context context, View parentLayout, float alpha) {
        if (context.getResources().getBoolean(R.bool.reader_fab_menu_support)) {
            // Requires initFab to have run; sActionMenu is not null-checked here.
            sActionMenu.setAlpha(alpha);
        } else {
            View actionBookMarksFab = parentLayout.findViewById(R.id.action_bookmarks_fab);
            View actionNoteFab = parentLayout.findViewById(R.id.action_note_fab);
            View actionAddVideoFab = parentLayout.findViewById(R.id.action_add_video_fab);
            View actionPlayVideoFab = parentLayout.findViewById(R.id.action_play_video_fab);
            View actionRemoveVideoFab = parentLayout.findViewById(R.id.action_delete_video_fab);

            actionBookMarksFab.setAlpha(alpha);
            actionNoteFab.setAlpha(alpha);
            actionAddVideoFab.setAlpha(alpha);
            actionPlayVideoFab.setAlpha(alpha);
            actionRemoveVideoFab.setAlpha(alpha);
        }
    }

    public static void bringToFront(Context context, View parentLayout) {
        // On TV devices the z-order is left unchanged.
        if (Common.isTV(context)) {
            return;
        }

        if (context.getResources().getBoolean(R.bool.reader_fab_menu_support)) {
            sActionMenu.bringToFront();
        } else {
            View actionBookMarksFab = parentLayout.findViewById(R.id.action_bookmarks_fab);
            View actionNoteFab = parentLayout.findViewById(R.id.action_note_fab);
            View actionAddVideoFab = parentLayout.findViewById(R.id.action_add_video_fab);
            View actionPlayVideoFab = parentLayout.findViewById(R.id.action_play_video_fab);
            View actionRemoveVideoFab = parentLayout.findViewById(R.id.action_delete_video_fab);

            actionBookMarksFab.bringToFront();
            actionNoteFab.bringToFront();
            actionAddVideoFab.bringToFront();
            actionPlayVideoFab.bringToFront();
            actionRemoveVideoFab.bringToFront();
        }
    }

    /**
     * Showing sets VISIBLE first so the fade from 0 to 1 over 500 ms can be drawn. Hiding fades
     * from 1 to 0 in 100 ms and only then sets GONE. Without that step the view would reappear at
     * full opacity once the animation ended, since an AlphaAnimation does not change the view's
     * own visibility or alpha.
     */
    private static void showHideAnimation(final View view, final boolean show) {
        if (show) view.setVisibility(View.VISIBLE);

        AlphaAnimation animation = new AlphaAnimation(show ? 0.0f : 1.0f,
                show ? 1.0f : 0.0f);

        animation.setDuration(show ? 500 : 100);

        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // After Hiding perform the operation
                if (!show)
                    view.setVisibility(View.GONE);
            }
        });

        view.startAnimation(animation);
    }

    public static void applyAnimation(final View view, float fromAlpha, final float toAlpha) {
        // The alpha property is set to the target first, so the view stays at toAlpha after the
        // 1000 ms animation has drawn the transition.
        view.setAlpha(toAlpha);
        AlphaAnimation animation = new AlphaAnimation(fromAlpha,
                toAlpha);

        animation.setDuration(1000);
        view.startAnimation(animation);
    }
}
