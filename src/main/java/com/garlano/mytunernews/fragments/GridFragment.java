/*
 * Builds one page of a radio grid as a stack of horizontal rows, taking its cells from the full
 * radio array at an offset set by the page number. The static create method packs page number,
 * radios, grid size and error flag into a Bundle, and the overridden setArguments copies them into
 * fields, so onCreateView can use them. setupGrid reads the player's current playable, state and
 * metadata from MediaService.sService once, then fills each cell with a radio item, a single
 * "plus" item right after the last radio, or an empty filler. Only the cell whose radio equals the
 * current playable shows loading, playing or error overlays; the rest are reset to idle. One
 * shared click listener serves every cell and dispatches by view id.
 */
package com.garlano.mytunernews.fragments;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlano.ituner.ad.AdManager;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.media.service.MediaServiceCommandHelper;
import com.garlano.mytuner.dataprovider.db.objects.Playable;
import com.garlano.mytuner.dataprovider.db.objects.Radio;
import com.garlano.mytunernews.R;
import com.garlano.mytunernews.activities.FontChooserActivity;
import com.squareup.picasso.Picasso;

public class GridFragment extends Fragment {

    private static final String TAG = GridFragment.class.getSimpleName();

    /**
     * Keys shared by create, which writes the Bundle, and setArguments, which reads it back; both
     * sides must use these same constants.
     */
    public static final String BUNDLE_ARGS_PAGE_NUM    = "mPageNumber";
    public static final String BUNDLE_ARGS_RADIOS      = "mRadios";
    public static final String BUNDLE_ARGS_COLS        = "mCols";
    public static final String BUNDLE_ARGS_ROWS        = "mRows";
    public static final String BUNDLE_ARGS_ERROR       = "mInErrorState";

    /**
     * Stays -1 until arguments arrive; setupGrid multiplies it into the cell index.
     */
    private int mPageNumber = -1;
    /**
     * Holds every radio across all pages, not only this page's, so cells index into it with a page
     * offset.
     */
    private Radio[] mRadios;
    private int mCols;
    private int mRows;
    /**
     * Consulted only for the current radio, and only when the player state is neither loading nor
     * playing.
     */
    private boolean mInErrorState = false;

    public GridFragment() {
    }

    /**
     * Factory method for this fragment class. Constructs a new fragment for the given page number.
     */
    public static GridFragment create(int pageNumber, Radio[] radios, int cols, int rows, boolean inErrorState) {
        // The whole array goes in as one Serializable and is cast back to Radio[] in setArguments.
        Bundle args = new Bundle();
        args.putInt(BUNDLE_ARGS_PAGE_NUM, pageNumber);
        args.putSerializable(BUNDLE_ARGS_RADIOS, radios);
        args.putInt(BUNDLE_ARGS_COLS, cols);
        args.putInt(BUNDLE_ARGS_ROWS, rows);
        args.putBoolean(BUNDLE_ARGS_ERROR, inErrorState);
        GridFragment fragment = new GridFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Overridden so the fields are filled whenever a Bundle is attached, not only through create;
     * a key missing from the Bundle reads back as 0, false or null, and a null Bundle throws here.
     */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        mPageNumber = args.getInt(BUNDLE_ARGS_PAGE_NUM);
        mRadios     = (Radio[]) args.getSerializable(BUNDLE_ARGS_RADIOS);
        mCols       = args.getInt(BUNDLE_ARGS_COLS);
        mRows       = args.getInt(BUNDLE_ARGS_ROWS);
        mInErrorState = args.getBoolean(BUNDLE_ARGS_ERROR);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_grid, container, false);
        // The table view is cast to LinearLayout, so the layout must declare it as one; rows are
        // appended to it vertically.
        ViewGroup table = (LinearLayout) v.findViewById(R.id.table_view);

        setupGrid(inflater, table);

        return v;
    }

    private void setupGrid(LayoutInflater inflater, ViewGroup container) {
        // Defaults for when no service exists: with no current playable, every radio cell takes
        // the idle branch.
        Playable currentPlayable = null;
        int playerState = 0;
        String currentMetadata = "";

        // A single snapshot; the cells show the state at build time and do not follow later
        // changes by themselves.
        MediaService service = MediaService.sService;
        if (service != null) {
            currentPlayable     = service.getCurrentPlayable();
            playerState         = service.getPlayerState();
            currentMetadata     = service.getCurrentMetadataString();
        }

        // Number of cells on earlier pages; with 2 columns, 2 rows and page 1 it is 1 * 4 = 4.
        int pageOffset = mPageNumber * (mCols * mRows);

        for (int i=0; i<mRows; ++i) { // rows
            LinearLayout row = new LinearLayout(getActivity());

            for (int j=0; j<mCols; ++j) { // cols

                // Dividers go only between columns, so a row of 2 columns gets exactly one.
                if (j != 0) { // add vertical divider between cols
                    View vSeparator = inflater.inflate(R.layout.vertical_separator, row, false);
                    row.addView(vSeparator);
                }

                // Example with 5 radios, 2x2 and page 1: indices run 4 to 7, so index 4 is a
                // radio, 5 equals the length and gets the plus cell, 6 and 7 get fillers.
                int index = i*mCols + j + pageOffset;
                if (index < mRadios.length) {
                    View itemView = inflater.inflate(R.layout.grid_item, row, false);
                    final Radio object = mRadios[index];
                    // A null entry adds no view, so that slot is left out of the row.
                    if (object != null) {
                        row.addView(itemView);

                        itemView.setOnClickListener(mOnClickListener);
                        // The tag carries the Radio so the shared listener's default branch knows
                        // which radio was tapped.
                        itemView.setTag(object);

                        ImageView imageView = (ImageView) itemView.findViewById(R.id.image);
                        String imageUrl = object.getImageURL(false);
                        // A null or empty URL loads the placeholder directly; otherwise the
                        // placeholder shows while loading and again if loading fails.
                        if (imageUrl != null && !imageUrl.isEmpty()) {
                            Picasso.with(getActivity())
                                    .load(object.getImageURL(false))
                                    .placeholder(R.drawable.placeholder_radios)
                                    .error(R.drawable.placeholder_radios)
                                    .into(imageView);
                        } else {
                            Picasso.with(getActivity())
                                    .load(R.drawable.placeholder_radios)
                                    .into(imageView);
                        }

                        View stopContainer          = itemView.findViewById(R.id.grid_item_stop);
                        View loadingContainer       = itemView.findViewById(R.id.grid_item_loading);
                        View errorContainer         = itemView.findViewById(R.id.grid_item_error);
                        TextView tvTitle            = (TextView) itemView.findViewById(R.id.tv_title);
                        ImageView ivLoader          = (ImageView) itemView.findViewById(R.id.news_player_iv_broadcast);
                        // The loader view's background must be an AnimationDrawable for this cast
                        // to succeed.
                        AnimationDrawable broadcastAnimation = (AnimationDrawable) ivLoader.getBackground();

                        // The overlays share the listener; their ids route taps to the play/stop
                        // command instead of reopening the radio.
                        if (stopContainer != null)
                            stopContainer.setOnClickListener(mOnClickListener);
                        if (loadingContainer != null)
                            loadingContainer.setOnClickListener(mOnClickListener);

                        // Only the radio equal to the service's current playable shows player
                        // state; every other radio goes to the idle branch below.
                        if ( (currentPlayable != null) && (currentPlayable.equals(object)) ) {

                            // Any state other than 1 or 2 falls to the default branch, which hides
                            // both overlays and stops the animation.
                            switch (playerState) {
                                case 1: // loading
                                    stopContainer.setVisibility(View.GONE);
                                    loadingContainer.setVisibility(View.VISIBLE);
                                    broadcastAnimation.stop();
                                    ivLoader.setVisibility(View.INVISIBLE);
                                    errorContainer.setVisibility(View.GONE);
                                    break;
                                case 2: // playing
                                    stopContainer.setVisibility(View.VISIBLE);
                                    loadingContainer.setVisibility(View.GONE);
                                    ivLoader.setVisibility(View.VISIBLE);
                                    broadcastAnimation.start();
                                    errorContainer.setVisibility(View.GONE);
                                    break;
                                default:
                                    stopContainer.setVisibility(View.GONE);
                                    loadingContainer.setVisibility(View.GONE);
                                    broadcastAnimation.stop();
                                    ivLoader.setVisibility(View.INVISIBLE);
                                    // Shows the error overlay only when this page was created with
                                    // the error flag; otherwise its visibility is left as
                                    // inflated.
                                    if (mInErrorState)
                                        errorContainer.setVisibility(View.VISIBLE);
                                    break;
                            }
                            // The current radio shows the stream metadata when there is any, else
                            // its own title.
                            if (currentMetadata != null && !currentMetadata.isEmpty()) {
                                tvTitle.setText(currentMetadata);
                            } else {
                                tvTitle.setText(object.getTitle(getContext()));
                            }
                        }
                        else {
                            stopContainer.setVisibility(View.GONE);
                            loadingContainer.setVisibility(View.GONE);
                            broadcastAnimation.stop();
                            ivLoader.setVisibility(View.INVISIBLE);
                            errorContainer.setVisibility(View.GONE);
                            tvTitle.setText(object.getTitle(getContext()));
                        }
                    }
                }
                else if (index == mRadios.length) {
                    View itemView = inflater.inflate(R.layout.grid_item_plus, row, false);
                    row.addView(itemView);
                    itemView.findViewById(R.id.plus).setOnClickListener(mOnClickListener);
                }
                else {
                    View itemView = inflater.inflate(R.layout.grid_item_empty, row, false);
                    row.addView(itemView);
                }
            }

            // Height 0 with weight 1 gives every row an equal share of the container's height.
            LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
            row.setLayoutParams(rowLayoutParams);
            row.setGravity(Gravity.CENTER);
            container.addView(row);

            // A horizontal divider follows every row, the last one included.
            View hSeparator = inflater.inflate(R.layout.horizontal_separator, container, false);
            container.addView(hSeparator);
        }
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.grid_item_stop:
                case R.id.grid_item_loading:
                    // A tap on the current radio's overlay sends the play/stop command with the
                    // "LIST" source, then asks AdManager for its zapping interstitial.
                    MediaServiceCommandHelper.issuePlayStopCommand(getContext(), "LIST");
                    AdManager.getInstance().showInterstitialForZapping();
                    break;
                case R.id.plus:
                    Intent intent = new Intent(getActivity(), FontChooserActivity.class);
                    getActivity().startActivity(intent);
                    break;
                default:
                    // Reached for the whole grid item, whose tag is its Radio; any view without a
                    // Radio tag is ignored.
                    Object tag                  = view.getTag();
                    if (tag instanceof Radio) {
                        final Radio radio       = (Radio) tag;
                        // With no service the tap does nothing and no interstitial is requested.
                        if (MediaService.sService != null) {
                            MediaService.sService.open(radio, "LIST");
                            AdManager.getInstance().showInterstitialForZapping();
                        }
                    }
                    break;
            }
        }
    };
}
