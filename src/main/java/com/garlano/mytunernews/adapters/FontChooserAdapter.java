/*
 * Backs an expandable list in which countries are groups and their radios are checkable children,
 * letting the user mark radios as favorites. setup rebuilds, from the database, the groups, their
 * child lists, the checked radio ids and the groups to expand. It covers either all countries or
 * only radios whose search string contains a filter text. Clicking a child toggles its check and
 * at once creates or deletes the favorite record, keeping mCheckedChildren in step. Icons come
 * from a drawable resource when the image string names one; otherwise Picasso loads them with a
 * placeholder.
 */
package com.garlano.mytunernews.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlano.ituner.MyApplication;
import com.garlano.mytuner.dataprovider.db.objects.Country;
import com.garlano.mytuner.dataprovider.db.objects.Radio;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectedEntity;
import com.garlano.mytunernews.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FontChooserAdapter extends BaseExpandableListAdapter {

    /**
     * Countries shown as groups, in the order Country.getAll returns them. Countries with no
     * radios, or no radios matching the filter, are left out.
     */
    private final List<Country> mGroups;
    /**
     * Child radios per country; in filter mode it holds only the matching sublist.
     */
    private final HashMap<Country, List<Radio>> mGroupChildren;
    /**
     * Ids of radios currently checked, loaded in setup and updated by clicks.
     */
    private final List<Long> mCheckedChildren;
    private final Context mContext;
    /**
     * Group positions to expand, as indexes into mGroups.
     */
    private final List<Integer> mExpandedGroups;
    /**
     * Last filter applied; null until the constructor's setup call, so that first call always
     * loads.
     */
    private String mFilterString;

    public FontChooserAdapter(Context context) {
        mContext = context;
        mGroups = new ArrayList<>();
        mExpandedGroups = new ArrayList<>();
        mCheckedChildren = new ArrayList<>();
        mGroupChildren = new HashMap<>();
        setup("");
    }

    private void setup( String filter ){
        // Rebuilds only when the filter text changed. Calling filter with the same text keeps all
        // lists, including the checked ids, and only notifies.
        if( mFilterString == null || ! mFilterString.equals(filter) ) {
            mFilterString = filter;
            mCheckedChildren.clear();
            mGroups.clear();
            mGroupChildren.clear();
            mExpandedGroups.clear();
            // Each returned entity's id is stored and later compared with Radio.getId to decide a
            // row's check state.
            for (UserSelectedEntity font : UserSelectedEntity.getAll(MyApplication.getInstance().getDaoSession(),
                    0,
                    new int[]{0})) {
                mCheckedChildren.add(font.getId());
            }
            List<Country> countries = Country.getAll(MyApplication.getInstance().getDaoSession());
            if (countries != null) {
                // Counts the groups added so far, so it equals the current country's position in
                // mGroups. Example: unfiltered, if the second kept country holds a checked radio,
                // position 1 is stored.
                int expandedGroup = 0;
                for (Country country : countries) {
                    List<Radio> fonts = Radio.getAllForCountry(MyApplication.getInstance().getDaoSession(), country.getId());
                    if (fonts != null && !fonts.isEmpty()) {
                        if( filter.isEmpty() ) {
                            mGroups.add(country);
                            mGroupChildren.put(country, fonts);
                            // Unfiltered groups start expanded only when they contain a checked item
                            for( Radio font : fonts ){
                                if( mCheckedChildren.contains(font.getId()) ){
                                    mExpandedGroups.add(expandedGroup);
                                    break;
                                }
                            }
                            expandedGroup++;
                        }else{
                            List<Radio> filtered = new ArrayList<>();
                            for(Radio font : fonts) {
                                // Both sides are lowercased, making the substring match
                                // case-insensitive; "Rock" matches a search string containing
                                // "rock".
                                if( font.getSearchString().toLowerCase().contains(filter.toLowerCase()) ){
                                    filtered.add(font);
                                }
                            }
                            if( !filtered.isEmpty() ){
                                mGroups.add(country);
                                mGroupChildren.put(country, filtered);
                                // Every group that survives a non-empty filter is stored for
                                // expansion.
                                mExpandedGroups.add(expandedGroup);
                                expandedGroup++;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds, then notifies so the list redraws. Expansion from mExpandedGroups is applied only
     * by expandGroupsWithCheckedItems.
     */
    public void filter( String filter ){
        setup(filter);
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return mGroups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        Country country = (Country)getGroup(groupPosition);
        List<Radio> fonts = mGroupChildren.get(country);
        // A country missing from the map counts as 0 children.
        return fonts != null ? fonts.size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mGroups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        Country country = (Country)getGroup(groupPosition);
        return mGroupChildren.get(country).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, which is why hasStableIds reports false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * convertView is ignored and a view is inflated every time, because the layout depends on
     * whether the country title is empty.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        Country country = (Country)getGroup(groupPosition);
        LayoutInflater inflater = LayoutInflater.from(mContext);

        final String title = country.getTitle(mContext).toString();
        final View view;
        if( title != null && ! title.equals("") ) {
            view = inflater.inflate(R.layout.expandablelistpreference_group_image_layout, parent, false);
        }else{
            view = inflater.inflate(R.layout.expandablelistpreference_empty_group_layout, parent, false);
        }
        TextView lblListHeader = (TextView) view.findViewById(android.R.id.text1);
        if( lblListHeader != null ){
            lblListHeader.setText(title);
        }
        String imgURL = country.getImageURL(MyApplication.getInstance().isTV());

        ImageView icon = (ImageView) view.findViewById(R.id.iv_icon);
        if( icon != null ) {
            if (imgURL != null && !imgURL.equals("")) {
                // The image string is first tried as a resource name. With defType null it must
                // include its type, as in drawable/name. A result of 0 means no such resource, so
                // the string is then loaded as a URL.
                int id = mContext.getResources().getIdentifier(imgURL, null, mContext.getPackageName());
                if (id != 0) {
                    Drawable image = mContext.getResources().getDrawable(id);
                    icon.setImageDrawable(image);
                } else {
                    Picasso.with(mContext)
                            .load(imgURL)
                            .placeholder(R.drawable.placeholder_radios)
                            .error(R.drawable.placeholder_radios)
                            .into(icon);
                }
            } else {
                icon.setImageResource(R.drawable.placeholder_radios);
            }
        }

        return view;
    }

    /**
     * One listener is shared by every child row; the clicked radio is read from the tag that
     * getChildView sets.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ((CheckedTextView)view).toggle();
            Radio radio = (Radio)view.getTag();
            if( ((CheckedTextView)view).isChecked() ){
                //Add
                UserSelectedEntity.createFavorite(mContext, MyApplication.getInstance().getDaoSession(), radio);
                mCheckedChildren.add(radio.getId());
            }else{
                //Remove
                UserSelectedEntity.deleteFavorite(mContext, MyApplication.getInstance().getDaoSession(), radio);
                // A Long argument selects List.remove(Object), so the id is removed by value, not
                // by index.
                mCheckedChildren.remove(radio.getId());
            }
        }
    };

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        Radio font = (Radio)getChild(groupPosition, childPosition);
        View row = convertView;
        // All child rows share one layout, so a recycled row is reused as is.
        if (convertView == null) {
            row = LayoutInflater.from(mContext)
                    .inflate(R.layout.expandable_list_preference_image_child, parent, false);
        }
        String title = font.getTitle(mContext).toString();
        String imgURL = font.getImageURL(MyApplication.getInstance().isTV());
        ImageView icon = (ImageView) row.findViewById(R.id.iv_icon);
        if( icon != null ) {
            if (imgURL != null && !imgURL.equals("")) {
                int id = mContext.getResources().getIdentifier(imgURL, null, mContext.getPackageName());
                if (id != 0) {
                    Drawable image = mContext.getResources().getDrawable(id);
                    icon.setImageDrawable(image);
                } else {
                    Picasso.with(mContext)
                            .load(imgURL)
                            .placeholder(R.drawable.placeholder_radios)
                            .error(R.drawable.placeholder_radios)
                            .into(icon);
                }
            } else {
                icon.setImageResource(R.drawable.placeholder_radios);
            }
        }
        CheckedTextView checkedTextView = (CheckedTextView) row.findViewById(android.R.id.text1);
        if( checkedTextView != null && title != null ){
            checkedTextView.setText(title);
            checkedTextView.setTag(font);
            checkedTextView.setOnClickListener(mOnClickListener);
            // The check state is set on every bind because a recycled row keeps the previous
            // radio's state.
            if( mCheckedChildren.contains(font.getId()) ){
                checkedTextView.setChecked(true);
            }else{
                checkedTextView.setChecked(false);
            }
        }
        return row;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Expands the stored positions and collapses all others, undoing expansion left from an
     * earlier filter. A null list view is ignored.
     */
    public void expandGroupsWithCheckedItems(ExpandableListView eLv) {
        if (eLv != null) {
            for(int i=0; i<mGroups.size();i++) {
                if( mExpandedGroups.contains(i) ){
                    eLv.expandGroup(i);
                } else {
                    eLv.collapseGroup(i);
                }
            }
        }
    }
}
