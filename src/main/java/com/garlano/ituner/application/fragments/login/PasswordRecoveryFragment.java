/*
 * Shows a password recovery form whose email field is prefilled from the fragment arguments. On OK
 * the typed email is validated, a recovery request is sent through the API, and the host listener
 * is told to open the confirmation screen once the request succeeds. Cancel and skip go straight
 * to the listener, and skip sends no request. The listener is resolved in onAttach and cleared in
 * onDetach, so every call to it is guarded against null.
 */
package com.garlano.ituner.application.fragments.login;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.utils.LoginUtils;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.api.API;
import com.garlano.mytuner.dataprovider.api.APIResponse;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public class PasswordRecoveryFragment extends Fragment implements View.OnClickListener {

    /**
     * Bundle key for the prefill email; newInstance writes it and onCreateView reads it.
     */
    private static final String ARGS_EMAIL = "ARGS_EMAIL";

    private LoginNavigationListener mListener;
    private TextInputLayout mEmailWrapper;

    public static PasswordRecoveryFragment newInstance(String email) {
        Bundle args = new Bundle();
        args.putString(ARGS_EMAIL, email);
        PasswordRecoveryFragment fragment = new PasswordRecoveryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity takes precedence over a parent fragment; if neither implements the
        // listener, attaching fails immediately.
        if (context instanceof LoginNavigationListener) {
            mListener = (LoginNavigationListener) context;
        } else if (getParentFragment() instanceof LoginNavigationListener) {
            mListener = (LoginNavigationListener) getParentFragment();
        } else {
            throw new RuntimeException("Parent must implement PasswordRecoveryFragment.UIListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a recovery response arriving after detach does not reach the old host;
        // onSuccess checks for this.
        mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_password_recovery, container, false);

        mEmailWrapper = (TextInputLayout) v.findViewById(R.id.et_recovery_email_wrapper);
        // If the layout lacks the wrapper or its text field, the prefill is skipped. Without
        // arguments the field gets an empty string.
        if (mEmailWrapper != null && mEmailWrapper.getEditText() != null) {
            String email = getArguments() != null ? getArguments().getString(ARGS_EMAIL) : "";
            mEmailWrapper.getEditText().setText(email);
        }

        // Each button is optional in the layout. All three share this fragment's onClick, which
        // tells them apart by view ID.
        Button btnOk = (Button) v.findViewById(R.id.btn_ok);
        if (btnOk != null) {
            btnOk.setOnClickListener(this);
        }

        Button btnCancel = (Button) v.findViewById(R.id.btn_cancel);
        if (btnCancel != null) {
            btnCancel.setOnClickListener(this);
        }

        Button btnSkip = (Button) v.findViewById(R.id.btn_skip);
        if (btnSkip != null) {
            btnSkip.setOnClickListener(this);
        }

        return v;
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.btn_ok) {

            // Stays null when there is no text field, and isValidEmail then decides on that null.
            String email = null;
            if (mEmailWrapper.getEditText() != null){
                email = mEmailWrapper.getEditText().getText().toString();
            }
            if (!LoginUtils.isValidEmail(email)) {
                mEmailWrapper.setError(getString(R.string.TRANS_LOGIN_ERROR_INVALID_EMAIL));
            } else {
                // Removes the error left by an earlier invalid attempt before the request is sent.
                mEmailWrapper.setErrorEnabled(false);

                final String appCodename = AppSettingsManager.getInstance().getAppCodename();
                // A final copy is needed because email is assigned twice and so cannot be captured
                // by the anonymous callback.
                final String recoveryEmail = email;
                ListenableFuture<APIResponse.BaseResponse> future = API.requestPasswordRecovery(email, appCodename);
                Futures.addCallback(future, new FutureCallback<APIResponse.BaseResponse>() {
                    @Override
                    public void onSuccess(APIResponse.BaseResponse result) {
                        // The host may have detached while the request was pending.
                        if (mListener != null) {
                            mListener.onNavigateToRecoveryConfirmation(recoveryEmail);
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        // On failure the user stays on this form and only sees the exception's
                        // localized message.
                        LoginUtils.showErrorToast(getContext(), -1, t.getLocalizedMessage());
                    }
                });

            }

        } else if (viewId == R.id.btn_cancel) {

            if (mListener != null) {
                mListener.onCancel();
            }

        } else if (viewId == R.id.btn_skip) {

            // Skip sends no request and passes on whatever is typed, even an empty or invalid
            // address.
            if (mListener != null) {
                String email = null;
                if (mEmailWrapper.getEditText() != null){
                    email = mEmailWrapper.getEditText().getText().toString();
                }
                mListener.onNavigateToRecoveryConfirmation(email);
            }

        }
    }
}
