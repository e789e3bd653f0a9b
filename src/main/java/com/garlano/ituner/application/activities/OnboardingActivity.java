/*
 * Runs a five-page swipeable onboarding flow (intro, radios, podcasts, login, end) with previous
 * and next buttons, a page indicator and a small player bar. Page changes set the previous
 * button's visibility, send analytics reports and complete the flow. Reaching the end page saves
 * onboarding as finished and closes the activity, and swiping from login toward it fades the whole
 * content out. The player bar is filled from the running media service in onStart and refreshed on
 * each player broadcast received until onStop. When launched with EXTRA_FROM_PREFERENCES set, the
 * first page also offers a way back out.
 */
package com.garlano.ituner.application.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.application.fragments.onboarding.OnboardingEndFragment;
import com.garlano.ituner.application.fragments.onboarding.OnboardingIntroFragment;
import com.garlano.ituner.application.fragments.onboarding.OnboardingLoginFragment;
import com.garlano.ituner.application.fragments.onboarding.OnboardingRadiosFragment;
import com.garlano.ituner.location.MytunerLocationManager;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.media.service.MediaServiceCommandHelper;
import com.garlano.ituner.preference.Preferences;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.Playable;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;
import com.viewpagerindicator.CirclePageIndicator;

public class OnboardingActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Boolean intent extra. When true, the previous button is visible on the first page, and going
     * back from there closes the activity instead of doing nothing.
     */
    public static final String EXTRA_FROM_PREFERENCES = "EXTRA_FROM_PREFERENCES";

    /**
     * Page indexes shared by the page listener and PagerAdapter.getItem. They must stay contiguous
     * from 0 and agree with getCount's 5.
     */
    private static final int POS_INTRO = 0;
    private static final int POS_RADIOS = 1;
    private static final int POS_PODCASTS = 2;
    private static final int POS_LOGIN = 3;
    private static final int POS_END = 4;
    /**
     * The window's root content view, whose alpha is changed during the final swipe.
     */
    private View mContentView;
    private ViewPager mViewPager;
    private Button mBtnPrev;
    private Button mBtnNext;
    private View mPlayerContainer;
    private TextView mTvPlayerTitle;
    private TextView mTvPlayerSubtitle;
    private ImageView mIvPlayWrapper;
    private ImageButton mIbPlay;

    /**
     * Registered in onCreate after the adapter is set, so it sees every page change the pager
     * reports.
     */
    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Fade out the content while swiping from the login page to the end page
            if (mContentView != null) {
                if (position == POS_LOGIN) {
                    // positionOffset runs from 0 to 1 as the end page slides in, so at offset 0.3
                    // the alpha is 0.7, and the screen is fully transparent just as the end page
                    // is selected and the activity finishes.
                    mContentView.setAlpha(1f - positionOffset);
                }
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Previous is hidden only on page 0 of a normal launch. From preferences it stays
            // visible on every page, because on page 0 it closes the activity.
            mBtnPrev.setVisibility((position != 0 || launchedFromPreferences()) ? View.VISIBLE : View.INVISIBLE);

            switch (position) {
                case POS_RADIOS:
                    AnalyticsManager.getInstance().reportEvent("ONBOARDING", "SAW_RADIOS_PAGE", "", 0);
                    AnalyticsManager.getInstance().reportScreenView("ONBOARDING_RADIOS");
                    break;
                case POS_PODCASTS:
                    AnalyticsManager.getInstance().reportEvent("ONBOARDING", "SAW_PODCASTS_PAGE", "", 0);
                    AnalyticsManager.getInstance().reportScreenView("ONBOARDING_PODCASTS");
                    break;
                case POS_LOGIN:
                    AnalyticsManager.getInstance().reportEvent("ONBOARDING", "SAW_LOGIN_PAGE", "", 0);
                    AnalyticsManager.getInstance().reportScreenView("ONBOARDING_LOGIN");
                    break;
                case POS_END:
                    AnalyticsManager.getInstance().reportEvent("ONBOARDING", "COMPLETED_ONBOARDING", "", 0);
                    // The finished flag is written before finish(), so completion is stored
                    // whether the user swiped or pressed next.
                    Preferences.setBooleanSetting(R.string.pref_key_finished_onboarding, true);
                    finish();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        mContentView = findViewById(android.R.id.content);

        mViewPager = (ViewPager) findViewById(R.id.pager);
        CirclePageIndicator pageIndicator = (CirclePageIndicator) findViewById(R.id.page_indicator);
        if (mViewPager != null) {
            // A limit of 5 with 5 pages keeps every page's fragment alive, so pages are not
            // recreated while swiping back and forth.
            mViewPager.setOffscreenPageLimit(5);
            mViewPager.setAdapter(new PagerAdapter(getSupportFragmentManager()));
            mViewPager.addOnPageChangeListener(mOnPageChangeListener);
            // The indicator is bound only when both the pager and the indicator exist in the
            // layout.
            if (pageIndicator != null) pageIndicator.setViewPager(mViewPager);
        }

        mBtnPrev = (Button) findViewById(R.id.btn_prev);
        // Applies the same rule as onPageSelected for page 0, because the pager does not report
        // the initial page through that callback.
        mBtnPrev.setVisibility(launchedFromPreferences() ? View.VISIBLE : View.INVISIBLE);
        mBtnPrev.setOnClickListener(this);
        mBtnNext = (Button) findViewById(R.id.btn_next);
        mBtnNext.setOnClickListener(this);

        mPlayerContainer = findViewById(R.id.player_controls);
        mTvPlayerTitle = (TextView) findViewById(R.id.tv_sp_title);
        mTvPlayerSubtitle = (TextView) findViewById(R.id.tv_sp_subtitle);
        mIvPlayWrapper = (ImageView) findViewById(R.id.ib_sp_play_wrapper);
        mIbPlay = (ImageButton) findViewById(R.id.ib_icon_play);
        mIbPlay.setOnClickListener(this);

        Preferences.recalcDefaultCountryCode();
    }

    /**
     * True only when the launching intent carries the extra set to true. A missing extra or
     * missing intent counts as false.
     */
    private boolean launchedFromPreferences() {
        return getIntent() != null && getIntent().getBooleanExtra(EXTRA_FROM_PREFERENCES, false);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The bar is filled before the receiver is registered, so it is correct even if no player
        // event ever arrives. The receiver then keeps it current until onStop unregisters it.
        setupPlayerControls();
        EventsHelper.registerReceiver(this, mEventReceiver, "com.garlano.mytuner.events.PLAYER_PLAYABLE_CHANGED", "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED");

        AnalyticsManager.getInstance().reportEvent("ONBOARDING", "STARTED_ONBOARDING", "", 0);
        AnalyticsManager.getInstance().reportScreenView("ONBOARDING_START");
        // The permission results of this location request come back through
        // onRequestPermissionsResult.
        MytunerLocationManager.triggerLocationUpdate(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventsHelper.unregisterReceiver(this, mEventReceiver);
    }

    @Override
    public void onBackPressed() {
        // Back mirrors the previous button. On the first page it closes the activity only for a
        // preferences launch and is otherwise ignored. On later pages it scrolls one page left
        // with animation.
        if (launchedFromPreferences() && mViewPager.getCurrentItem() == 0) {
            finish();
        } else {
            if (mViewPager.getCurrentItem() > 0) {
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_prev) {
            int currentItem = mViewPager.getCurrentItem();
            if (launchedFromPreferences() && currentItem == 0) {
                finish();
            } else {
                if (currentItem > 0) {
                    mViewPager.setCurrentItem(currentItem - 1, true);
                }
            }
        } else if (id == R.id.btn_next) {
            int currentItem = mViewPager.getCurrentItem();
            int lastItem = mViewPager.getAdapter().getCount() - 1;
            // Clamped at the last index, 4. Moving from page 3 to 4 already finishes the activity
            // through onPageSelected.
            mViewPager.setCurrentItem(currentItem < lastItem ? currentItem + 1 : lastItem, true);
        } else if (id == R.id.ib_icon_play) {
            // Only toggles playback. The play icon changes later, when the resulting player
            // broadcast calls setupPlayerControls.
            MediaServiceCommandHelper.issuePlayStopCommand(this, "ONBOARDING_PLAYER");
        }
    }

    /**
     * Reads state from the static MediaService.sService, which may be null. In that case the play
     * icon is shown, the spinner stops and the bar is hidden.
     */
    private void setupPlayerControls() {
        MediaService mediaService = MediaService.sService;
        Playable currentPlayable = mediaService != null ? mediaService.getCurrentPlayable() : null;

        // While loading, the wrapper spins and the button shows pause, because loading counts as
        // active for the toggle.
        if (mediaService != null && mediaService.isLoading()) {
            Animation a = AnimationUtils.loadAnimation(this, R.anim.infinite_rotation);
            mIvPlayWrapper.startAnimation(a);
        } else {
            mIvPlayWrapper.clearAnimation();
        }
        if (mediaService != null && (mediaService.isPlaying() || mediaService.isLoading())) {
            mIbPlay.setImageResource(R.drawable.mytuner_vec_pause);
        } else {
            mIbPlay.setImageResource(R.drawable.mytuner_vec_play);
        }

        // With nothing loaded, the bar is removed from layout (GONE) and both texts are emptied.
        mPlayerContainer.setVisibility(currentPlayable != null ? View.VISIBLE : View.GONE);
        mTvPlayerTitle.setText(currentPlayable != null ? currentPlayable.getTitle(this) : "");
        mTvPlayerSubtitle.setText(currentPlayable != null ? currentPlayable.getSubTitle(this) : "");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Hands the results of the location request started in onStart to the location manager.
        MytunerLocationManager.onRequestPermissionsResult(this, requestCode, permissions, grantResults, false);
    }

    /**
     * Refreshes the player bar on either of the two actions registered in onStart.
     */
    private final BroadcastReceiver mEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent != null ? intent.getAction() : null;
            if (intent == null) return;

            switch (action) {
                case "com.garlano.mytuner.events.PLAYER_PLAYABLE_CHANGED":
                case "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED":
                    setupPlayerControls();
                    break;
            }
        }
    };

    /**
     * Builds page fragments on demand. The radios and podcasts pages use the same fragment class
     * and differ only by the argument 0 or 1.
     */
    private static class PagerAdapter extends FragmentStatePagerAdapter {
        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;

            switch (position) {
                case POS_INTRO:
                    fragment = OnboardingIntroFragment.newInstance();
                    break;
                case POS_RADIOS:
                    fragment = OnboardingRadiosFragment.newInstance(0);
                    break;
                case POS_PODCASTS:
                    fragment = OnboardingRadiosFragment.newInstance(1);
                    break;
                case POS_LOGIN:
                    fragment = OnboardingLoginFragment.newInstance();
                    break;
                case POS_END:
                    fragment = OnboardingEndFragment.newInstance();
                    break;
                default:
                    // Reached only for a position outside the five that getCount allows.
                    throw new RuntimeException("Unrecognized position!");
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return 5;
        }
    }
}
