// Stand-in for a MobFox native ad text asset (type such as "title", "desc", "rating", "ctatext").
package com.mobfox.sdk.nativeads;

public class TextItem {
    private final String mType;
    private final String mText;

    TextItem(String type, String text) {
        mType = type;
        mText = text;
    }

    public String getType() {
        return mType;
    }

    public String getText() {
        return mText;
    }
}
