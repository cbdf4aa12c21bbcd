package it.gear.mobilereplica.tv.presenter;

import androidx.leanback.widget.HeaderItem;

/**
 * Hold the data about the rows headers.
 */
public class IconHeaderItem extends HeaderItem {

    /**
     * Marks a header without a resource icon; the presenter then sets no resource drawable.
     */
    static final int ICON_NONE = -1;

    /** The resource identifier for the row's Icon. */
    private int mIconResId = ICON_NONE;
    /**
     * Empty means no file icon. Only the path constructor sets it, and that constructor leaves the
     * resource id at ICON_NONE.
     */
    private String mIconPath = "";

    /** Whether the header is shown as a sub item */
    private boolean mSubItem = false;

    public IconHeaderItem(String name, int iconResId) {
        super(name);
        mIconResId = iconResId;
    }

    public IconHeaderItem(String name, int iconResId, boolean isSubItem) {
        super(name);
        mSubItem = isSubItem;
        mIconResId = iconResId;
    }

    public IconHeaderItem(String name, String iconPath) {
        super(name);
        mIconPath = iconPath;
    }

    int getIconResId() {
        return mIconResId;
    }

    boolean isSubItem() {
        return mSubItem;
    }

    String getIconPath() {
        return mIconPath;
    }
}
