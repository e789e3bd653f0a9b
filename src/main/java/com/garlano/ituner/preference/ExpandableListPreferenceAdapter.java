/*
 * Turns four parallel arrays (labels, values, images, group titles) into the groups and children
 * of an expandable list. The constructor buckets each entry under its group title, and groups are
 * numbered in the order their title first appears. The view methods read those buckets: group rows
 * use one of two layouts depending on whether the title is empty, and child rows show a check mark
 * on the entry whose value equals the selected value. A child's icon comes from an app resource
 * when its image string names one, otherwise it is loaded from that string by Picasso.
 */
package com.garlano.ituner.preference;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatDrawableManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlano.itunerlib.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ExpandableListPreferenceAdapter extends BaseExpandableListAdapter {

    /**
     * Maps a group index in mGroups to that group's children. Indices stay valid because mGroups
     * is only ever appended to.
     */
    private final SparseArray<List<Child>> mGroupChildren;
    private final List<CharSequence> mGroups;
    private final CharSequence[] mEntries;
    private final CharSequence[] mEntryValues;
    private final CharSequence[] mEntryGroups;
    private final CharSequence[] mEntryImages;
    private final CharSequence mSelectedValue;

    private final Context mContext;

    public ExpandableListPreferenceAdapter(Context context, CharSequence[] entries, CharSequence[] entryValues, CharSequence[] entryGroups, CharSequence[] entryImages, CharSequence selectedValue) {
        this.mContext = context;
        mGroups = new ArrayList<>();
        mGroupChildren = new SparseArray<>();
        mEntries = entries;
        mEntryValues = entryValues;
        mEntryGroups = entryGroups;
        mEntryImages = entryImages;

        // All four arrays are indexed by the same position and must be at least as long as
        // mEntries. For example, groups {"", "Europe", ""} give mGroups ["", "Europe"], with
        // entries 0 and 2 placed under index 0 and entry 1 under index 1.
        for (int i=0; i<mEntries.length; i++) {
            Child item = new Child();
            item.mEntry = mEntries[i];
            item.mEntryValue = mEntryValues[i];
            item.mEntryImage = mEntryImages[i];
            CharSequence entryGroup = mEntryGroups[i];

            List<Child> children;
            int idx;

            if (!mGroups.contains(entryGroup)) {
                mGroups.add(entryGroup);
            }

            // Finds the index of a title that is already present, or of the one just appended, so
            // both cases share the lookup below.
            idx = mGroups.indexOf(entryGroup);
            children = mGroupChildren.get(idx);

            if (children == null) {
                children = new ArrayList<>();
            }
            if (!children.contains(item)) {
                children.add(item);
            }

            // Storing the list again is what records a bucket created just above; for an existing
            // bucket it puts back the same list.
            mGroupChildren.put(idx, children);
        }

        mSelectedValue = selectedValue;
    }


    @Override
    public int getGroupCount() {
        return mGroups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A group index with no bucket counts as zero children instead of failing.
        final List<Child> childList = mGroupChildren.get(groupPosition);
        return childList != null ? childList.size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mGroups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mGroupChildren.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Child ids repeat across groups, which is consistent with hasStableIds returning false.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        CharSequence groupTitle = (CharSequence) getGroup(groupPosition);
        View v;

        LayoutInflater inflater = LayoutInflater.from(mContext);
        if (groupTitle == null || groupTitle.equals("")) {
            v = inflater.inflate(R.layout.expandablelistpreference_empty_group_layout, parent, false);
        } else {
            v = inflater.inflate(R.layout.expandablelistpreference_group_layout, parent, false);
        }

        TextView lblListHeader = (TextView) v.findViewById(R.id.lblListHeader);
        // The header label is optional, so the empty-group layout can leave it out.
        if (lblListHeader != null) lblListHeader.setText(groupTitle);
        return v;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final Child child = (Child) getChild(groupPosition, childPosition);
        View v = convertView;
        if (v == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            v = inflater.inflate(R.layout.customlistpreference_item, parent, false);
        }

        CheckedTextView lblListHeader = (CheckedTextView) v.findViewById(android.R.id.text1);
        if (child.mEntry != null && lblListHeader != null) {
            lblListHeader.setText(child.mEntry);
            // Comparison is on the stored value, not the label, so the check mark follows whatever
            // the preference holds.
            boolean isSelected = child.mEntryValue.equals(mSelectedValue);
            lblListHeader.setChecked(isSelected);
        }
        ImageView icon = (ImageView) v.findViewById(R.id.iv_icon);

        Drawable placeholder = AppCompatDrawableManager.get().getDrawable(mContext, R.drawable.mytuner_vec_placeholder_stations);

        if (child.mEntryImage != null && icon != null) {
            // Recycled rows may still have a Picasso load pending from an earlier child.
            // Cancelling it stops that image from landing on this row after the icon has been set
            // below.
            Picasso.with(mContext).cancelRequest(icon);
            if (child.mEntryImage.equals("")) {
                icon.setImageDrawable(placeholder);
            } else {
                // The image string is first looked up as a resource name in the app's package. A
                // result of 0 means no such resource, and the string is then handed to Picasso as
                // an image location, with the placeholder shown while loading and on failure.
                int res = mContext.getResources().getIdentifier(child.mEntryImage.toString(), null, mContext.getPackageName());
                if (res != 0) {
                    Drawable img = ContextCompat.getDrawable(mContext, res);
                    icon.setImageDrawable(img);
                } else {
                    Picasso.with(mContext)
                        .load(child.mEntryImage.toString())
                        .placeholder(placeholder)
                        .error(placeholder)
                        .into(icon);
                }
            }
        }
        return v;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * One selectable row: the label shown, the value persisted when it is chosen, and the image
     * string resolved in getChildView.
     */
    public static class Child {
        public CharSequence mEntry;
        public CharSequence mEntryValue;
        public CharSequence mEntryImage;
    }
}
