/*
 * Static factory helpers build MaterialDrawerSection drawer entries and divider views, then change
 * the checkbox or visibility state of built sections found by their string view tag. Every factory
 * attaches the shared static listener as the click listener at creation time, so
 * setMaterialSectionListener must run before the sections are built; sections made earlier keep
 * the listener that was current then. The overloads differ in the target they set (Fragment,
 * Intent, listener or none), in the integers passed to the constructor (fourth 0 with Fragment
 * targets, 1 with Intent targets, 2 otherwise) and in how icons are loaded and tinted.
 */
package it.gear.mobilereplica.mobile.presenter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.widgets.materialdrawer.MaterialDrawerSection;

import java.util.List;

public class DrawerSectionPresenter {

    /**
     * Read by every factory method when it builds a section; replacing it does not touch sections
     * already created.
     */
    private static MaterialDrawerSection.MaterialSectionListener mMaterialSectionListener;

    public static void setMaterialSectionListener(MaterialDrawerSection.MaterialSectionListener materialSectionListener){
        mMaterialSectionListener = materialSectionListener;
    }

    /**
     * Adds a full-width, 1-pixel-high grey view with 8dp margins above and below, and returns its
     * generated id so callers can refer to it later.
     */
    public static int addDivisor(Context c, LinearLayout layout) {
        View divisor = new View(c);
        divisor.setBackgroundColor(Color.parseColor("#e0e0e0"));
        divisor.setId(Common.generateViewId());
        // Density converts dp to pixels and the int cast truncates: density 1.5 gives 12px
        // margins, density 2.0 gives 16px.
        final float scale = c.getResources().getDisplayMetrics().density;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 1);

        int bottom = (int)(8 * scale);
        int top = (int)(8 * scale);
        params.setMargins(0, bottom, 0, top);
        layout.addView(divisor, params);
        return divisor.getId();
    }

    /**
     * Normal and selected icons come from two separate drawable resources used unchanged, and the
     * section targets a fragment.
     */
    public static MaterialDrawerSection newSection(final Context c, final String title, final int iconTagNor, final int iconTagSelected, final Fragment fragment) {
        MaterialDrawerSection mMaterialDrawerSection = new MaterialDrawerSection<>(c, 1, true, 0);
        mMaterialDrawerSection.setOnClickListener(mMaterialSectionListener);
        mMaterialDrawerSection.setIcon(ResourcesCompat.getDrawable(c.getResources(), iconTagNor, null), ResourcesCompat.getDrawable(c.getResources(), iconTagSelected, null));
        mMaterialDrawerSection.setTitle(title);
        mMaterialDrawerSection.setTarget(fragment);

        return mMaterialDrawerSection;
    }

    /**
     * Both states come from one resource: the first argument passed to setIcon is tinted
     * drawer_color_filter and the second documents_button_color, each with SRC_IN so the icon's
     * shape keeps only the tint color.
     */
    public static MaterialDrawerSection newSectionTwoStates(final Context c, final String title, final int iconTag, final Fragment fragment) {
        MaterialDrawerSection mMaterialDrawerSection = new MaterialDrawerSection<>(c, 1, true, 0);
        mMaterialDrawerSection.setOnClickListener(mMaterialSectionListener);

        // The resource is loaded twice so each state has its own Drawable; with one instance the
        // second color filter would overwrite the first.
        Drawable drawable = AppCompatResources.getDrawable(c, iconTag);
        Drawable wrapped = AppCompatResources.getDrawable(c, iconTag);


        wrapped = DrawableCompat.wrap(wrapped);
        // Wrapping and mutating give each drawable its own state, so the color filters do not
        // spread to other users of the same resource.
        drawable = DrawableCompat.wrap(drawable);

        drawable.mutate().mutate().setColorFilter(ContextCompat.getColor(c, R.color.documents_button_color), PorterDuff.Mode.SRC_IN);
        wrapped.mutate().mutate().setColorFilter(ContextCompat.getColor(c, R.color.drawer_color_filter), PorterDuff.Mode.SRC_IN);


        mMaterialDrawerSection.setIcon(wrapped, drawable);
        mMaterialDrawerSection.setTitle(title);
        mMaterialDrawerSection.setTarget(fragment);

        return mMaterialDrawerSection;
    }

    /**
     * Same as the fragment variant but targets an Intent and passes 1 as the last constructor
     * argument.
     */
    public static MaterialDrawerSection newSection(final Context c, final String title, final int iconTagNor, final int iconTagSelected, final Intent intent) {
        MaterialDrawerSection mMaterialDrawerSection = new MaterialDrawerSection<>(c, 1, true, 1);
        mMaterialDrawerSection.setOnClickListener(mMaterialSectionListener);
        mMaterialDrawerSection.setIcon(ResourcesCompat.getDrawable(c.getResources(), iconTagNor, null), ResourcesCompat.getDrawable(c.getResources(), iconTagSelected, null));
        mMaterialDrawerSection.setTitle(title);
        mMaterialDrawerSection.setTarget(intent);

        return mMaterialDrawerSection;
    }


    /**
     * One tinted drawable is passed for both states, so the icon looks the same whether selected
     * or not.
     */
    public static MaterialDrawerSection newSection(final Context c, final String title, final int iconTagNor, final Intent intent) {
        MaterialDrawerSection mMaterialDrawerSection = new MaterialDrawerSection<>(c, 1, true, 1);
        mMaterialDrawerSection.setOnClickListener(mMaterialSectionListener);

        Drawable wrapped = AppCompatResources.getDrawable(c, iconTagNor);
        wrapped = DrawableCompat.wrap(wrapped);

        wrapped.mutate().mutate().setColorFilter(ContextCompat.getColor(c, R.color.drawer_color_filter), PorterDuff.Mode.SRC_IN);
        mMaterialDrawerSection.setIcon(wrapped, wrapped);
        mMaterialDrawerSection.setTitle(title);
        mMaterialDrawerSection.setTarget(intent);

        return mMaterialDrawerSection;
    }


    /**
     * The given listener becomes the section's target, while clicks still go to the shared static
     * listener.
     */
    public static MaterialDrawerSection newSection(final Context c, final String title, final int iconTagNor, final int iconTagSelected, final MaterialDrawerSection.MaterialSectionListener materialSectionListener) {
        MaterialDrawerSection mMaterialDrawerSection = new MaterialDrawerSection<>(c, 1, true, 2);
        mMaterialDrawerSection.setOnClickListener(mMaterialSectionListener);
        mMaterialDrawerSection.setIcon(ResourcesCompat.getDrawable(c.getResources(), iconTagNor, null), ResourcesCompat.getDrawable(c.getResources(), iconTagSelected, null));
        mMaterialDrawerSection.setTitle(title);
        mMaterialDrawerSection.setTarget(materialSectionListener);

        return mMaterialDrawerSection;
    }

    /**
     * Same two-color tinting as the fragment variant, but the section targets the given listener.
     */
    public static MaterialDrawerSection newSectionTwoStates(final Context c, final String title, final int iconTagNor, final MaterialDrawerSection.MaterialSectionListener materialSectionListener) {
        MaterialDrawerSection mMaterialDrawerSection = new MaterialDrawerSection<>(c, 1, true, 2);

        Drawable drawable = AppCompatResources.getDrawable(c, iconTagNor);
        Drawable wrapped = AppCompatResources.getDrawable(c, iconTagNor);
        wrapped = DrawableCompat.wrap(wrapped);
        drawable = DrawableCompat.wrap(drawable);

        drawable.mutate().mutate().setColorFilter(ContextCompat.getColor(c, R.color.documents_button_color), PorterDuff.Mode.SRC_IN);
        wrapped.mutate().mutate().setColorFilter(ContextCompat.getColor(c, R.color.drawer_color_filter), PorterDuff.Mode.SRC_IN);

        mMaterialDrawerSection.setOnClickListener(mMaterialSectionListener);
        mMaterialDrawerSection.setIcon(wrapped, drawable);
        mMaterialDrawerSection.setTitle(title);
        mMaterialDrawerSection.setTarget(materialSectionListener);

        return mMaterialDrawerSection;
    }

    /**
     * No target is set; only the title and the two resource icons.
     */
    public static MaterialDrawerSection newSection(final Context c, final String title, final int iconTagNor, final int iconTagSelected) {
        MaterialDrawerSection mMaterialDrawerSection = new MaterialDrawerSection<>(c, 1, true, 2);
        mMaterialDrawerSection.setOnClickListener(mMaterialSectionListener);
        mMaterialDrawerSection.setTitle(title);

        mMaterialDrawerSection.setIcon(ResourcesCompat.getDrawable(c.getResources(), iconTagNor, null), ResourcesCompat.getDrawable(c.getResources(), iconTagSelected, null));

        return mMaterialDrawerSection;
    }

    /**
     * One icon for both states, given the drawer_color_filter color both as a tint and as an
     * SRC_IN color filter, and no target.
     */
    public static MaterialDrawerSection newSection(final Context c, final String title, final int iconTagNor) {
        MaterialDrawerSection mMaterialDrawerSection = new MaterialDrawerSection<>(c, 1, true, 2);
        mMaterialDrawerSection.setOnClickListener(mMaterialSectionListener);
        mMaterialDrawerSection.setTitle(title);

        Drawable wrapped = AppCompatResources.getDrawable(c, iconTagNor);
        wrapped = DrawableCompat.wrap(wrapped);

        DrawableCompat.setTint(wrapped, c.getResources().getColor(R.color.drawer_color_filter));


        wrapped.mutate().mutate().setColorFilter(ContextCompat.getColor(c, R.color.drawer_color_filter), PorterDuff.Mode.SRC_IN);



        mMaterialDrawerSection.setIcon(wrapped, wrapped);

        return mMaterialDrawerSection;
    }

    /**
     * The string tag set on the view lets changeSectionsCheckBoxState and
     * changeSectionsVisibilityState find this section later; colorFont is passed as the icon
     * color.
     */
    public static MaterialDrawerSection newSection(final Context c, final String title, final int iconTagNor, final int iconTagSelected, final int colorFont, final String tag) {
        MaterialDrawerSection mMaterialDrawerSection = new MaterialDrawerSection<>(c, 1, true, 2);
        mMaterialDrawerSection.setOnClickListener(mMaterialSectionListener);
        mMaterialDrawerSection.setTitle(title);
        mMaterialDrawerSection.getView().setTag(tag);
        mMaterialDrawerSection.useRealColor(false);
        mMaterialDrawerSection.setIconColor(colorFont);
        mMaterialDrawerSection.setIcon(ResourcesCompat.getDrawable(c.getResources(), iconTagNor, null), ResourcesCompat.getDrawable(c.getResources(), iconTagSelected, null));

        return mMaterialDrawerSection;
    }

    /**
     * The tag may be any object, but only String tags are matched by the two state-changing
     * methods. No icon is set.
     */
    public static MaterialDrawerSection newSection(final Context c, final String title, final Object tag, final MaterialDrawerSection.MaterialSectionListener materialSectionListener) {
        MaterialDrawerSection mMaterialDrawerSection = new MaterialDrawerSection<>(c, 3, true, 2);
        mMaterialDrawerSection.setOnClickListener(mMaterialSectionListener);
        mMaterialDrawerSection.setTitle(title);
        mMaterialDrawerSection.setTarget(materialSectionListener);
        mMaterialDrawerSection.getView().setTag(tag);

        return mMaterialDrawerSection;
    }

    /**
     * The icon comes from a bitmap instead of a resource, and the constructor gets 4 as its second
     * argument.
     */
    public static MaterialDrawerSection newSection(final Context c, final String title, final String tag, final MaterialDrawerSection.MaterialSectionListener materialSectionListener, Bitmap thumbBitmap) {
        MaterialDrawerSection mMaterialDrawerSection = new MaterialDrawerSection<>(c, 4, true, 2);
        mMaterialDrawerSection.setOnClickListener(mMaterialSectionListener);
        mMaterialDrawerSection.setTitle(title);
        mMaterialDrawerSection.setTarget(materialSectionListener);
        mMaterialDrawerSection.getView().setTag(tag);
        mMaterialDrawerSection.setIcon(thumbBitmap);

        return mMaterialDrawerSection;
    }

    /**
     * Tags are matched as keyModified + value: with keyModified "cat_" and value "5", tag "cat_5"
     * is checked, "cat_3" is unchecked because it contains "cat_", and "other" is left as it was.
     * The test is contains, not prefix, so "xcat_3" is unchecked too. A null list does nothing.
     */
    public static void changeSectionsCheckBoxState(List<MaterialDrawerSection> mSectionsList, String value, String keyModified){
        try {
            if(mSectionsList!=null){
                for (MaterialDrawerSection mMaterialDrawerSection : mSectionsList) {
                    if (mMaterialDrawerSection.getView().getTag() instanceof String) {
                        String tagStr=(String) mMaterialDrawerSection.getView().getTag();
                        if (!TextUtils.isEmpty(tagStr)) {
                            if (tagStr.equals(keyModified + value)) {
                                mMaterialDrawerSection.changeCheckBoxState(true);
                            } else if (tagStr.contains(keyModified)) {
                                mMaterialDrawerSection.changeCheckBoxState(false);
                            }
                        }
                    }
                }
            }
        }catch(Exception e) {
            // The exception's message is fetched and discarded, so a failure ends the loop with no
            // log, leaving earlier sections already changed.
            e.getMessage();
        }
    }

    /**
     * Passing visible as true hides matching sections (GONE) and false shows them. With value
     * "-2", every non-empty string-tagged section is switched, including "TAG". Otherwise, with
     * keyModified "cat_", value "5" and visible true, "cat_3" becomes GONE, while "cat_5" and
     * "TAG" become VISIBLE, and unrelated tags are left as they are.
     */
    public static void changeSectionsVisibilityState(List<MaterialDrawerSection> mSectionsList, String value, boolean visible, String keyModified){
        try {
            if(mSectionsList!=null) {
                for (MaterialDrawerSection mMaterialDrawerSection : mSectionsList) {
                    // A tag that is not a String becomes null, and the isEmpty check then skips
                    // that section.
                    String tagStr = mMaterialDrawerSection.getView().getTag() instanceof String ? (String) mMaterialDrawerSection.getView().getTag() : null;
                    if (!TextUtils.isEmpty(tagStr)) {
                        // A null value throws here and is swallowed by the catch below, which ends
                        // the loop.
                        if (value.equals("-2")) {
                            mMaterialDrawerSection.getView().setVisibility(visible ? View.GONE : View.VISIBLE);
                        } else if (!tagStr.equals(keyModified + value) && tagStr.contains(keyModified)) {
                            mMaterialDrawerSection.getView().setVisibility(visible ? View.GONE : View.VISIBLE);
                        } else if (tagStr.equals("TAG") || tagStr.equals(keyModified + value)) {
                            mMaterialDrawerSection.getView().setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }catch(Exception e) {
            e.getMessage();
        }
    }
}
