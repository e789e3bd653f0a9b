/*
 * Mutable holder for a title and subtitle pair; both stay null until set.
 */
package com.garlano.ituner.tv.model;

public class TVDescriptionWrapper {

    private String mTitle;
    private String mSubtitle;

    public String getTitle() {
        return mTitle;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public void setSubtitle(String mSubtitle) {
        this.mSubtitle = mSubtitle;
    }
}
