/*
 * Turns navigation items into list rows. setData keeps a full copy of the items and runs the
 * filter, and the filter's result replaces what the adapter shows. getView then binds each visible
 * item to a recycled row. A row can show a title, subtitle, icon, lock mark, position number,
 * enable toggle, and a right icon that is either a favourite switch or an arrow. Flipping the
 * toggle and clicking the favourite switch both write to the database through the app's DAO
 * session.
 */
package com.garlano.ituner.navigation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatDrawableManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.navigation.entities.FavoriteEntityItem;
import com.garlano.ituner.utils.BadgesHelpers;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.BundledMusic;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectedEntity;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NavigationListFragmentAdapter extends ArrayAdapter<NavigationEntityItem> implements View.OnClickListener, Filterable, Serializable {

	private static final long serialVersionUID = -4742250436327915166L;

	private final int mResource;
	/**
	 * One shared filter instance, so getFilter hands back the same object each time.
	 */
	private final ItemsFilter mFilter = new ItemsFilter();
	/**
	 * The full, unfiltered list. It is guarded by its own lock because the filter copies it on the
	 * filtering thread while setData may replace it.
	 */
	private final List<NavigationEntityItem> mOriginalItems = new ArrayList<>();
	/**
	 * Each toggle carries its item as its tag. A change writes the new enabled state and redraws,
	 * so the row's dimming follows the toggle.
	 */
	private CompoundButton.OnCheckedChangeListener mOnToggleListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(buttonView instanceof ToggleButton) {
                NavigationEntityItem object = (NavigationEntityItem) buttonView.getTag();
                if(object != null) {
                    object.setEnabled(getContext(), MyApplication.getInstance().getDaoSession(), isChecked);
                    notifyDataSetChanged();
                }
            }
        }
    };

	public NavigationListFragmentAdapter(Context context, int resource) {
		super(context, resource);

		mResource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;
		NavigationListFragmentAdapterHolder holder;

		// New rows cache their child views in a holder stored as the row's tag, and recycled rows
		// reuse it. Any child may be absent from a given layout, which is why each is null-checked
		// below.
		if (convertView == null) {
			LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
			row = inflater.inflate(mResource, parent, false);

			holder = new NavigationListFragmentAdapterHolder();
			holder.mTvIconText  = (TextView)    row.findViewById(R.id.tv_icon_text);
			holder.mTvTitle     = (TextView)    row.findViewById(R.id.tv_title);
			holder.mTvSubTitle  = (TextView)    row.findViewById(R.id.tv_subtitle);
			holder.mIvIcon      = (ImageView)   row.findViewById(R.id.iv_icon);
			holder.mIbRightIcon = (ImageView)   row.findViewById(R.id.ib_right_icon);
			holder.mTbToggle    = (ToggleButton)row.findViewById(R.id.toggle);
			holder.mLockIcon    = (ImageView)   row.findViewById(R.id.lock_icon);

			row.setTag(holder);
		} else {
			holder = (NavigationListFragmentAdapterHolder) row.getTag();
		}

		NavigationEntityItem object = null;
		// A position outside the filtered list leaves object null, and the row is returned with
		// its previous content.
		if (position >= 0 && position < getCount()) {
			object = getItem(position);
		}

		if(object != null) {

			MediaService service = MediaService.sService;

			// Marks the row checked when its item is the one the service is playing. Header views
			// shift list positions, so with 2 headers, item 0 is checked at list position 2.
			if(parent instanceof ListView) {

				boolean item_is_radio_in_playing = (service != null
						&& !service.isStoped()
						&& service.getCurrentPlayable().equals(object));

				ListView listView = (ListView) parent;
				int heardCount = listView.getHeaderViewsCount();
				listView.setItemChecked(position + heardCount, item_is_radio_in_playing);

			}

			CharSequence title = object.getTitle(getContext());
			if (title != null && holder.mTvTitle != null) {
				holder.mTvTitle.setText(title);
			}

			CharSequence subTitle = object.getSubTitle(getContext());
			if (subTitle != null && holder.mTvSubTitle != null) {
				// An empty subtitle hides its view, while a null one leaves the view as it was.
				if(subTitle.equals("")) {
					holder.mTvSubTitle.setVisibility(View.GONE);
				} else {
					holder.mTvSubTitle.setVisibility(View.VISIBLE);
					holder.mTvSubTitle.setText(subTitle);
				}
			}

			String url = object.getImageURL(false, 100);
			if (holder.mIvIcon != null) {
				if (TextUtils.isEmpty(url)) {
					holder.mIvIcon.setImageResource(R.drawable.mytuner_vec_placeholder_stations);
				} else {
					// The URL is first tried as a resource name in this package. A non-zero id
					// means it names a bundled drawable, which is shown directly. Otherwise
					// Picasso fetches it as an image, showing the placeholder while it loads and
					// if it fails.
					int draw = getContext().getResources().getIdentifier(url, null, getContext().getPackageName());
					Drawable drawablePlaceHolder = AppCompatDrawableManager.get().getDrawable(getContext(), R.drawable.mytuner_vec_placeholder_stations);
					if(draw != 0) {
						holder.mIvIcon.setImageResource(draw);
					} else {
						Picasso
								.with(getContext())
								.load(url)
								.fit()
								.centerInside()
								.tag(getContext())
								.placeholder(drawablePlaceHolder)
								.error(drawablePlaceHolder)
								.into(holder.mIvIcon);
					}
				}
			}

			if(holder.mLockIcon != null) {
				// The lock shows only for bundled music outside the free tier, and only while the
				// app runs as the free version.
				if(object instanceof BundledMusic && !((BundledMusic) object).mFreeVersion && AppSettingsManager.getInstance().isFree()) {
					holder.mLockIcon.setVisibility(View.VISIBLE);
				} else {
					holder.mLockIcon.setVisibility(View.GONE);
				}
			}

			if(holder.mTvIconText != null) {
				// Rows are numbered from 1, so position 0 shows "1".
				holder.mTvIconText.setText(String.valueOf(position + 1));
			}

			if(holder.mTbToggle != null) {
				boolean enabled = object.isEnabled(MyApplication.getInstance().getDaoSession());
				holder.mTbToggle.setTag(object);
				holder.mTbToggle.setChecked(enabled);
				holder.mTbToggle.setOnCheckedChangeListener(mOnToggleListener);

				// A disabled item dims the whole row to 30% opacity, and the toggle's own alpha is
				// reset to full.
				row.setAlpha(enabled ? 1.0f : 0.3f);
				holder.mTbToggle.setAlpha(1.0f);
			}

			if (holder.mIbRightIcon != null) {

				// Episodes keep the arrow image but hidden and inert. Every branch resets the tag,
				// image, selection and listener, because a row may be recycled from an item of
				// another type.
				if(object instanceof PodcastEpisode) {
					holder.mIbRightIcon.setTag(null);
					holder.mIbRightIcon.setVisibility(View.INVISIBLE);
					holder.mIbRightIcon.setImageResource(R.drawable.mytuner_vec_arrow_right);
					holder.mIbRightIcon.setSelected(false);
					holder.mIbRightIcon.setOnClickListener(null);
					holder.mIbRightIcon.setClickable(false);

				} else if((object instanceof UserSelectable) || (object instanceof FavoriteEntityItem)) {

					// A favourite wrapper is unwrapped, so the tag and the favourite lookup use
					// the inner selectable item.
					UserSelectable userSelectable = (object instanceof FavoriteEntityItem) ? ((FavoriteEntityItem)object).getItem() : (UserSelectable)object;
					boolean isFavorite = UserSelectedEntity.isFavorite(MyApplication.getInstance().getDaoSession(), userSelectable);

					holder.mIbRightIcon.setTag(userSelectable);
					holder.mIbRightIcon.setVisibility(View.VISIBLE);
					holder.mIbRightIcon.setImageResource(R.drawable.toggle_fav_selector);
					holder.mIbRightIcon.setSelected(isFavorite);
					holder.mIbRightIcon.setOnClickListener(this);
					holder.mIbRightIcon.setClickable(true);

				} else {
					holder.mIbRightIcon.setTag(null);
					holder.mIbRightIcon.setVisibility(View.VISIBLE);
					holder.mIbRightIcon.setImageResource(R.drawable.mytuner_vec_arrow_right);
					holder.mIbRightIcon.setSelected(false);
					holder.mIbRightIcon.setOnClickListener(null);
					holder.mIbRightIcon.setClickable(false);
				}
				// Stops the icon from taking focus, so the list row itself still receives item
				// clicks.
				holder.mIbRightIcon.setFocusable(false);
				holder.mIbRightIcon.setFocusableInTouchMode(false);
			}

		}
		
		return row;
	}

	private static class NavigationListFragmentAdapterHolder {
		ToggleButton    mTbToggle;
		TextView        mTvIconText;
		TextView        mTvTitle;
		TextView        mTvSubTitle;
		ImageView       mIvIcon;
		ImageView       mIbRightIcon;
		ImageView       mLockIcon;
	}

	@Override
	public Filter getFilter() {
		return mFilter;
	}

	/**
	 * Copies the data under the lock, then reapplies filterText so the visible list matches the
	 * current search. A null or empty text shows every item.
	 */
	public void setData(List<NavigationEntityItem> data, String filterText) {
		synchronized (mOriginalItems) {
			mOriginalItems.clear();
			mOriginalItems.addAll(data);
		}
		getFilter().filter(filterText);
	}

	@Override
	public void onClick(View v) {
		int vId = v.getId();

		// The tag is the selectable item set in getView, and a non-selectable or null tag does
		// nothing. The selected state flips before the database call. Adding a favourite also
		// marks a badge task done and reports an analytics event, while removing one does neither.
		if (vId == R.id.ib_right_icon) {
			NavigationEntityItem object = (NavigationEntityItem) v.getTag();
            boolean isSelected = v.isSelected();

            if(object instanceof UserSelectable) {

                DaoSession daoSession = MyApplication.getInstance().getDaoSession();
                String appCodename = AppSettingsManager.getInstance().getAppCodename();
                if(isSelected) {
                    v.setSelected(false);
                    UserSelectedEntity.deleteFavoriteAndSync(getContext(), daoSession, appCodename, (UserSelectable) object);
                } else {
                    v.setSelected(true);
                    UserSelectedEntity.createFavoriteAndSync(getContext(), daoSession, appCodename, (UserSelectable) object);
                    BadgesHelpers.setTaskCompleted(R.string.badge_favs);

                    AnalyticsManager.getInstance().reportEvent(AnalyticsManager.Network.Firebase, "ADDED_FAVORITE", "", "", 0L);
                }

            }

		}
	}

	private class ItemsFilter extends Filter {

		@SuppressLint("DefaultLocale")
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {

			FilterResults filterResults = new Filter.FilterResults();
			List<NavigationEntityItem> originalItems;
			synchronized (mOriginalItems) {
				// Filters a copy, so setData can change the original list while filtering runs.
				originalItems = new ArrayList<>(mOriginalItems);
			}
			if(constraint != null && constraint.length() > 0) {

				// Matching is a case-insensitive substring test on each item's search string. For
				// example, "  Jazz " becomes "jazz" and matches "Smooth Jazz FM". A constraint of
				// only spaces trims to empty, so it matches every item that has a search string.
				// Items with no search string never match.
				String filterString = constraint.toString().toLowerCase().trim();
				List<NavigationEntityItem> filteredItems = new ArrayList<>();

				for (NavigationEntityItem item : originalItems) {

					String itemName = item.getSearchString();
					if (itemName != null && itemName.toLowerCase().contains(filterString)) {
						filteredItems.add(item);
					}

				}

				filterResults.values = filteredItems;
				filterResults.count = filteredItems.size();

			} else {
				// Passes a snapshot of the backing list.
				filterResults.values = originalItems;
				filterResults.count = originalItems.size();
			}

			return filterResults;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {

			List<NavigationEntityItem> filteredItems = (List<NavigationEntityItem>) results.values;
			// Replaces the adapter's contents with the results; a null result leaves the list
			// empty.
			NavigationListFragmentAdapter.this.clear();
			if(filteredItems != null) {
				NavigationListFragmentAdapter.this.addAll(filteredItems);
			}
			NavigationListFragmentAdapter.this.notifyDataSetChanged();

		}

	}
}
