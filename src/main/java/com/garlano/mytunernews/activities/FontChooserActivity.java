/*
 * Builds a screen in code, with no layout resource: a search field above an expandable list backed
 * by FontChooserAdapter. After each edit of the field, the trimmed text goes to the adapter's
 * filter, and then the groups with checked items are expanded again on the list.
 */
package com.garlano.mytunernews.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import com.garlano.mytunernews.adapters.FontChooserAdapter;

/**
 * Picks the radios of the grid: countries with their radios, a search field that filters them,
 * and a check per radio that adds or removes it as a favorite at once. Back closes it.
 */
public class FontChooserActivity extends AppCompatActivity {

    private FontChooserAdapter mAdapter;
    private ExpandableListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        EditText searchField = new EditText(this);
        searchField.setSingleLine(true);
        searchField.setHint(android.R.string.search_go);
        layout.addView(searchField, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mListView = new ExpandableListView(this);
        // Height 0 with weight 1 makes the list take all the height left below the search field.
        layout.addView(mListView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        setContentView(layout);

        mAdapter = new FontChooserAdapter(this);
        mListView.setAdapter(mAdapter);
        // Called only after setAdapter, since expanding groups on the list needs its adapter in
        // place.
        mAdapter.expandGroupsWithCheckedItems(mListView);

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Because of the trim, text with extra spaces at either end, such as "  rock ",
                // filters the same as "rock".
                mAdapter.filter(s.toString().trim());
                // Expansion is applied again after every filter call, not only once at start.
                mAdapter.expandGroupsWithCheckedItems(mListView);
            }
        });
    }
}
