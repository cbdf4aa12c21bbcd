/*
 * Shows settings cards as icon tiles. Each tile's background color follows its focus state, and a
 * local drawable is loaded into it through Glide with a tint. onCreateViewHolder builds a themed
 * ImageCardView and wires the focus colors; onBindViewHolder fills title, size and icon from a
 * ConfigCard.
 */
package it.gear.mobilereplica.tv.presenter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import it.gear.mobilereplica.base.R;

public class SettingsIconPresenter extends Presenter {

    /**
     * Used to resolve colors and as the Glide request context.
     */
    private Context mContext;


    public SettingsIconPresenter(Context context){
        this.mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        // The ContextThemeWrapper applies IconCardTheme to this card only, without changing the
        // parent's theme.
        final ImageCardView iconCardView = new ImageCardView(new ContextThemeWrapper(parent.
                getContext(), R.style.IconCardTheme));

        // Focus switches the background between the focused and not-focused colors.
        iconCardView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View focusedView, boolean hasFocus) {
                if (hasFocus) {
                    setImageBackground(iconCardView, R.color.settings_card_background_focussed);
                } else {
                    setImageBackground(iconCardView, R.color.settings_card_background_not_focussed);
                }
            }
        });
        // Sets the initial color, because the focus listener fires only on later focus changes.
        setImageBackground(iconCardView, R.color.settings_card_background_not_focussed);

        return new ViewHolder(iconCardView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        ImageCardView iconCardView = (ImageCardView)viewHolder.view;

        // Items other than ConfigCard are skipped, so the card keeps whatever it showed before.
        if(item instanceof ConfigCard) {
            ConfigCard config = (ConfigCard) item;
            // The ConfigCard is stored as the view tag so code holding only the view can get the
            // item back.
            iconCardView.setTag(config);
            iconCardView.setTitleText(config.getTitle());

            Resources res = iconCardView.getResources();
            int imageCardWidth = res.getDimensionPixelSize(R.dimen.settings_card_width);
            int imageCardHeight = res.getDimensionPixelSize(R.dimen.settings_card_height);
            iconCardView.setMainImageDimensions(imageCardWidth, imageCardHeight);

            // Only a positive resource id is loaded; with 0 or less no image request is made.
            if(config.getLocalImageResource() > 0) {
                Glide.with(mContext)
                        .load(config.getLocalImageResource())
                        .listener(new RequestListener<Drawable>() {

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model,
                                                           Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                // Tints the loaded drawable with SRC_IN, so the icon's shape keeps
                                // the filter color.
                                resource.setColorFilter(ContextCompat.getColor(mContext, R.color.
                                        settings_card_icon_color_filter), PorterDuff.Mode.SRC_IN);
                                // Returning false lets Glide go on and set the drawable into the
                                // image view.
                                return false;
                            }

                            @Override
                            public boolean onLoadFailed(GlideException e, Object model,
                                                        Target<Drawable> target, boolean isFirstResource) {
                                // Returning false lets Glide do its normal failure handling.
                                return false;
                            }
                        })
                        .into(iconCardView.getMainImageView());
            }
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        // no action
    }

    private void setImageBackground(ImageCardView cardView, int colorResource){
        cardView.setBackgroundColor(ContextCompat.getColor(mContext, colorResource));
    }
}
