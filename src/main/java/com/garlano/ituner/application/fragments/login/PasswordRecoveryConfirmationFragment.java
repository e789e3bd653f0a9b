/*
 * Lets a user finish a password reset by entering an email, a reset code and a new password, then
 * signs them in with that new password. The email field is prefilled from the argument given to
 * newInstance. On OK, all three fields are validated and a recovery request goes to the API; if it
 * succeeds, the login adapter logs in and its outcome arrives through the LoginCallback methods. A
 * progress dialog covers the whole request-and-login sequence and is dismissed on an API error, on
 * a request failure, or when the login reports back. Cancel hands control back to the navigation
 * listener.
 */
package com.garlano.ituner.application.fragments.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.user.login.LoginCallback;
import com.garlano.ituner.user.login.MyTunerLoginAdapter;
import com.garlano.ituner.utils.LoginUtils;
import com.garlano.ituner.utils.Utils;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.api.API;
import com.garlano.mytuner.dataprovider.api.APIResponse;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;

public class PasswordRecoveryConfirmationFragment extends Fragment implements View.OnClickListener, LoginCallback {

    private static final String ARGS_EMAIL = "ARGS_EMAIL";

    private TextInputLayout mEmailWrapper;
    private TextInputLayout mCodeWrapper;
    private TextInputLayout mPasswordWrapper;
    private LoginNavigationListener mListener;
    private ProgressDialog mDialog;
    /**
     * Show and dismiss are posted to the main looper, so the dialog is touched on the UI thread
     * whichever thread makes the call, including the future's callback.
     */
    private Handler mUiHandler = new Handler(Looper.getMainLooper());
    private final MyTunerLoginAdapter mMyTunerLoginAdapter = new MyTunerLoginAdapter(this);


    public static PasswordRecoveryConfirmationFragment newInstance(String email) {
        Bundle args = new Bundle();
        args.putString(ARGS_EMAIL, email);

        PasswordRecoveryConfirmationFragment fragment = new PasswordRecoveryConfirmationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The activity is preferred over the parent fragment; a host that implements neither makes
        // attaching fail with a RuntimeException.
        if (context instanceof LoginNavigationListener) {
            mListener = (LoginNavigationListener) context;
        } else if (getParentFragment() instanceof LoginNavigationListener) {
            mListener = (LoginNavigationListener) getParentFragment();
        } else {
            throw new RuntimeException("Parent must implement LoginNavigationListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_password_recovery_confirmation, container, false);

        mEmailWrapper = (TextInputLayout) rootView.findViewById(R.id.et_recovery_email_wrapper);
        if (mEmailWrapper != null && mEmailWrapper.getEditText() != null) {
            // Without arguments the email field starts empty.
            String email = getArguments() != null ? getArguments().getString(ARGS_EMAIL) : "";
            mEmailWrapper.getEditText().setText(email);
        }

        mCodeWrapper = (TextInputLayout) rootView.findViewById(R.id.et_recovery_code_wrapper);
        mPasswordWrapper = (TextInputLayout) rootView.findViewById(R.id.et_recovery_password_wrapper);

        Button btnOk = (Button) rootView.findViewById(R.id.btn_ok);
        if (btnOk != null) {
            btnOk.setOnClickListener(this);
        }

        Button btnCancel = (Button) rootView.findViewById(R.id.btn_cancel);
        if (btnCancel != null) {
            btnCancel.setOnClickListener(this);
        }

        return rootView;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.btn_ok) {
            String email = mEmailWrapper.getEditText() != null ? mEmailWrapper.getEditText().getText().toString() : null;
            String code = mCodeWrapper.getEditText() != null ? mCodeWrapper.getEditText().getText().toString() : null;
            String newPassword = mPasswordWrapper.getEditText() != null ? mPasswordWrapper.getEditText().getText().toString() : null;

            boolean isValidEmail = LoginUtils.isValidEmail(email);
            // Any non-empty code passes this check.
            boolean isValidCode = code != null && !code.isEmpty();
            boolean isValidPassword = LoginUtils.isValidPassword(newPassword);

            // All three fields are flagged before anything is sent, so every error shows at once,
            // and a field that passes clears its earlier error.
            if (!isValidEmail) {
                mEmailWrapper.setError(getString(R.string.TRANS_LOGIN_ERROR_INVALID_EMAIL));
            } else {
                mEmailWrapper.setErrorEnabled(false);
            }

            if (!isValidCode) {
                mCodeWrapper.setError("Invalid reset code");
            } else {
                mCodeWrapper.setErrorEnabled(false);
            }

            if (!isValidPassword) {
                mPasswordWrapper.setError(getString(R.string.TRANS_LOGIN_ERROR_PASSWORD_LENGTH, 5));
            } else {
                mPasswordWrapper.setErrorEnabled(false);
            }

            if (isValidEmail && isValidCode && isValidPassword) {
                showDialog();
                String getAppCodename = AppSettingsManager.getInstance().getAppCodename();
                // Final copies let the anonymous callback below capture the values it needs for
                // the login after a successful reset.
                final String emailCopy = email;
                final String passwordCopy = newPassword;


                // recoverPassword returns a future whose callback decides the next step; an
                // mErrorCode of 0 is treated as success.
                Futures.addCallback(API.recoverPassword(email, code, newPassword, getAppCodename), new FutureCallback<APIResponse.BaseResponse>() {
                    @Override
                    public void onSuccess(APIResponse.BaseResponse response) {
                        if (response.mErrorCode == 0) {
                            // The dialog stays up here, because the login that follows reports
                            // through onLoginSuccess or onLoginError, and both dismiss it. The
                            // last argument is false, as for LoginFragment's login button.
                            mMyTunerLoginAdapter.login(getContext(), emailCopy, passwordCopy, false);
                        } else {
                            LoginUtils.showErrorToast(getContext(), response.mErrorCode, response.mErrorMessage);
                            dismissDialog();
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        // A failed request carries no server error code, so -1 is passed along
                        // with the exception's message.
                        LoginUtils.showErrorToast(getContext(), -1, t.getLocalizedMessage());
                        dismissDialog();
                    }
                });
            }
        } else if (id == R.id.btn_cancel) {
            if (mListener != null) {
                mListener.onCancel();
            }
        }
    }

    //region CALLBACKS
    @Override
    public void onLoginSuccess() {
        dismissDialog();
        String username = LoginUtils.getUserName();

        // The login's broadcast may have closed the screen already: the app's context outlives it.
        String loginMessage = MyApplication.getInstance().getString(R.string.TRANS_LOGIN_LOGGED_IN_AS, username);
        Utils.showToast(MyApplication.getInstance(), loginMessage, Toast.LENGTH_LONG);
    }

    @Override
    public void onLoginCancel() {
        dismissDialog();
    }

    @Override
    public void onLoginError(int errorCode, String errorMessage) {
        dismissDialog();
        LoginUtils.showErrorToast(getContext(), errorCode, errorMessage);
    }
    //endregion

    //region HELPERS
    private void showDialog() {
        // One dialog is created lazily and reused, and neither back nor an outside touch can
        // cancel it. The show is posted without checking the activity's state.
        if (mDialog == null) {
            mDialog = new ProgressDialog(getContext());
        }

        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setMessage(getString(R.string.TRANS_GENERAL_LOADING));

        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                mDialog.show();
            }
        });
    }

    private void dismissDialog() {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDialog != null) {
                    mDialog.dismiss();
                }
            }
        });
    }
    //endregion
}
