/*
 * Renders a side panel with the login state, the default country flag and badge task progress, and
 * routes its taps to the login screen, the country dialog or the badges screen. All displayed data
 * is pulled in setupViews from LoginUtils, Preferences and BadgesHelpers. setupViews runs in
 * onStart and again whenever one of four broadcasts arrives. The receiver is registered only
 * between onStart and onStop, so changes made while the fragment is stopped are picked up by the
 * onStart refresh.
 */
package com.garlano.ituner.application.fragments.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatDrawableManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garlano.ituner.application.activities.BadgesActivity;
import com.garlano.ituner.application.activities.LoginActivity;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.BadgesHelpers;
import com.garlano.ituner.utils.LoginUtils;
import com.garlano.ituner.utils.Utils;
import com.garlano.ituner.utils.picasso.transformations.CircleImageTransformation;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.Country;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;
import com.squareup.picasso.Picasso;

public class SideLoginFragment extends Fragment implements View.OnClickListener {

    private TextView mTvUserName;
    private ImageView mIvProfilePic;
    private Button mBtnLogin;
    private ImageButton mIbChooseCountry;
    private TextView mTvTasksLeft;
    private ProgressBar mPbTasksLeft;

    /**
     * Every handled action triggers the same full refresh. The refresh is posted through a Handler
     * created with the fragment, which binds it to the looper of the constructing thread, so it
     * runs after the current message rather than inside onReceive.
     */
    private final BroadcastReceiver mEventReceiver = new BroadcastReceiver() {
        private final Handler handler = new Handler();

        @Override
        public void onReceive(Context context, final Intent intent) {
            // A null intent or action is ignored.
            final String action = intent != null ? intent.getAction() : null;
            if (action != null) {
                switch (action) {
                    case "com.garlano.mytuner.events.LOGIN_LOGGEDIN":
                    case "com.garlano.mytuner.events.LOGIN_LOGGEDOUT":
                    case "com.garlano.mytuner.events.PREF_DEFAULT_COUNTRY_CHANGED":
                    case "com.garlano.mytuner.badge.BADGE_TASK_COMPLETED":
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                setupViews();
                            }
                        });
                        break;
                    default:
                        break;
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_login_side, container, false);

        mTvUserName = (TextView) v.findViewById(R.id.tv_user_name);
        mIvProfilePic = (ImageView) v.findViewById(R.id.iv_profile_pic);
        // A tap anywhere on the container opens the badges screen. Taps on the login and country
        // buttons arrive with their own IDs and are routed separately in onClick.
        v.findViewById(R.id.side_login_container).setOnClickListener(this);

        mBtnLogin = (Button) v.findViewById(R.id.btn_login);
        mBtnLogin.setOnClickListener(this);

        mIbChooseCountry = (ImageButton) v.findViewById(R.id.ib_choose_country);
        mIbChooseCountry.setOnClickListener(this);

        mTvTasksLeft = (TextView) v.findViewById(R.id.tv_tasks_left);
        mPbTasksLeft = (ProgressBar) v.findViewById(R.id.pb_tasks_left);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The views are filled before the receiver is registered, which covers any event missed
        // while the fragment was stopped.
        setupViews();
        EventsHelper.registerReceiver(getContext(), mEventReceiver,
                "com.garlano.mytuner.events.LOGIN_LOGGEDIN", "com.garlano.mytuner.events.LOGIN_LOGGEDOUT",
                "com.garlano.mytuner.events.PREF_DEFAULT_COUNTRY_CHANGED",
                "com.garlano.mytuner.badge.BADGE_TASK_COMPLETED");
    }

    @Override
    public void onStop() {
        super.onStop();
        EventsHelper.unregisterReceiver(getContext(), mEventReceiver);
    }

    private void setupViews() {
        // A posted refresh may run after the view is destroyed, so everything is skipped when
        // getView is null.
        final View v = getView();
        if (v != null) {

            boolean isLogged = LoginUtils.isLogged();
            if (mBtnLogin != null) {
                // The login button and the picture and name pair are mutually exclusive, chosen by
                // the login state.
                mBtnLogin.setVisibility(isLogged ? View.GONE : View.VISIBLE);
            }
            if (mIvProfilePic != null) {
                mIvProfilePic.setVisibility(isLogged ? View.VISIBLE : View.GONE);

                final String imageUrl  = LoginUtils.getUserPictureUrl();
                // The same placeholder serves as Picasso's loading image, as its error image and
                // as the image when there is no URL at all.
                final Drawable placeholderDrawable  = AppCompatDrawableManager.get().getDrawable(getContext(), R.drawable.mytuner_vec_user_placeholder);

                if (imageUrl != null && !imageUrl.isEmpty()) {
                    Picasso.with(getContext()).load(imageUrl).placeholder(placeholderDrawable).error(placeholderDrawable).transform(new CircleImageTransformation()).into(mIvProfilePic);
                } else {
                    mIvProfilePic.setImageDrawable(placeholderDrawable);
                }
            }
            if (mTvUserName != null) {
                String userName = LoginUtils.getUserName();
                // A null user name is shown as an empty string.
                mTvUserName.setText(userName != null && !userName.isEmpty() ? userName : "");
                mTvUserName.setVisibility(isLogged ? View.VISIBLE : View.GONE);
            }

            // Any exception from the country lookup or the flag loading is printed and swallowed,
            // so the task section below still updates.
            try {
                Country defaultCountry = Preferences.getDefaultCountry();
                if (mIbChooseCountry != null && defaultCountry != null) {
                    // The country's image string is resolved at runtime as a resource name in this
                    // package. A result of 0 means no such resource, and the flag already shown is
                    // left unchanged.
                    int countryResourceId = getResources().getIdentifier(defaultCountry.getImageURL(false), null, getContext().getPackageName());
                    if (countryResourceId != 0) {
                        Picasso.with(getContext()).load(countryResourceId).into(mIbChooseCountry);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Example: with 10 entries in BADGES and 8 complete, nTasks is 2, the text uses the
            // formatted "missing" string with "2", and the bar shows 8 of 10.
            int tasksComplete = BadgesHelpers.getCompleteTasksCount();
            int tasksTotal = BadgesHelpers.BADGES.length;

            if (mTvTasksLeft != null) {
                int nTasks = tasksTotal - tasksComplete;
                // Zero and one remaining tasks have their own strings, and any other count,
                // including a negative one, uses the formatted string.
                if (nTasks == 0) {
                    mTvTasksLeft.setText(R.string.TRANS_TASKS_ALL_COMPLETED);
                } else if (nTasks == 1) {
                    mTvTasksLeft.setText(R.string.TRANS_TASKS_MISSING_ONE);
                } else {
                    mTvTasksLeft.setText(getString(R.string.TRANS_TASKS_MISSING, String.valueOf(nTasks)));
                }
            }
            if (mPbTasksLeft != null) {
                mPbTasksLeft.setMax(tasksTotal);
                mPbTasksLeft.setProgress(tasksComplete);
            }

        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.btn_login) {

            Intent intent = new Intent(getActivity(), LoginActivity.class);
            startActivity(intent);

        } else if (viewId == R.id.ib_choose_country) {

            Utils.showCountriesDialog(getContext(), false);

        } else if (viewId == R.id.side_login_container) {

            Intent intent = new Intent(getContext(), BadgesActivity.class);
            startActivity(intent);

        }
    }
}
