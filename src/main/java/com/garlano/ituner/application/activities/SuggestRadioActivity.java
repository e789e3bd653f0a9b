/*
 * Collects a station suggestion from three text fields and sends it to the API along with the
 * device token, user token and app codename. On OK, name and website must be non-empty, and each
 * failing field shows its own error. The screen closes when the response has error code 0, and
 * shows a network-error toast for any other result or a failed request. Cancel closes without
 * sending.
 */
package com.garlano.ituner.application.activities;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;

import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.LoginUtils;
import com.garlano.ituner.utils.Utils;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.api.API;
import com.garlano.mytuner.dataprovider.api.APIResponse;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public class SuggestRadioActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * TextInputLayout wrappers are kept so that errors can be shown under each field; getEditText
     * can return null, so every read is guarded.
     */
    private TextInputLayout mNameWrapper;
    private TextInputLayout mWebsiteWrapper;
    private TextInputLayout mStreamUrlWrapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggest_new_radio);

        mNameWrapper = (TextInputLayout) findViewById(R.id.et_radio_name_wrapper);

        mWebsiteWrapper = (TextInputLayout) findViewById(R.id.et_radio_website_wrapper);

        mStreamUrlWrapper = (TextInputLayout) findViewById(R.id.et_radio_stream_url_wrapper);


        ((Button) findViewById(R.id.btn_ok)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_cancel)).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.btn_ok) {

            // A field with no EditText stays null and counts as empty in the checks below.
            String name = null, website = null, streamUrl = null;
            if (mNameWrapper.getEditText() != null) {
                name = mNameWrapper.getEditText().getText().toString();
            }
            if (mWebsiteWrapper.getEditText() != null) {
                website = mWebsiteWrapper.getEditText().getText().toString();
            }
            if (mStreamUrlWrapper.getEditText() != null) {
                streamUrl = mStreamUrlWrapper.getEditText().getText().toString();
            }

            // The stream URL is not checked, so an empty string is sent as given.
            boolean validName = (name != null && !name.isEmpty()), validUrl = (website != null && !website.isEmpty());

            // Both fields are checked on every press, so both errors can show together.
            // setErrorEnabled(false) clears an error left by an earlier press.
            if (!validName) {
                mNameWrapper.setError(getString(R.string.TRANS_SUGGESTION_FIELDS_ERROR));
            } else {
                mNameWrapper.setErrorEnabled(false);
            }

            if (!validUrl) {
                mWebsiteWrapper.setError(getString(R.string.TRANS_SUGGESTION_FIELDS_ERROR));
            } else {
                mWebsiteWrapper.setErrorEnabled(false);
            }

            // The request is sent only when both required fields pass. Each valid press sends a
            // new request.
            if (validName && validUrl) {
                String deviceToken = Preferences.getDeviceToken();
                String userToken = LoginUtils.getUserToken();
                String appCodename = AppSettingsManager.getInstance().getAppCodename();

                ListenableFuture<APIResponse.BaseResponse> future = API.suggestRadio(deviceToken, userToken, appCodename, name, website, streamUrl);
                Futures.addCallback(future, new FutureCallback<APIResponse.BaseResponse>() {
                    @Override
                    public void onSuccess(APIResponse.BaseResponse result) {
                        // A null result and a non-zero error code are both treated as a network
                        // error, the same as onFailure.
                        if (result != null && result.mErrorCode == 0) {
                            finish();
                        } else {
                            Utils.showToast(getApplicationContext(), getString(R.string.TRANS_NETWORK_ERROR));
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Utils.showToast(getApplicationContext(), getString(R.string.TRANS_NETWORK_ERROR));
                    }
                });
            }
        } else if (id == R.id.btn_cancel) {
            finish();
        }
    }
}
