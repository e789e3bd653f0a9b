/*
 * A custom Leanback title bar that shows a badge image, a search orb and a small player area with
 * artwork, play/stop and favourite buttons plus title and subtitle text. It is inflated from a
 * layout in the constructor and exposes itself to Leanback through a TitleViewAdapter that
 * forwards badge and search calls to this view's own methods. Button clicks arrive in onClick and
 * are passed to an optional PlayerActionListener, while focus changes scale the buttons up. The
 * hosting screen updates the player area through the setPlayer and setIs methods.
 */
package com.garlano.ituner.tv.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import androidx.leanback.widget.SearchOrbView;
import androidx.leanback.widget.TitleViewAdapter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlano.itunerlib.R;

public class TVTitleView extends RelativeLayout
        implements TitleViewAdapter.Provider, View.OnClickListener {

    /**
     * Receives the three player-area button clicks; set with setPlayerActionListener, and clicks
     * are ignored while none is set.
     */
    public interface PlayerActionListener {
        /**
         * Method called when the player artwork image is clicked.
         */
        void onArtworkClicked();

        /**
         * Method called when the play/stop button is clicked.
         */
        void onPlayStopClicked();

        /**
         * Method called when the favs button is clicked.
         */
        void onFavsClicked();
    }

    private ImageView mBadgeView;
    private SearchOrbView mSearchOrbView;
    private ImageButton mIbArtwork;
    private ImageButton mIbPlay;
    private ImageButton mIbFavs;
    private TextView    mTvTitle;
    private TextView    mTvSubtitle;
    private View        mPlayerContainer;

    /**
     * Leanback drives the title bar through this adapter; the text title is not supported, as
     * getTitle returns an empty string and setTitle does nothing, and visibility flags are
     * ignored, so badge and orb stay as laid out.
     */
    private final TitleViewAdapter mTitleViewAdapter = new TitleViewAdapter() {

        @Override
        public void updateComponentsVisibility(int flags) {

        }

        @Override
        public View getSearchAffordanceView() {
            return TVTitleView.this.getSearchAffordanceView();
        }

        @Override
        public void setOnSearchClickedListener(View.OnClickListener listener) {
            TVTitleView.this.setOnSearchClickedListener(listener);
        }

        @Override
        public void setAnimationEnabled(boolean enable) {
            // Goes through enableAnimation, which also requires the orb to have focus.
            TVTitleView.this.enableAnimation(enable);
        }

        @Override
        public Drawable getBadgeDrawable() {
            return TVTitleView.this.getBadgeDrawable();
        }

        @Override
        public SearchOrbView.Colors getSearchAffordanceColors() {
            return TVTitleView.this.getSearchAffordanceColors();
        }

        @Override
        public CharSequence getTitle() {
            return "";
        }

        @Override
        public void setBadgeDrawable(Drawable drawable) {
            TVTitleView.this.setBadgeDrawable(drawable);
        }

        @Override
        public void setSearchAffordanceColors(SearchOrbView.Colors colors) {
            TVTitleView.this.setSearchAffordanceColors(colors);
        }

        @Override
        public void setTitle(CharSequence titleText) {

        }
    };

    private PlayerActionListener mPlayerActionListener;

    /**
     * Shared by the three player buttons: a focused button grows to 120% over 100 ms and shrinks
     * back to normal size when focus leaves.
     */
    private final View.OnFocusChangeListener mOnFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            int id = view.getId();
            // Views other than the three buttons get no animation even if this listener is
            // attached to them.
            if (id == R.id.ib_artwork || id == R.id.ib_icon_play || id == R.id.ib_icon_fav) {
                if (hasFocus) {
                    view.animate()
                            .scaleX(1.20f)
                            .scaleY(1.20f)
                            .setDuration(100)
                            .start();
                }
                else {
                    view.animate()
                            .scaleX(1f)
                            .scaleY(1f)
                            .setDuration(100)
                            .start();
                }
            }
        }
    };

    public TVTitleView(Context context) {
        this(context, null);
    }

    public TVTitleView(Context context, AttributeSet attrs) {
        // The two shorter constructors chain here with the Leanback browseTitleViewStyle attribute
        // as the default style.
        this(context, attrs, R.attr.browseTitleViewStyle);
    }

    public TVTitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater inf = LayoutInflater.from(context);
        // Inflating with this view as root attaches the layout's views directly under this
        // RelativeLayout, so the lookups below search it.
        View v = inf.inflate(R.layout.tv_title_view, this);

        mBadgeView       = (ImageView) v.findViewById(R.id.title_badge);
        mSearchOrbView   = (SearchOrbView) v.findViewById(R.id.title_orb);
        mIbArtwork       = (ImageButton)   v.findViewById(R.id.ib_artwork);
        mIbPlay          = (ImageButton)   v.findViewById(R.id.ib_icon_play);
        mIbFavs          = (ImageButton)   v.findViewById(R.id.ib_icon_fav);
        mTvTitle         = (TextView)   v.findViewById(R.id.tv_title);
        mTvSubtitle      = (TextView)   v.findViewById(R.id.tv_subtitle);
        mPlayerContainer = v.findViewById(R.id.player_container);

        mIbArtwork.setOnClickListener(this);
        mIbPlay.setOnClickListener(this);
        mIbFavs.setOnClickListener(this);

        mIbArtwork.setOnFocusChangeListener(mOnFocusChangeListener);
        mIbPlay.setOnFocusChangeListener(mOnFocusChangeListener);
        mIbFavs.setOnFocusChangeListener(mOnFocusChangeListener);

        // Turning off clipping lets the buttons draw past their bounds when scaled to 120% on
        // focus.
        setClipToPadding(false);
        setClipChildren(false);
    }

    public void setBadgeDrawable(Drawable drawable) {
        mBadgeView.setImageDrawable(drawable);
    }

    public Drawable getBadgeDrawable() {
        return mBadgeView.getDrawable();
    }

    public void setOnSearchClickedListener(View.OnClickListener listener) {
        mSearchOrbView.setOnOrbClickedListener(listener);
    }

    public View getSearchAffordanceView() {
        return mSearchOrbView;
    }

    public void setSearchAffordanceColors(SearchOrbView.Colors colors) {
        mSearchOrbView.setOrbColors(colors);
    }

    public SearchOrbView.Colors getSearchAffordanceColors() {
        return mSearchOrbView.getOrbColors();
    }

    public void enableAnimation(boolean enable) {
        // Orb colour animation runs only when asked for and the orb currently has focus; e.g.
        // enable=true on an unfocused orb still turns it off.
        mSearchOrbView.enableOrbColorAnimation(enable && mSearchOrbView.hasFocus());
    }

    @Override
    public TitleViewAdapter getTitleViewAdapter() {
        return mTitleViewAdapter;
    }

    public void setPlayerTitle(String title) {
        // A null field occurs only if the inflated layout lacks the matching id; null text is
        // shown as empty.
        if (mTvTitle != null)
            mTvTitle.setText(title != null ? title : "");
    }

    public void setPlayerSubtitle(String subtitle) {
        if (mTvSubtitle != null)
            mTvSubtitle.setText(subtitle != null ? subtitle : "");
    }

    public void setPlayerImageBitmap(Bitmap bitmap) {
        if (mIbArtwork != null)
            mIbArtwork.setImageBitmap(bitmap);
    }

    public void setPlayerImageDrawable(Drawable drawable) {
        if (mIbArtwork != null) {
            // The outgoing bitmap is recycled before the new drawable is set, so a bitmap passed
            // in earlier must not be drawn anywhere else afterwards.
            Drawable drawableToRemove = mIbArtwork.getDrawable();
            if (drawableToRemove instanceof BitmapDrawable)
                ((BitmapDrawable)drawableToRemove).getBitmap().recycle();
            mIbArtwork.setImageDrawable(drawable);
        }
    }

    public void setPlayerActionListener(PlayerActionListener listener) {
        mPlayerActionListener = listener;
    }

    @Override
    public void onClick(View view) {
        // Each button id maps to one listener method; clicks from any other view are ignored.
        int vID = view.getId();
        if (vID == R.id.ib_artwork) {
            if (mPlayerActionListener != null)
                mPlayerActionListener.onArtworkClicked();
        } else if (vID == R.id.ib_icon_play) {
            if (mPlayerActionListener != null)
                mPlayerActionListener.onPlayStopClicked();
        } else if (vID == R.id.ib_icon_fav) {
            if (mPlayerActionListener != null)
                mPlayerActionListener.onFavsClicked();
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the player's space in the layout while hidden.
     */
    public void setShowPlayer(boolean show) {
        if (mPlayerContainer != null)
            mPlayerContainer.setVisibility(show ? VISIBLE : INVISIBLE);
    }

    public void setIsFavorite(boolean isFavorite) {
        // Only swaps the star icon; it does not notify the listener.
        if (mIbFavs != null)
            mIbFavs.setImageResource(isFavorite ? R.drawable.mytuner_vec_star_filled : R.drawable.mytuner_vec_star);
    }

    public void setIsPlaying(boolean isPlaying) {
        if (mIbPlay != null)
            mIbPlay.setImageResource(isPlaying ? R.drawable.mytuner_vec_pause : R.drawable.mytuner_vec_play);
    }

    /**
     * Left and right moves follow the focused view's nextFocusLeft and nextFocusRight ids when
     * they name a view inside this title bar; otherwise the default search picks the target.
     */
    @Override
    public View focusSearch(View focused, int direction) {
        if (direction == View.FOCUS_LEFT) {
            final View nextViewLeft = findViewById(focused.getNextFocusLeftId());
            if (nextViewLeft != null)
                return nextViewLeft;
        } else if (direction == View.FOCUS_RIGHT) {
            final View nextViewRight = findViewById(focused.getNextFocusRightId());
            if (nextViewRight != null)
                return nextViewRight;
        }

        return super.focusSearch(focused, direction);
    }
}
