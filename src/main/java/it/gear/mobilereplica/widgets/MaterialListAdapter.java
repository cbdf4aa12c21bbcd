/*
 * Supplies rows for a MaterialDialog simple list of MaterialSimpleListItem entries, each inflated
 * from the library's simple list item layout. Once setDialog has handed over the dialog, each
 * row's icon, text color and font are styled from the dialog's builder.
 */
package it.gear.mobilereplica.widgets;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.internal.MDAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;

import it.gear.mobilereplica.base.R;

public class MaterialListAdapter extends ArrayAdapter<MaterialSimpleListItem> implements MDAdapter
{
    private MaterialDialog mDialog;

    public MaterialListAdapter(final Context context)
    {
        super(context, R.layout.md_simple_list_item, android.R.id.title);
    }

    @Override
    public void setDialog(final MaterialDialog dialog)
    {
        mDialog = dialog;
    }

    @Override
    public long getItemId(final int position)
    {
        // The position doubles as the id, and hasStableIds reports those ids as stable.
        return position;
    }

    @Override
    public boolean hasStableIds()
    {
        return true;
    }

    @Override
    public View getView(final int index, View convertView, final ViewGroup parent)
    {
        // The base adapter inflates or reuses the row and fills the title with the item's
        // toString. The block below then overwrites that title with the item content.
        convertView = super.getView(index, convertView, parent);
        // Without a dialog the row keeps the base adapter's plain text.
        if(mDialog != null)
        {
            final MaterialSimpleListItem item = getItem(index);

            // Icon
            final ImageView icon = (ImageView)convertView.findViewById(android.R.id.icon);

            if (item.getIcon() != null) {
                icon.setImageDrawable(item.getIcon());
                icon.setPadding(item.getIconPadding(), item.getIconPadding(),
                        item.getIconPadding(), item.getIconPadding());
                // Tints the icon's background drawable with the item's background color, drawn
                // over its existing pixels.
                icon.getBackground().setColorFilter(item.getBackgroundColor(),
                        PorterDuff.Mode.SRC_ATOP);
            } else {
                // GONE also frees the icon's space in the row.
                icon.setVisibility(View.GONE);
            }

            // Title
            final TextView tv = (TextView)convertView.findViewById(android.R.id.title);
            tv.setTextColor(mDialog.getBuilder().getItemColor());
            tv.setText(item.getContent());
            mDialog.setTypeface(tv, mDialog.getBuilder().getRegularFont());
        }
        return convertView;
    }
}
