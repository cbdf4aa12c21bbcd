/*
 * Supplies the logo image for a full-width details overview row. Each view is a fixed-size,
 * centre-cropped ImageView on white. Binding shows the row's image drawable, and the parent
 * presenter is told the logo is bound only when the base class's isBoundToImage check passes. The
 * nested ViewHolder returns the base class's stored parent presenter and parent view holder, so
 * bind can reach them.
 */
package it.gear.mobilereplica.tv.presenter;

import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.leanback.widget.DetailsOverviewLogoPresenter;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.Presenter;

import it.gear.mobilereplica.base.R;

public class IssueDetailsOverviewLogoPresenter extends DetailsOverviewLogoPresenter {

    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {

        // Inflated with attachToRoot false; the layout params are replaced just below with the
        // detail thumbnail size.
        ImageView imageView = (ImageView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.lb_fullwidth_details_overview_logo, parent, false);
        Resources res = parent.getResources();
        int width = res.getDimensionPixelSize(R.dimen.detail_thumb_width);
        int height = res.getDimensionPixelSize(R.dimen.detail_thumb_height);
        imageView.setLayoutParams(new ViewGroup.MarginLayoutParams(width, height));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setBackgroundColor(Color.WHITE);
        return new IssueDetailsOverviewLogoPresenter.ViewHolder(imageView);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        DetailsOverviewRow row = (DetailsOverviewRow) item;
        ((ImageView) viewHolder.view).setImageDrawable(row.getImageDrawable());
        DetailsOverviewLogoPresenter.ViewHolder vh = (IssueDetailsOverviewLogoPresenter.ViewHolder) viewHolder;
        // Without this notification the parent row presenter is not told that the logo has been
        // bound.
        if (isBoundToImage(vh, row)) {
            vh.getParentPresenter().notifyOnBindLogo(vh.getParentViewHolder());
        }
    }

    /**
     * Returns the parent fields that the base view holder stores, typed as the full-width
     * presenter and its view holder.
     */
    static class ViewHolder extends DetailsOverviewLogoPresenter.ViewHolder {

        public ViewHolder(View view) {
            super(view);
        }

        @Override
        public FullWidthDetailsOverviewRowPresenter getParentPresenter() {
            return super.mParentPresenter;
        }

        @Override
        public FullWidthDetailsOverviewRowPresenter.ViewHolder getParentViewHolder() {
            return super.mParentViewHolder;
        }
    }
}
