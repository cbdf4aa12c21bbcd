/*
 * Builds and fills the TV catalogue cards that show a Product or an Issue, with a title, a content
 * line and a cover image. Each bind resets the image to a placeholder, sets the texts, then picks
 * the first available cover source: bytes already on the item, a locally stored bitmap found by
 * the cover hash, a queued detail download, or a new DownloadCoverTask reported to the listener.
 * Covers found locally are saved back on the item as bytes, so the next bind of that item uses the
 * first source. The second loadCard overload stores a bitmap given with a task on the item and
 * reports that task finished. Card background colours are kept in fields shared by every card this
 * presenter creates.
 */
package it.gear.mobilereplica.tv.presenter;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.model.AbstractProduct;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.Product;
import it.gear.mobilereplica.tasks.DownloadCoverTask;
import it.gear.mobilereplica.tasks.EdicolaThreadPoolManager;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.glidetransformations.FillSpaceTransformation;

import org.apache.commons.lang3.StringUtils;

/**
 * A CardPresenter is used to generate Views and bind Objects to them on demand. It contains an ImageCardView.
 */
public class CardPresenter extends Presenter {

    /**
     * Optional receiver of cover-task creation and completion events; it may be null, and each use
     * is guarded by a null check.
     */
    private DownloadTaskListener mListener;
    /**
     * Holds -1 until onCreateViewHolder reads the real colours, so updateCardBackgroundColor must
     * not run before the first view is created.
     */
    private int mDefaultBackgroundColor = -1;
    private int mSelectedBackgroundColor = -1;

    /**
     * This interface allows to notify when a download task is created to retrieve cover image of an edicola card
     * and notify when the download task has finished.
     */
    public interface DownloadTaskListener {

        /**
         * Called to indicate that a download task has been created.
         * @param downloadCoverTask the download task object for retrieving the cover image
         */
        void onDownloadTaskCreated(DownloadCoverTask downloadCoverTask);

        /**
         * Called to indicate that a download task has been terminated.
         * @param downloadCoverTask the download task object for retrieving the cover image
         */
        void onDownloadTaskFinished(DownloadCoverTask downloadCoverTask);
    }

    public CardPresenter(DownloadTaskListener downloadListener) {
        mListener = downloadListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        // Both colours are read again from the parent's context each time a view is created, and
        // the new values apply to every card this presenter already made.
        mDefaultBackgroundColor = ContextCompat.getColor(parent.getContext(), R.color.tv_card_default_background);
        mSelectedBackgroundColor = ContextCompat.getColor(parent.getContext(), R.color.tv_card_selected_background);

        // Overriding setSelected keeps the card and its info area painted in the selected or
        // default colour whenever leanback changes selection.
        ImageCardView cardView = new ImageCardView(parent.getContext()) {
            @Override
            public void setSelected(boolean selected) {
                updateCardBackgroundColor(this, selected);
                super.setSelected(selected);
            }
        };

        // Lets the title wrap to two lines with a minimum height. It assumes the second child
        // holds the info_field view; any exception is printed and the card keeps its default title
        // layout.
        try {
            if (cardView.getChildCount() > 1 && cardView.getChildAt(1) != null) {
                TextView titleTextView = cardView.getChildAt(1).findViewById(R.id.info_field).findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setMinimumHeight(parent.getResources().getDimensionPixelSize(R.dimen.card_title_text_min_height));
                    titleTextView.setSingleLine(false);
                    titleTextView.setMaxLines(2);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Makes the card reachable with both the D-pad and touch focus.
        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        // Paints the unselected colour before first display; the colour fields were just set
        // above, so they are no longer -1.
        updateCardBackgroundColor(cardView, false);
        return new ViewHolder(cardView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        // Set the Title and Content of the ImageCardView
        loadCard(viewHolder, item);
    }

    /**
     * Binds one item to a card. The whole body runs inside one try, so a failure part way through
     * is printed and the card keeps whatever was set so far, at least the placeholder. Items that
     * are neither Product nor Issue get no text and no cover request.
     */
    public void loadCard(ViewHolder viewHolder, Object item) {

        try {
            byte[] cover = null;
            String coverCrc = null;
            String path = null;
            // Stays "-1" for a product without a last issue, since only the branches below
            // overwrite it.
            String coverHash = "-1";

            ImageCardView cardView = (ImageCardView) viewHolder.view;
            // Clears the image left over from a recycled card before any asynchronous load begins.
            cardView.getMainImageView().setImageResource(R.drawable.place_holder);

            if (item instanceof Product) {
                path = ((Product) item).getImageUrl();
                coverCrc = ((Product) item).getCoverCrc();
                cover = ((Product) item).getCover();
                if (((Product) item).getLastIssue() != null) {
                    coverHash = ((Product) item).getLastIssue().getLastIssueHash();
                }

                // When the load_issue_first_level flag is on and the product has exactly one issue
                // with details, the card shows that issue's title instead of the product's.
                if (cardView.getResources().getBoolean(R.bool.load_issue_first_level)
                        && ((Product) item).getIssuesCount() == 1
                        && ((Product) item).getProductDetails() != null) {

                    cardView.setTitleText(((Product) item).getProductDetails().getIssueTitle());
                }
                else {
                    cardView.setTitleText(((Product) item).getProductTitle());
                }

                updateProductCardContentText(cardView, (Product) item);
            }
            else if (item instanceof Issue) {
                coverHash = ((Issue) item).getLastIssueHash();
                cover = ((Issue) item).getCover();
                coverCrc = ((Issue) item).getCoverCrc();
                path = ((Issue) item).getImageUrl();

                String title = ((Issue) item).getIssueTitle();
                // A title "Spring" with suffix "EN" is shown as "Spring (EN)"; an empty or null
                // suffix leaves the title unchanged.
                if (StringUtils.isNotEmpty(((Issue) item).getIssueTitleSuffix())) {
                    title = title + " (" + ((Issue) item).getIssueTitleSuffix() + ")";
                }
                cardView.setTitleText(title);

                updateIssueCardContentText(cardView, (Issue) item);
            }

            // Set card size
            cardView.getMainImageView().setBackgroundColor(Color.WHITE);
            // Gives every card the same fixed image size from dimension resources, whatever the
            // cover's own size.
            Resources res = cardView.getResources();
            int width = res.getDimensionPixelSize(R.dimen.tv_card_width);
            int height = res.getDimensionPixelSize(R.dimen.tv_card_height);
            cardView.setMainImageDimensions(width, height);

            // Shared by all loads below: FillSpaceTransformation gets the image path, the
            // placeholder shows while loading and on error, and Glide skips its disk cache.
            RequestOptions options = new RequestOptions()
                    .transform(new FillSpaceTransformation(path))
                    .placeholder(R.drawable.place_holder)
                    .error(R.drawable.place_holder)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .priority(Priority.HIGH);

            // Cover bytes already held by the item are shown directly, and this path does not
            // check DataHolder.loadCard.
            if (cover != null) {
                Glide.with(cardView.getContext())
                        .load(cover)
                        .apply(options)
                        .into(cardView.getMainImageView());
            }
            else {
                // When this flag is false and the item has no cover bytes, nothing more is loaded
                // and the placeholder stays.
                if (DataHolder.loadCard) {

                    // The bitmap is loaded before the validity check, and both must pass for the
                    // local cover to be used.
                    Bitmap bitmap = Common.loadBitmap(cardView.getContext(), coverHash);

                    if (Common.isValid(cardView.getContext(), coverHash) && bitmap != null) {
                        if (item instanceof Product) {
                            if (((Product) item).getCover() == null) {
                                byte[] bitmapByteArray = Common.convertBitmapToByteArray(cardView.getContext(), bitmap);
                                ((Product) item).setCover(bitmapByteArray);
                            }
                        }
                        else if (item instanceof Issue) {
                            if (((Issue) item).getCover() == null) {
                                byte[] bitmapByteArray = Common.convertBitmapToByteArray(cardView.getContext(), bitmap);
                                ((Issue) item).setCover(bitmapByteArray);
                            }
                        }

                        Glide.with(cardView.getContext())
                                .load(bitmap)
                                .apply(options)
                                .into(cardView.getMainImageView());
                    }
                    else {
                        // An item whose details are still a placeholder gets a detail download
                        // queued instead of a cover download.
                        if (((AbstractProduct) item).getDetailStatus() == AbstractProduct.DetailStatus.PLACEHOLDER) {
                            if (item instanceof Product) {
                                EdicolaThreadPoolManager.getInstance().addProductDetailDownloadTask((Product) item, cardView.getContext(), 0);
                            }

                            if (item instanceof Issue) {
                                EdicolaThreadPoolManager.getInstance().addIssueDetailDownloadTask((Issue) item, cardView.getContext(), 0);
                            }
                        }
                        else {
                            // The task gets the image path, this presenter, the card, the item,
                            // the shared options and the cover CRC, and the listener is told about
                            // it right after it starts.
                            DownloadCoverTask downloadCoverTask = new DownloadCoverTask();
                            downloadCoverTask.execute(path, this, cardView, item, options, coverCrc);

                            if (mListener != null) {
                                mListener.onDownloadTaskCreated(downloadCoverTask);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts the bitmap to bytes once and stores them on the item, so later binds take the
     * cover-bytes path. The listener hears that the task finished only if the Glide call did not
     * throw.
     */
    public void loadCard(ImageCardView cardView, Object item, RequestOptions options, Bitmap bitmap, DownloadCoverTask downloadCoverTask) {

        byte[] bitmapByteArray = Common.convertBitmapToByteArray(cardView.getContext(), bitmap);
        if (item instanceof Product) {
            ((Product) item).setCover(bitmapByteArray);
            // A product's last issue gets the same bytes, so its issue card can also show the
            // cover without another download.
            if (((Product) item).getLastIssue() != null) {
                ((Product) item).getLastIssue().setCover(bitmapByteArray);
            }
        }
        else if (item instanceof Issue) {
            ((Issue) item).setCover(bitmapByteArray);
        }

        try {
            Glide.with(cardView.getContext())
                    .load(bitmap)
                    .apply(options)
                    .into(cardView.getMainImageView());

            if (mListener != null) {
                mListener.onDownloadTaskFinished(downloadCoverTask);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        ImageCardView cardView = (ImageCardView) viewHolder.view;
        cardView.setBadgeImage(null);
        // Remove references to images so that the garbage collector can free up memory
        cardView.setMainImage(null);
    }

    private void updateCardBackgroundColor(ImageCardView view, boolean selected) {
        // Reads the shared colour fields, so the result depends on the last onCreateViewHolder
        // call.
        int color = selected ? mSelectedBackgroundColor : mDefaultBackgroundColor;

        // Both background colors should be set because the view's
        // background is temporarily visible during animations.
        view.setBackgroundColor(color);
        view.findViewById(R.id.info_field).setBackgroundColor(color);
    }

    /**
     * Builds the product's content line in two stages: a first text (document count, archive
     * label, version or date), then optional size and version parts appended when
     * show_size_version is on.
     */
    private void updateProductCardContentText(ImageCardView cardView, Product item) {
        String contentText = "";
        if (cardView.getContext().getResources().getBoolean(R.bool.special_handle_docs_2_levels) &&
                item.getIssuesCount() > 1) {

            if (cardView.getContext().getResources().getBoolean(R.bool.show_doc_num)) {
                contentText = cardView.getContext().getString(R.string.available_documents, item.getIssuesCount());
            }
            else {
                contentText = cardView.getContext().getString(R.string.show_archive);
            }
        }
        else {
            if (cardView.getContext().getResources().getBoolean(R.bool.show_date_first_level)) {
                // Render styles with an ordinal below 3 and a non-empty version show the version;
                // any other last issue shows its date; no last issue leaves the text empty.
                if (item.getLastIssue() != null && item.getLastIssue().getRenderStyle().ordinal() < 3 &&
                        StringUtils.isNotEmpty(item.getLastIssue().getIssueVersion())) {
                    contentText = contentText + cardView.getContext().getString(R.string.version_number, item.getLastIssue().getIssueVersionToShow());
                }
                else if (item.getLastIssue() != null) {
                    contentText = Common.getStringFromDate(item.getLastIssue().getIssueDate());
                }
            }
        }

        // Size and version are added only for a product with exactly one issue, since they
        // describe that single document.
        if (cardView.getContext().getResources().getBoolean(R.bool.show_size_version)) {
            if (item.getDownloadSize() > 0 && item.getIssuesCount() == 1) {
                String dimensionFileStr = Common.formatFileSize(cardView.getContext(), item.getDownloadSize());

                if (StringUtils.isNotEmpty(dimensionFileStr)) {
                    // The download_size string carries a § marker that is replaced with the
                    // formatted size; an empty formatted size adds nothing.
                    contentText = contentText + cardView.getContext().getString(R.string.download_size).replace("§", "" + dimensionFileStr);
                }
            }

            if (cardView.getContext().getResources().getBoolean(R.bool.show_document_version_number) &&
                    item.getLastIssue() != null &&
                    StringUtils.isNotEmpty(item.getLastIssue().getIssueVersion()) &&
                    item.getIssuesCount() == 1) {

                // The version is joined with " - " only when text already exists, so a lone
                // version has no leading separator.
                contentText = contentText + (contentText.length() == 0 ? cardView.getContext().getString(R.string.version_number, item.getLastIssue().getIssueVersionToShow())
                                                                       : " - " + cardView.getContext().getString(R.string.version_number, item.getLastIssue().getIssueVersionToShow()));
            }
        }

        cardView.setContentText(contentText);
    }

    /**
     * Builds the issue's content line in order: size, then version, then the date section when
     * show_date_second_level is on.
     */
    private void updateIssueCardContentText(ImageCardView cardView, Issue item) {
        String contentText = "";
        if (cardView.getContext().getResources().getBoolean(R.bool.show_download_size_second_level) &&
                item.getPdfSize() > 0) {

            String dimensionFileStr = Common.formatFileSize(cardView.getContext(), item.getPdfSize());
            if (StringUtils.isNotEmpty(dimensionFileStr)) {
                contentText = contentText + cardView.getContext().getString(R.string.download_size).replace("§", "" + dimensionFileStr);
            }
        }

        if (cardView.getContext().getResources().getBoolean(R.bool.show_document_version_number) &&
                StringUtils.isNotEmpty(item.getIssueVersion())) {
            contentText = contentText + (contentText.length() == 0 ? cardView.getContext().getString(R.string.version_number, item.getIssueVersionToShow())
                                                                   : " - " + cardView.getContext().getString(R.string.version_number, item.getIssueVersionToShow()));
        }

        // With an ordinal below 3 and a non-empty version, a version part is appended again;
        // otherwise the whole line becomes only the issue date, replacing the size and version
        // built above.
        if (cardView.getContext().getResources().getBoolean(R.bool.show_date_second_level)) {
            if (item.getRenderStyle().ordinal() < 3 &&
                    StringUtils.isNotEmpty(item.getIssueVersion())) {
                contentText = contentText + (contentText.length() == 0 ? cardView.getContext().getString(R.string.version_number, item.getIssueVersionToShow())
                                                                       : " - " + cardView.getContext().getString(R.string.version_number, item.getIssueVersionToShow()));
            }
            else {
                contentText = Common.getStringFromDate(item.getIssueDate());
            }
        }

        cardView.setContentText(contentText);
    }
}
