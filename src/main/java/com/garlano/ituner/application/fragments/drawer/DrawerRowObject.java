/*
 * Immutable drawer row holding an option id, a title string resource, an icon resource and a
 * Position. The three-argument constructor defaults the Position to Center. DrawerArrayAdapter
 * reads the title and icon for display, and the option id identifies the row independently of its
 * list position.
 */
package com.garlano.ituner.application.fragments.drawer;

/**
 * Auxiliary data class that contain each pair of icon and title for the Navigation Drawer.
 */
public class DrawerRowObject {

    public enum Position {
        Top, Center, Bottom
    }

    private final int mOptionId;
    private final int mTitleId;
    private final int mImageId;
    private final Position mPosition;

    public DrawerRowObject(int optionId, int titleId, int imageId) {
        this(optionId, titleId, imageId, Position.Center);
    }

    public DrawerRowObject(int optionId, int titleId, int imageId, Position position) {
        mOptionId = optionId;
        mTitleId = titleId;
        mImageId = imageId;
        mPosition = position;
    }

    public int getTitleId() {
        return mTitleId;
    }

    public int getOptionId() {
        return mOptionId;
    }

    public int getImageId() {
        return mImageId;
    }

    public Position getPosition() {
        return mPosition;
    }
}
