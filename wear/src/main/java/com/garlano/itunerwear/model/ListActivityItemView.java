/*
 * Row view for a WearableListView that inflates an image-and-text layout and restyles itself when
 * the list reports whether it sits at the centre. A centred row shows a full-colour, full-size,
 * opaque image and marquee-scrolling text. Other rows shrink to 80%, fade to half alpha, turn the
 * image grey and cut the text with an ellipsis. The animate flag is not read, so both changes
 * always animate.
 */
package com.garlano.itunerwear.model;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.support.wearable.view.WearableListView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlano.itunerwear.R;

public class ListActivityItemView extends FrameLayout implements WearableListView.OnCenterProximityListener {

    private final ImageView mImageView;
    private final TextView mTextView;


    public ListActivityItemView(Context context) {
        super(context);

        // Passing this as root attaches the inflated layout to the view itself, so the lookups
        // below search its children.
        final View row = LayoutInflater.from(context).inflate(R.layout.row_advanced_item_layout, this);
        mImageView = (ImageView) row.findViewById(R.id.image);
        mTextView = (TextView) row.findViewById(R.id.text);
    }

    @Override
    public void onCenterPosition(boolean animate) {

        if (mImageView != null) {
            // Clears the grey filter set by onNonCenterPosition.
            mImageView.setColorFilter(null);
            mImageView.animate().scaleX(1f).scaleY(1f).alpha(1);
        }

        if (mTextView != null) {
            mTextView.animate().scaleX(1f).scaleY(1f).alpha(1);
            mTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            // Marquee text scrolls only while the view is selected.
            mTextView.setSelected(true);
        }
    }

    @Override
    public void onNonCenterPosition(boolean animate) {

        if (mImageView != null) {
            ColorMatrix matrix = new ColorMatrix();
            // Saturation 0 removes all colour, leaving a greyscale image.
            matrix.setSaturation(0);

            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            mImageView.setColorFilter(filter);

            mImageView.animate().scaleX(0.8f).scaleY(0.8f).alpha(0.5f);
        }

        if (mTextView != null) {
            mTextView.animate().scaleX(0.8f).scaleY(0.8f).alpha(0.5f);
            mTextView.setEllipsize(TextUtils.TruncateAt.END);
            mTextView.setSelected(false);
        }
    }
}
