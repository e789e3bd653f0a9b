/*
 * Adapts three parallel arrays (labels, image strings, values) into single-list rows made of a
 * checkable title and an icon. The entry whose value equals the given selected value is drawn
 * checked. Rows reuse inflated views through a holder kept in the view's tag. Every icon is loaded
 * by Picasso, scaled to fit inside the view, whether its string names an app resource or an image
 * location.
 */
package com.garlano.ituner.preference;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatDrawableManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.garlano.itunerlib.R;
import com.squareup.picasso.Picasso;

public class ImageListPreferenceAdapter extends ArrayAdapter<CharSequence> {

    private final int mResource;
    /**
     * Compared with equals on every row, so it must be non-null.
     */
    private CharSequence mSelectedValue;

    /**
     * Refers to the holder of whichever row was bound last, and is reassigned at the start of each
     * getView call.
     */
    private Holder mHolder;
    private CharSequence[] mEntries;
    private CharSequence[] mEntryImages;
    private CharSequence[] mEntryValues;

    public ImageListPreferenceAdapter(Context context, int resource, CharSequence selectedValue, CharSequence[] entries, CharSequence[] images, CharSequence[] values) {
        // The labels array is passed to ArrayAdapter, so the row count is its length; images and
        // values must be at least that long.
        super(context, resource, entries);
        mResource = resource;
        mEntries = entries;
        mEntryImages = images;
        mEntryValues = values;
        mSelectedValue = selectedValue;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = LayoutInflater.from(getContext()).inflate(mResource, parent, false);
            mHolder = new Holder();
            mHolder.mTitle = (CheckedTextView) v.findViewById(android.R.id.text1);
            mHolder.mIcon = (ImageView) v.findViewById(R.id.iv_icon);
            v.setTag(mHolder);
        } else {
            // A recycled view already carries the holder set when it was first inflated, so
            // findViewById runs only once per view.
            mHolder = (Holder) v.getTag();
        }
        CharSequence entryValue = mEntryValues[position];
        CharSequence entryName = mEntries[position];

        if (entryName != null && mHolder.mTitle != null) {
            mHolder.mTitle.setText(entryName);
            boolean isSelected = mSelectedValue.equals(entryValue);
            mHolder.mTitle.setChecked(isSelected);
        }

        Drawable placeholder = AppCompatDrawableManager.get().getDrawable(getContext(), R.drawable.mytuner_vec_placeholder_stations);

        CharSequence entryImage = mEntryImages[position];
        if (entryImage != null && mHolder.mIcon != null) {
            if (entryImage.equals("")) {
                mHolder.mIcon.setImageDrawable(placeholder);
            } else {
                // A non-zero id means the string names an app resource, which is loaded as a
                // resource id. Otherwise the string itself is loaded. Both paths use the same
                // placeholder for loading and errors.
                int res = getContext().getResources().getIdentifier(entryImage.toString(), null, getContext().getPackageName());
                if (res != 0) {
                    Picasso.with(getContext())
                        .load(res)
                        .fit()
                        .centerInside()
                        .placeholder(placeholder)
                        .error(placeholder)
                        .into(mHolder.mIcon);
                } else {
                    Picasso.with(getContext())
                        .load(entryImage.toString())
                        .fit()
                        .centerInside()
                        .placeholder(placeholder)
                        .error(placeholder)
                        .into(mHolder.mIcon);
                }
            }
        }
        return v;
    }

    private static class Holder {
        public CheckedTextView mTitle;
        public ImageView mIcon;
    }
}
