/*
 * Shows the items of one navigation entity, passed in as a serialized fragment argument, in a
 * Leanback vertical grid. onCreate reads the entity back from the arguments, sets the title from
 * it, fills the grid adapter with its items, and wires a click listener and this fragment as the
 * selection listener. Selecting an item asks the Picasso background manager to show a blurred
 * image of that item. The manager receives the start, stop and destroy lifecycle calls and is
 * nulled on destroy, so the null checks guard any later callbacks.
 */
package com.garlano.ituner.tv.fragments;

import android.os.Bundle;
import androidx.leanback.app.VerticalGridFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;

import com.garlano.ituner.navigation.entities.FavoriteEntity;
import com.garlano.ituner.navigation.entities.FavoriteEntityItem;
import com.garlano.ituner.navigation.entities.NavigationEntity;
import com.garlano.ituner.tv.managers.PicassoBackgroundManager;
import com.garlano.ituner.tv.presenters.TVNavigationEntityItemPresenter;
import com.garlano.ituner.tv.widgets.TVItemViewClickedListener;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;

import java.util.List;

public class TVNavigationGridFragment extends VerticalGridFragment implements OnItemViewSelectedListener {

	private PicassoBackgroundManager mBackgroundManager;

	private static final String EXTRA_NAV_ENTITY = "TVNavigationGridFragment.EXTRA_NAV_ENTITY";

	/**
	 * The entity is stored under EXTRA_NAV_ENTITY so that getEntity can read it back from the
	 * fragment's arguments.
	 */
	public static TVNavigationGridFragment newInstance(NavigationEntity entity) {
		Bundle arguments = new Bundle();
		arguments.putSerializable(EXTRA_NAV_ENTITY, entity);

		TVNavigationGridFragment instance = new TVNavigationGridFragment();
		instance.setArguments(arguments);
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The manager is created before the listeners are set because onItemSelected reads it.
		mBackgroundManager = new PicassoBackgroundManager(getActivity());
		mBackgroundManager.onCreate(getActivity());

		setOnItemViewClickedListener(new TVItemViewClickedListener(getActivity(), getEntity()));
		setOnItemViewSelectedListener(this);

		// setupTitle and setupFragment each read the entity from the arguments again rather than
		// sharing a field.
		setupTitle();
		setupFragment();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if(mBackgroundManager != null) {
			mBackgroundManager.onDestroy(getActivity());
			mBackgroundManager = null;
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		if(mBackgroundManager != null)
			mBackgroundManager.onStart(getActivity());
	}

	@Override
	public void onStop() {
		super.onStop();

		if(mBackgroundManager != null)
			mBackgroundManager.onStop(getActivity());
	}

	private void setupTitle() {
		NavigationEntity<? extends NavigationEntityItem> entity = getEntity();
		String entityTitle = null;

		if(entity != null) {
			entityTitle = entity.getTitle(getActivity());
		}
		// A missing entity or a null title falls back to an empty string, so setTitle never
		// receives null.
		if(entityTitle == null)
			entityTitle = "";

		setTitle(entityTitle);
	}

	private NavigationEntity<? extends NavigationEntityItem> getEntity() {
		Bundle arguments = getArguments();
		// Returns null when no arguments were set, and the raw cast leaves the item type unchecked
		// here.
		return (arguments != null) ? (NavigationEntity) arguments.getSerializable(EXTRA_NAV_ENTITY) : null;
	}

	private void setupFragment() {
		ArrayObjectAdapter objectAdapter = new ArrayObjectAdapter(new TVNavigationEntityItemPresenter(getActivity()));
		boolean anyWithoutImage = false;

		NavigationEntity<? extends NavigationEntityItem> entity = getEntity();

		Bundle extras = new Bundle();
		// Use the first list order
		if (entity instanceof FavoriteEntity) {
			extras.putString("ListType", ((FavoriteEntity) entity).getListOrder()[0]);
		}

		List<? extends NavigationEntityItem> entityItems = (entity != null) ? entity.getEntityItems(getActivity(), extras) : null;

		if (entityItems != null) {
			for (NavigationEntityItem entityItem : entityItems) {
				NavigationEntityItem itemToUse = entityItem;
				// Favorite wrappers are unwrapped so that the presenter and the selection listener
				// work with the underlying item.
				if (entityItem instanceof FavoriteEntityItem) {
					itemToUse = ((FavoriteEntityItem) entityItem).getItem();
				}
				objectAdapter.add(itemToUse);
				// Once any item makes shouldHideImage true, the flag stays true for the rest of
				// the loop.
				anyWithoutImage |= TVNavigationEntityItemPresenter.shouldHideImage(itemToUse);
			}
		}

		VerticalGridPresenter gridPresenter = new VerticalGridPresenter();
		// For example, five items where one hides its image give three columns, while five items
		// that all show images give four.
		int numColumns = anyWithoutImage ? 3 : 4;
		gridPresenter.setNumberOfColumns(numColumns);
		setGridPresenter(gridPresenter);

		setAdapter(objectAdapter);
	}

	@Override
	public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
		// Selections of other item types, or selections after onDestroy, leave the background
		// unchanged.
		if(item instanceof NavigationEntityItem && mBackgroundManager != null) {
			mBackgroundManager.updateBackgroundWithBlur(getActivity(), ((NavigationEntityItem) item).getImageURL(true), true);
		}
	}

}
