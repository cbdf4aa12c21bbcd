/*
 * Shows PDF text-search hits as cards: the title is the page number, the content is the matching
 * line snippet, and the image is a page thumbnail from PDFController. The thumbnail is looked up
 * by the file-name part of the path given to the constructor, so every card from one presenter
 * refers to the same PDF. Card background colours follow selection just as on the catalogue cards,
 * using colour fields that are refreshed each time a view is created. Items that are not
 * PDFSearchResult are left unbound.
 */
package it.gear.mobilereplica.tv.presenter;

import android.graphics.Color;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.model.PDFSearchResult;

import java.io.File;

/**
 * A PDFSearchResultPresenter is used to generate Views and bind PDF search results to them on demand. It contains an ImageCardView.
 */
public class PDFSearchResultPresenter extends Presenter {

    private int mDefaultBackgroundColor = -1;
    private int mSelectedBackgroundColor = -1;
    /**
     * Full path of the searched PDF; it must contain File.separator for the thumbnail lookup to
     * work.
     */
    private String mFilePath;


    public PDFSearchResultPresenter(String filePath) {
        mFilePath = filePath;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        mDefaultBackgroundColor = ContextCompat.getColor(parent.getContext(), R.color.tv_card_default_background);
        mSelectedBackgroundColor = ContextCompat.getColor(parent.getContext(), R.color.tv_card_selected_background);

        // The override repaints the card and its info area whenever selection changes.
        ImageCardView cardView = new ImageCardView(parent.getContext()) {
            @Override
            public void setSelected(boolean selected) {
                updateCardBackgroundColor(this, selected);
                super.setSelected(selected);
            }
        };

        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        updateCardBackgroundColor(cardView, false);
        return new ViewHolder(cardView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        // Set the Title and Content of the ImageCardView
        ImageCardView cardView = (ImageCardView) viewHolder.view;

        // Any other item type leaves the recycled card's previous title and image in place.
        if (item instanceof PDFSearchResult) {

            PDFSearchResult searchResult = (PDFSearchResult) item;

            cardView.setTitleText(cardView.getContext().getString(R.string.text_page, searchResult.getPageNumber()));
            cardView.setContentText(searchResult.getLineSnippet());

            cardView.getMainImageView().setBackgroundColor(Color.WHITE);

            // The substring keeps the last separator, so "/data/docs/a.pdf" passes "/a.pdf". A
            // path with no separator gives lastIndexOf -1, and substring(-1) throws. The thumbnail
            // is fetched on the calling thread during bind.
            cardView.getMainImageView().setImageBitmap(PDFController.getInstance().getPageThumbnailBitmap(cardView.getContext(), mFilePath.substring(mFilePath.lastIndexOf(File.separator)), searchResult.getPageNumber(), null));
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        // Clears the badge and main image so an unbound card holds no bitmap reference.
        ImageCardView cardView = (ImageCardView) viewHolder.view;
        cardView.setBadgeImage(null);
        // Remove references to images so that the garbage collector can free up memory
        cardView.setMainImage(null);
    }

    private void updateCardBackgroundColor(ImageCardView view, boolean selected) {
        // The colour fields hold -1 until onCreateViewHolder has set them.
        int color = selected ? mSelectedBackgroundColor : mDefaultBackgroundColor;

        // Both background colors should be set because the view's
        // background is temporarily visible during animations.
        view.setBackgroundColor(color);
        view.findViewById(R.id.info_field).setBackgroundColor(color);
    }
}
