/*
 * Renders browse row headers from IconHeaderItem data: an optional tinted icon, a label, and an
 * opacity that follows the header's selection level. The icon comes from a decoded image file when
 * a path is set and decodes, otherwise from a drawable resource; if neither is available the image
 * view is left as it was. Sub-item headers get an indented, resized icon. The unselected opacity
 * read when a view is created is kept in a field and used again in onSelectLevelChanged.
 */
package it.gear.mobilereplica.tv.presenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.RowHeaderPresenter;
import androidx.leanback.widget.SectionRow;

import it.gear.mobilereplica.base.R;

/**
 * This class is responsible to show properly the headers items when
 * called. Here you can determine how the items will be rendered: size,
 * alpha, icon and title.
 */
public class IconHeaderItemPresenter extends RowHeaderPresenter {
    /**
     * Set in onCreateViewHolder and read by onSelectLevelChanged, so views must be created before
     * selection changes can run.
     */
    private float mUnselectedAlpha;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        // Reading the fraction with base 1 and parent base 1 gives the raw fraction value, used
        // directly as an alpha.
        mUnselectedAlpha = parent.getResources().getFraction(
                R.fraction.lb_browse_header_unselect_alpha, 1, 1);
        LayoutInflater inflater = (LayoutInflater) parent.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.icon_header_item, null);
        // Headers start at the unselected opacity until a select level is applied.
        v.setAlpha(mUnselectedAlpha);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder vh, Object item) {
        IconHeaderItem headerItem;
        // The item must be a SectionRow or ListRow whose header is an IconHeaderItem; anything
        // else fails the casts.
        if (item instanceof SectionRow) {
            headerItem = (IconHeaderItem) ((SectionRow) item).getHeaderItem();
        }
        else {
            headerItem = (IconHeaderItem) ((ListRow) item).getHeaderItem();
        }

        View root = vh.view;
        // Only list rows are made focusable here; section rows keep the inflated layout's focus
        // setting.
        if (!(item instanceof SectionRow)) {
            root.setFocusable(true);
        }

        ImageView iconView = (ImageView) root.findViewById(R.id.header_icon);
        TextView labelView = (TextView) root.findViewById(R.id.header_label);

        int iconResId = headerItem.getIconResId();
        String iconPath = headerItem.getIconPath();
        // An IconHeaderItem built with a resource id keeps an empty path, so it falls through to
        // the resource branch.
        if (iconPath != null && !iconPath.isEmpty() && !iconPath.equals("")) {
            Bitmap largeIcon = BitmapFactory.decodeFile(iconPath);
            // decodeFile returns null when the file is missing or cannot be decoded, and the
            // resource icon is then used if one was given.
            if (largeIcon != null) {
                iconView.setImageBitmap(largeIcon);
                iconView.setColorFilter(ContextCompat.getColor(root.getContext(), R.color.settings_card_icon_color_filter), PorterDuff.Mode.SRC_IN);
            }
            else if (iconResId != IconHeaderItem.ICON_NONE) {
                setIconRes(root.getContext(), iconResId, iconView);
            }
        }
        else if (iconResId != IconHeaderItem.ICON_NONE) {
            setIconRes(root.getContext(), iconResId, iconView);
        }

        // Sub-item headers get a start margin and a square icon from dimension resources to show
        // their nesting.
        if (headerItem.isSubItem()) {
            LinearLayout.LayoutParams iconParams = (LinearLayout.LayoutParams) iconView.getLayoutParams();
            iconParams.setMarginStart(root.getResources().getDimensionPixelSize(R.dimen.sub_header_start_margin));
            iconParams.width = root.getResources().getDimensionPixelSize(R.dimen.sub_header_icon_size);
            iconParams.height = root.getResources().getDimensionPixelSize(R.dimen.sub_header_icon_size);
            iconView.setLayoutParams(iconParams);
        }

        labelView.setText(headerItem.getName());
    }

    /**
     * This method defines the behavior for alpha. The parameter 'vh' has a
     * property named "selectLevel", which is a float value from 0 to 1.
     */
    @Override
    protected void onSelectLevelChanged(ViewHolder vh) {
        // Interpolates linearly: with an unselected alpha of 0.5 and a select level of 0.4, the
        // result is 0.5 + 0.4 × 0.5 = 0.7; level 0 gives the unselected alpha and level 1 gives
        // full opacity.
        vh.view.setAlpha(mUnselectedAlpha + vh.getSelectLevel()
                * (1.0f - mUnselectedAlpha));
    }

    /**
     * Tints with SRC_IN, so the icon keeps its shape but is filled with the settings icon colour,
     * the same as file-based icons.
     */
    private void setIconRes(Context context, int iconResId, ImageView iconView) {
        Drawable mDrawable = ContextCompat.getDrawable(context, iconResId);
        mDrawable.setColorFilter(ContextCompat.getColor(context, R.color.settings_card_icon_color_filter), PorterDuff.Mode.SRC_IN);
        iconView.setImageDrawable(mDrawable);
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
        // Do nothing
    }
}
