/*
 * Shows a dialog preference whose choices are grouped under expandable headers and stores the
 * picked value as a string under the preference key. The four parallel arrays set through the
 * setters are handed to ExpandableListPreferenceAdapter each time the dialog is built, along with
 * the currently stored value so that row can be shown checked. Tapping a child row is the only way
 * to choose: the listener writes that child's value and closes the dialog. The arrays must be set
 * before the dialog first opens, because the adapter reads them in its constructor.
 */
package com.garlano.ituner.preference;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;

import com.garlano.itunerlib.R;

public class ExpandableListPreference extends DialogPreference {
    private CharSequence[] mEntries;
    private CharSequence[] mEntryValues;
    private CharSequence[] mEntryImages;
    private CharSequence[] mEntryGroups;
    private ExpandableListView mExpandableListView;

    private ExpandableListPreferenceAdapter mAdapter;

    /**
     * Returns true only when it handled the click, which needs both a showing dialog and a built
     * adapter; otherwise it returns false.
     */
    private ExpandableListView.OnChildClickListener mOnChildClickListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            final Dialog dialog = getDialog();
            boolean result = false;
            if (dialog != null && mAdapter != null) {
                final ExpandableListPreferenceAdapter.Child child = (ExpandableListPreferenceAdapter.Child) mAdapter.getChild(groupPosition, childPosition);
                // The value is written before the dialog is dismissed, so the choice is stored
                // even though the dialog has no confirm button.
                persistString(child.mEntryValue.toString());
                dialog.dismiss();
                result = true;
            }
            return result;
        }
    };

    public ExpandableListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("InflateParams")
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        // "0" is the fallback when nothing is stored yet; getValue uses the same default, so both
        // agree on an unset preference.
        String selectedValue = getSharedPreferences().getString(getKey(), "0");

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View v = inflater.inflate(R.layout.expandablelistpreference_layout, null);
        mExpandableListView = (ExpandableListView) v.findViewById(R.id.lvExp);

        // A new adapter is built for every dialog, so changes made through the setters show up the
        // next time the dialog opens.
        mAdapter = new ExpandableListPreferenceAdapter(getContext(),
            mEntries,
            mEntryValues,
            mEntryGroups,
            mEntryImages,
            selectedValue);

        mExpandableListView.setAdapter(mAdapter);
        mExpandableListView.setOnChildClickListener(mOnChildClickListener);

        // Groups with an empty title are drawn by the adapter without a header, so they are
        // expanded up front; otherwise their rows could not be reached. Groups with a title start
        // collapsed. For example, groups "" and "Europe" give an open headerless list followed by
        // a closed "Europe" header.
        int groupCount = mAdapter.getGroupCount();
        for (int i = 0; i < groupCount; i++) {
            if (((CharSequence) mAdapter.getGroup(i)).equals("")) mExpandableListView.expandGroup(i);
            else mExpandableListView.collapseGroup(i);
        }

        builder.setView(v);
        // The empty label replaces the positive button that DialogPreference set up, and
        // AlertDialog hides a button whose text is empty.
        builder.setPositiveButton("", null);

    }

    public CharSequence[] getEntries() {
        return mEntries;
    }

    public void setEntries(CharSequence[] entries) {
        mEntries = entries;
    }

    public CharSequence[] getEntryValues() {
        return mEntryValues;
    }

    public void setEntryValues(CharSequence[] entryValues) {
        mEntryValues = entryValues;
    }

    public CharSequence[] getEntryImages() {
        return mEntryImages;
    }

    public void setEntryImages(CharSequence[] entryImages) {
        mEntryImages = entryImages;
    }

    public CharSequence[] getEntryGroups() {
        return mEntryGroups;
    }

    public void setEntryGroups(CharSequence[] entryGroups) {
        mEntryGroups = entryGroups;
    }

    /**
     * Reads the preference store directly, so it reflects whatever a child click last persisted,
     * or "0" when nothing has been stored.
     */
    public CharSequence getValue() {
        return getSharedPreferences().getString(getKey(), "0");
    }

}
