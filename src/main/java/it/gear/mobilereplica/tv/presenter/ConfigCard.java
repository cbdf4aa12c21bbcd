/*
 * Plain holder for a configuration card's title and local image resource id, both mutable; the
 * fields start as an empty title and 0 until the constructor sets them.
 */
package it.gear.mobilereplica.tv.presenter;

public class ConfigCard {
    private String mTitle = "";
    private int mLocalImageResource = 0;

    public ConfigCard(String title, int localImageResource) {
        mTitle = title;
        mLocalImageResource = localImageResource;
    }

    public int getLocalImageResource() {
        return mLocalImageResource;
    }

    public void setLocalImageResource(int localImageResource) {
        mLocalImageResource = localImageResource;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }
}
