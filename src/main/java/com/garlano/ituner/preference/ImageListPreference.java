/*
 * Replaces the list dialog's rows with an ImageListPreferenceAdapter that receives the entries,
 * images, values and current value, so each row can show an image. A tap stores that row's value
 * if the change listener accepts it, then closes the dialog.
 */
package com.garlano.ituner.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.garlano.itunerlib.R;

/**
 * List preference whose rows show an image next to each entry (a "drawable/name" resource or a
 * URL). Choosing a row stores its value and closes the dialog.
 */
public class ImageListPreference extends ListPreference {
    private CharSequence[] mEntryImages;

    public ImageListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The array is read only when the dialog builder is prepared, so set it before the dialog
     * opens for that dialog to use it.
     */
    public void setEntryImages(CharSequence[] entryImages) {
        mEntryImages = entryImages;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        final CharSequence[] entryValues = getEntryValues();
        String value = getValue();
        // A null current value is passed as an empty string, so the adapter always gets a non-null
        // selection key.
        ImageListPreferenceAdapter adapter = new ImageListPreferenceAdapter(getContext(),
                R.layout.customlistpreference_item, value != null ? value : "", getEntries(),
                mEntryImages, entryValues);

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the index of the tapped row, in the same order as entryValues.
                String newValue = entryValues[which].toString();
                if (callChangeListener(newValue)) {
                    setValue(newValue);
                }
                dialog.dismiss();
            }
        });
        // With the positive button cleared, tapping a row is the only way to choose.
        builder.setPositiveButton(null, null);
    }
}
