/*
 * Lists every badge with its title and icon, greyed and faded when the badge's task is not
 * completed. A header shows the user's picture and name only while logged in. A receiver
 * registered between onStart and onStop refreshes that header on login, logout or default-country
 * broadcasts. Tapping a row hands the badge to the host activity if it implements
 * OnBadgeClickListener. The close button finishes the activity.
 */
package com.garlano.ituner.application.fragments.badges;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatDrawableManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.utils.BadgesHelpers;
import com.garlano.ituner.utils.LoginUtils;
import com.garlano.ituner.utils.picasso.transformations.CircleImageTransformation;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;
import com.squareup.picasso.Picasso;

public class BadgesListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Implemented by the host activity to receive the badge value of a tapped row.
     */
    public interface OnBadgeClickListener {
        void OnBadgeClickListener(int badge);
    }

    /**
     * Set only while attached and only if the activity implements the interface; otherwise row
     * taps do nothing.
     */
    private OnBadgeClickListener mListener;

    private TextView mTvUserName;
    private ImageView mIvProfilePic;

    /**
     * Caches a row's icon and text views in the row tag so recycled rows skip findViewById.
     */
    private static class BadgesHolder {
        private ImageView mIvIcon;
        private TextView mTvText;
    }

    /**
     * Never holds items of its own: the count and each row come from BadgesHelpers.BADGES by
     * position, and the String type parameter goes unused.
     */
    private static class BadgesAdapter extends ArrayAdapter<String> {

        private final int mResId;

        public BadgesAdapter(Context context, int resource) {
            super(context, resource);
            mResId = resource;
        }

        /**
         * Without this override the adapter would report zero rows, because nothing is ever added
         * to it.
         */
        @Override
        public int getCount() {
            return BadgesHelpers.BADGES.length;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled row already carries its holder as a tag. A new row is inflated with the
            // parent so layout params apply, but it is not attached.
            View row = convertView;
            BadgesHolder holder;
            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                row = inflater.inflate(mResId, parent, false);

                holder = new BadgesHolder();
                // The row layout must use the platform icon and text1 ids, or the holder fields
                // stay null and binding fails.
                holder.mIvIcon = (ImageView) row.findViewById(android.R.id.icon);
                holder.mTvText = (TextView) row.findViewById(android.R.id.text1);

                row.setTag(holder);
            } else
                holder = (BadgesHolder) row.getTag();

            int badge = BadgesHelpers.BADGES[position];
            boolean isTaskCompleted = BadgesHelpers.isTaskCompleted(badge);


            int resTitle = BadgesHelpers.getBadgeTitleRes(badge);
            int resIcon = BadgesHelpers.getBadgeIconRes(badge);

            holder.mTvText.setText(resTitle);
            holder.mIvIcon.setImageResource(resIcon);

            // Saturation 1 leaves the icon's colours unchanged and 0 turns it fully grey. The
            // filter is set on every bind because recycled rows may carry the other state.
            ColorMatrix matrix = new ColorMatrix();
            // grey scale
            matrix.setSaturation(isTaskCompleted ? 1 : 0);
            ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
            holder.mIvIcon.setColorFilter(cf);

            // Incomplete badges fade the whole row, text included, to 40% opacity.
            row.setAlpha(isTaskCompleted ? 1f : 0.4f);

            return row;
        }
    }

    public static BadgesListFragment newInstance() {
        return new BadgesListFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The context is cast only after the instanceof check, so a host without the interface
        // gets no callbacks instead of a crash.
        if (context instanceof OnBadgeClickListener)
            mListener = (OnBadgeClickListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached activity is not referenced or called.
        mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_badges_list, container, false);

        ImageButton ibClose = (ImageButton) v.findViewById(R.id.ib_close);
        ibClose.setOnClickListener(this);

        mTvUserName = (TextView) v.findViewById(R.id.tv_user_name);
        mIvProfilePic = (ImageView) v.findViewById(R.id.iv_profile_pic);

        ListView lv = (ListView) v.findViewById(R.id.lv_badges);
        // The adapter gets only the row layout; all data comes from BadgesHelpers.
        BadgesAdapter adapter = new BadgesAdapter(getContext(), R.layout.row_badge);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);

        return v;
    }

    /**
     * Does nothing until the view exists. Each view field is null-checked separately, because the
     * layout may omit either one.
     */
    private void setupViews() {
        if(getView() != null) {
            boolean isLogged = LoginUtils.isLogged();

            if (mIvProfilePic != null) {
                mIvProfilePic.setVisibility(isLogged ? View.VISIBLE : View.GONE);

                final String url = LoginUtils.getUserPictureUrl();

                Drawable placeHolder = AppCompatDrawableManager.get().getDrawable(getContext(), R.drawable.mytuner_vec_user_placeholder);

                // With no URL the placeholder is shown directly. Otherwise Picasso shows it while
                // loading and on error, then crops the loaded picture to a circle.
                if (url == null || url.isEmpty())
                    mIvProfilePic.setImageDrawable(placeHolder);
                else {
                    Picasso.with(getContext())
                            .load(url)
                            .placeholder(placeHolder)
                            .error(placeHolder)
                            .transform(new CircleImageTransformation())
                            .into(mIvProfilePic);
                }
            }
            if (mTvUserName != null) {
                String userName = LoginUtils.getUserName();
                // A null or empty name becomes an empty string, so a stale name is not left from
                // an earlier login.
                mTvUserName.setText((userName != null && !userName.isEmpty()) ? userName : "");
                mTvUserName.setVisibility(isLogged ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public void onClick(View view) {

        // Closing finishes the whole activity rather than popping this fragment.
        if (view.getId() == R.id.ib_close)
            getActivity().finish();
    }

    private final BroadcastReceiver mEventReceiver = new BroadcastReceiver() {

        // Created with the fragment on the thread that builds it. setupViews is posted through it
        // so the view updates run on that thread's looper, after onReceive returns.
        private final Handler handler = new Handler();

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = (intent != null) ? intent.getAction() : null;

            if (action != null) {
                switch (action) {
                    case "com.garlano.mytuner.events.LOGIN_LOGGEDIN":
                    case "com.garlano.mytuner.events.LOGIN_LOGGEDOUT":
                    // A country change also triggers a refresh. All three actions only redo the
                    // header; the badge rows are not refreshed here.
                    case "com.garlano.mytuner.events.PREF_DEFAULT_COUNTRY_CHANGED":
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                setupViews();
                            }
                        });
                        break;
                }
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Run before registering the receiver, so the header is current even if a broadcast was
        // missed while stopped.
        setupViews();
        EventsHelper.registerReceiver(getContext(), mEventReceiver, "com.garlano.mytuner.events.LOGIN_LOGGEDIN", "com.garlano.mytuner.events.LOGIN_LOGGEDOUT", "com.garlano.mytuner.events.PREF_DEFAULT_COUNTRY_CHANGED");

        AnalyticsManager.getInstance().reportEvent("ACHIEVEMENTS", "SAW_BADGES_LIST", "", 0L);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with the registration in onStart. It runs on every stop, so no broadcast reaches
        // a stopped fragment.
        EventsHelper.unregisterReceiver(getContext(), mEventReceiver);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Row position maps into BADGES exactly as in the adapter's getView, so the badge passed
        // matches the row shown.
        if(mListener != null)
            mListener.OnBadgeClickListener(BadgesHelpers.BADGES[i]);
    }
}
