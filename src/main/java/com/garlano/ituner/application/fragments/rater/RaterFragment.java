/*
 * Shows one of two rating prompts, chosen by an integer type stored in the fragment arguments, and
 * passes the user's yes or no tap to the host. newInstance stores the type, and onCreateView
 * inflates the matching layout and routes the yes and no views to onClick. onAttach requires the
 * host context to implement RaterFragmentListener. onClick reads the type again to pick
 * onEnjoyResult or onRateResult; after onDetach the listener is cleared and taps are ignored.
 */
package com.garlano.ituner.application.fragments.rater;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.itunerlib.R;

public class RaterFragment extends Fragment implements View.OnClickListener {
    public static final int TYPE_ENJOY = 0;
    public static final int TYPE_RATE = 1;
    private static final String ARG_TYPE = "ARG_TYPE";

    public static RaterFragment newInstance(int type) {
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);

        RaterFragment fragment = new RaterFragment();
        fragment.setArguments(args);

        return fragment;
    }

    private RaterFragmentListener mListener;

    /**
     * Falls back to TYPE_ENJOY when there are no arguments or no stored type, so a fragment built
     * with the public constructor shows the enjoy prompt.
     */
    private int getType() {
        return (getArguments() != null ? getArguments().getInt(ARG_TYPE, TYPE_ENJOY) : TYPE_ENJOY);
    }

    public RaterFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate((getType() == TYPE_ENJOY ? R.layout.fragment_rater_enjoy :
                R.layout.fragment_rater_rate), container, false);

        // The null checks let either layout omit any of these views without a crash.
        View yes = v.findViewById(R.id.tv_rater_yes);
        if (yes != null) {
            yes.setOnClickListener(this);
        }

        View no = v.findViewById(R.id.tv_rater_no);
        if (no != null) {
            no.setOnClickListener(this);
        }

        View logo = v.findViewById(R.id.iv_rater_logo);
        if (logo != null) {
            // INVISIBLE hides the logo but keeps its space in the layout; it is hidden only when
            // the settings report a country radio app.
            logo.setVisibility(AppSettingsManager.getInstance().isCountryRadioApp() ? View.INVISIBLE : View.VISIBLE);
        }

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement the listener fails right at attach time with a
        // RuntimeException, not later on a tap.
        if (context instanceof RaterFragmentListener) {
            mListener = (RaterFragmentListener) context;
        } else {
            throw new RuntimeException("Context must be of type RaterFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Clearing the reference drops the detached host; onClick checks for null, so later taps
        // do nothing.
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        int type = getType();

        // Yes maps to true and no to false; any type other than TYPE_ENJOY sends the answer to
        // onRateResult.
        if (id == R.id.tv_rater_yes && mListener != null) {
            if (type == TYPE_ENJOY) {
                mListener.onEnjoyResult(true);
            } else {
                mListener.onRateResult(true);
            }
        } else if (id == R.id.tv_rater_no && mListener != null) {
            if (type == TYPE_ENJOY) {
                mListener.onEnjoyResult(false);
            } else {
                mListener.onRateResult(false);
            }
        }
    }

    public interface RaterFragmentListener {
        void onEnjoyResult(boolean enjoyApp);

        void onRateResult(boolean rated);
    }
}
