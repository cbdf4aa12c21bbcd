/*
 * Builds and shows a popup menu anchored to a view, with one checkable item per map entry whose
 * key becomes the item id and whose value becomes the label. The entry whose key equals
 * selectedCategory starts checked, and a tap hands the tapped item's id back to the listener as a
 * string. Any exception while building is printed and no menu is shown.
 */
package it.gear.mobilereplica.mobile.presenter;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CategoryFilterPresenter {

    public interface OnCategoryItemClickListener {
        void onCategoryItemClick(String selectedCategory);
    }
    public static void loadCategoryFilters(Context context, View anchor, HashMap<String,String> categories, String selectedCategory, OnCategoryItemClickListener listener){
        try {
            Iterator itr = categories.entrySet().iterator();
            PopupMenu popupMenu = new PopupMenu(context, anchor);

            while (itr.hasNext()) {
                Map.Entry pair = (Map.Entry)itr.next();

                // Integer.valueOf makes each key a menu id, so a non-numeric key throws and aborts
                // the whole menu; the id returns as Integer.toString, so key "07" is reported as
                // "7". Item order follows the HashMap's iteration, not insertion.
                popupMenu.getMenu().add(0,Integer.valueOf((String)pair.getKey()),0,(String)pair.getValue())
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            // Returning true consumes the click even when no listener was given.
                            if (listener != null)
                                listener.onCategoryItemClick(Integer.toString(item.getItemId()));
                            return true;
                        }
                    })
                    .setCheckable(true)
                    .setChecked( ((String)pair.getKey()).equals(selectedCategory) );
            }

            popupMenu.show();
        } catch (Exception e){
            e.printStackTrace();
        }


    }

}
