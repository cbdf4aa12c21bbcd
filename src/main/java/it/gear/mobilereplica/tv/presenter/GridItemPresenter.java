/*
 * Makes simple grid cells: each one is a fixed-size, focusable TextView with centred white text on
 * the button colour, and binding only sets its text. Items bound here must be Strings.
 */
package it.gear.mobilereplica.tv.presenter;

import android.content.res.Resources;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.Presenter;

import it.gear.mobilereplica.base.R;

public class GridItemPresenter extends Presenter {

    public GridItemPresenter() {
        super();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        TextView view = new TextView(parent.getContext());

        // Set the size of grid elements
        Resources res = parent.getResources();
        int gridItemWidth = res.getDimensionPixelSize(R.dimen.grid_item_width);
        int gridItemHeight = res.getDimensionPixelSize(R.dimen.grid_item_height);
        // Width and height come from dimension resources, so every cell has the same size however
        // long its text is.
        view.setLayoutParams(new ViewGroup.LayoutParams(gridItemWidth, gridItemHeight));

        // Focusable in both modes so the cells can be selected with the D-pad.
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.setBackgroundColor(ContextCompat.getColor(parent.getContext(), R.color.edicola_button_color));
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        return new ViewHolder(view);
    }

    /**
     * Casts the item straight to String, so any other item type throws a ClassCastException during
     * bind.
     */
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        ((TextView) viewHolder.view).setText((String) item);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        // no op
    }
}
