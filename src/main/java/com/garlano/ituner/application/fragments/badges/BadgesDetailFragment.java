/*
 * Shows one badge, chosen by an int passed through the fragment arguments, with its icon and
 * description. onCreateView binds the views before onStart runs. Each time the fragment starts, a
 * badge whose task is not completed animates to a faded grey icon with a padlock shown over it. A
 * back button pops the fragment back stack.
 */
package com.garlano.ituner.application.fragments.badges;

import android.animation.ValueAnimator;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.utils.BadgesHelpers;
import com.garlano.itunerlib.R;

public class BadgesDetailFragment extends Fragment implements View.OnClickListener {

    /**
     * Argument key under which newInstance stores the badge and getBadge reads it back.
     */
    private static final String ARGS_BADGE = "ARGS_BADGE";

    private ImageButton mIbBack;
    private ImageView mIvBadgePadlock;
    private ImageView mIvBadgeIcon;
    private TextView mTvBadgeDesc;

    public static BadgesDetailFragment newInstance(int badge){
        Bundle args = new Bundle();
        args.putInt(ARGS_BADGE, badge);

        BadgesDetailFragment instance = new BadgesDetailFragment();
        instance.setArguments(args);

        return instance;
    }

    /**
     * Returns -1 when the fragment was built without arguments, for example by the system instead
     * of through newInstance.
     */
    private int getBadge(){
        return (getArguments() != null) ? getArguments().getInt(ARGS_BADGE) : -1;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Created outside the listener so each animation frame reuses and mutates one matrix.
        final ColorMatrix matrix = new ColorMatrix();
        // If task is not completed animates icon to grey scale and padlock
        if (!BadgesHelpers.isTaskCompleted(getBadge())) {
            // The animated value runs from 1 to 0.2 and drives the icon alpha. After a 500 ms
            // delay the animation runs for 1000 ms with deceleration. Completed badges skip it and
            // keep full colour and opacity.
            ValueAnimator va = ValueAnimator.ofFloat(1f, .2f);
            va.setInterpolator(new DecelerateInterpolator());
            va.setDuration(1000);
            va.setStartDelay(500);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Update the matrix saturation value
                    matrix.setSaturation(1f - animation.getAnimatedFraction());
                    // Apply the new color matrix to image view
                    mIvBadgeIcon.setColorFilter(new ColorMatrixColorFilter(matrix));
                    // The icon fades to 20% opacity, the value at which the animator ends.
                    mIvBadgeIcon.setAlpha((float) animation.getAnimatedValue());
                    // The padlock fades in from transparent to opaque while the icon greys out.
                    // For example, halfway through, saturation is 0.5 and the padlock is at 50%
                    // opacity.
                    mIvBadgePadlock.setAlpha(animation.getAnimatedFraction());
                }
            });
            // Start the animator
            va.start();
        }

        // Reported on every start, so returning to this screen counts again.
        AnalyticsManager.getInstance().reportEvent("ACHIEVEMENTS", "SAW_BADGES_DETAIL", "", 0L);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // The icon and padlock fields are set here, which is required because onStart's animation
        // dereferences them.
        View v = inflater.inflate(R.layout.fragment_badges_detail, container, false);
        int badge = getBadge();

        int drawableRes = BadgesHelpers.getBadgeIconRes(badge);
        int descRes = BadgesHelpers.getBadgeDescRes(badge);

        mIvBadgePadlock = (ImageView) v.findViewById(R.id.iv_badge_padlock);

        mIvBadgeIcon = (ImageView) v.findViewById(R.id.iv_badge_icon);
        mIvBadgeIcon.setImageResource(drawableRes);

        mTvBadgeDesc = (TextView) v.findViewById(R.id.tv_badge_desc);
        mTvBadgeDesc.setText(descRes);

        mIbBack = (ImageButton) v.findViewById(R.id.ib_back);
        mIbBack.setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View view) {
        // Popping the back stack returns to whichever fragment was replaced to show this detail.
        if (view.getId() == R.id.ib_back)
            getFragmentManager().popBackStack();
    }
}
