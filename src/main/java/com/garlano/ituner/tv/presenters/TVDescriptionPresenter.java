/*
 * Fills the title and subtitle of a Leanback details description from a TVDescriptionWrapper item,
 * showing empty text for null values; any other item type leaves both views unchanged.
 */
package com.garlano.ituner.tv.presenters;

import androidx.leanback.widget.AbstractDetailsDescriptionPresenter;
import android.widget.TextView;

import com.garlano.ituner.tv.model.TVDescriptionWrapper;

public class TVDescriptionPresenter extends AbstractDetailsDescriptionPresenter {

    @Override
    protected void onBindDescription(ViewHolder vh, Object item) {
        if (item instanceof TVDescriptionWrapper) {
            final String title    = ((TVDescriptionWrapper)item).getTitle();
            final String subtitle = ((TVDescriptionWrapper)item).getSubtitle();

            vh.getTitle()   .setText(title    != null ? title    : "");
            vh.getSubtitle().setText(subtitle != null ? subtitle : "");
        }
    }
}
