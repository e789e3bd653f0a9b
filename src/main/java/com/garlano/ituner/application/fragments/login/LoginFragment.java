/*
 * Login screen that signs a user in with email and password, signs them up, or starts Facebook or
 * Google sign-in, and can hand off to password recovery. onAttach takes the navigation listener
 * from the activity or from the parent fragment. The three login adapters report back through this
 * fragment's LoginCallback methods. Each login path first shows a blocking progress dialog, which
 * the callbacks dismiss. Results of the Facebook and Google flows arrive in onActivityResult and
 * are forwarded to their adapters.
 */
package com.garlano.ituner.application.fragments.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.user.login.FacebookLoginAdapter;
import com.garlano.ituner.user.login.GoogleLoginAdapter;
import com.garlano.ituner.user.login.LoginCallback;
import com.garlano.ituner.user.login.MyTunerLoginAdapter;
import com.garlano.ituner.utils.LoginUtils;
import com.garlano.ituner.utils.Utils;
import com.garlano.itunerlib.R;

public class LoginFragment extends Fragment implements View.OnClickListener, LoginCallback {

    private TextInputLayout mEmailWrapper;
    private TextInputLayout mPasswordWrapper;
    /**
     * Set in onAttach and cleared in onDetach, so it is null while the fragment is detached; the
     * recovery branch checks it before use.
     */
    private LoginNavigationListener mListener;
    private ProgressDialog mDialog;

    /**
     * Each adapter is given this fragment as its LoginCallback, so its outcome arrives in
     * onLoginSuccess, onLoginCancel or onLoginError.
     */
    private final MyTunerLoginAdapter mMyTunerLoginAdapter = new MyTunerLoginAdapter(this);
    private final FacebookLoginAdapter mFacebookLoginAdapter = new FacebookLoginAdapter(this);
    private final GoogleLoginAdapter mGoogleLoginAdapter = new GoogleLoginAdapter(this);


    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The activity is preferred over the parent fragment. Attaching under a host that
        // implements neither fails at once with a RuntimeException.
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);

        mEmailWrapper = (TextInputLayout) rootView.findViewById(R.id.et_register_email_wrapper);
        mPasswordWrapper = (TextInputLayout) rootView.findViewById(R.id.et_register_password_wrapper);

        Button btnLogin = (Button) rootView.findViewById(R.id.btn_login);
        // Each button is optional in the layout; a button that is missing simply gets no listener.
        if (btnLogin != null) {
            btnLogin.setOnClickListener(this);
        }

        Button btnSignup = (Button) rootView.findViewById(R.id.btn_signup);
        if (btnSignup != null) {
            btnSignup.setOnClickListener(this);
        }

        Button btnRecoverPassword = (Button) rootView.findViewById(R.id.btn_recover_pw);
        if (btnRecoverPassword != null) {
            btnRecoverPassword.setOnClickListener(this);
        }

        Button btnLoginFacebook = (Button) rootView.findViewById(R.id.btn_login_facebook);
        if (btnLoginFacebook != null) {
            btnLoginFacebook.setOnClickListener(this);
        }

        Button btnLoginGoogle = (Button) rootView.findViewById(R.id.btn_login_google);
        if (btnLoginGoogle != null) {
            btnLoginGoogle.setOnClickListener(this);
        }

        return rootView;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        // Login and sign-up share the same validation and differ only in the last argument to
        // login, which is true for sign-up.
        if (id == R.id.btn_login || id == R.id.btn_signup) {

            EditText etEmail = mEmailWrapper.getEditText();
            EditText etPassword = mPasswordWrapper.getEditText();

            String email = etEmail != null ? etEmail.getText().toString() : null;
            String password = etPassword != null ? etPassword.getText().toString() : null;

            boolean isValidEmail = LoginUtils.isValidEmail(email);
            boolean isValidPassword = LoginUtils.isValidPassword(password);

            // Both fields are checked and flagged before anything is sent, so the user sees every
            // error at once. setErrorEnabled(false) clears an error left over from an earlier
            // attempt.
            if (!isValidEmail) {
                mEmailWrapper.setError(getString(R.string.TRANS_LOGIN_ERROR_INVALID_EMAIL));
            } else {
                mEmailWrapper.setErrorEnabled(false);
            }

            if (!isValidPassword) {
                mPasswordWrapper.setError(getString(R.string.TRANS_LOGIN_ERROR_PASSWORD_LENGTH, 5));
            } else {
                mPasswordWrapper.setErrorEnabled(false);
            }

            // The request goes out, and the dialog appears, only when both fields pass.
            if (isValidEmail && isValidPassword) {
                showDialog();
                mMyTunerLoginAdapter.login(getContext(), email, password, id == R.id.btn_signup);
            }

        } else if (id == R.id.btn_recover_pw) {
            // Navigate to Password Recovery
            if (mListener != null) {
                // The typed email is passed on without validation, possibly empty, so the recovery
                // screen can start from it.
                EditText etEmail = mEmailWrapper.getEditText();
                String email = etEmail != null ? etEmail.getText().toString() : null;
                mListener.onNavigateToRecovery(email);
            }

        } else if (id == R.id.btn_login_facebook) {
            // Show dialog to prevent user from performing more actions
            showDialog();
            mFacebookLoginAdapter.login(this);

        } else if (id == R.id.btn_login_google) {
            // Show dialog to prevent user from performing more actions
            showDialog();
            mGoogleLoginAdapter.login(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is handed to both adapters, whatever its request code.
        super.onActivityResult(requestCode, resultCode, data);

        // FACEBOOK SIGNIN
        mFacebookLoginAdapter.onActivityResult(requestCode, resultCode, data);

        // GOOGLE SIGNIN
        mGoogleLoginAdapter.onActivityResult(this, requestCode, resultCode, data);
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
        // A single dialog is created lazily and reused across attempts. Back and outside touches
        // cannot cancel it, so it stays until a login callback dismisses it.
        if (mDialog == null) {
            mDialog = new ProgressDialog(getContext());
        }

        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setMessage(getString(R.string.TRANS_GENERAL_LOADING));

        // The dialog is shown only while the activity exists and is not finishing; runOnUiThread
        // lets this method be called from any thread.
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDialog.show();
                }
            });
        }
    }

    private void dismissDialog() {
        // When the activity is gone, no dismiss is attempted. A finishing activity still dismisses.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // mDialog is still null if showDialog never ran, so there is nothing to
                    // dismiss.
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                }
            });
        }
    }
    //endregion
}
