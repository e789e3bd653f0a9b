/*
 * Extends the web-view preference so its address carries the device locale, and gives its dialog a
 * cancel button plus a button that starts composing a support email. The constructor URL-encodes
 * the locale string and substitutes it into the inherited URL. The positive button builds a
 * message body naming the app, its version, the device maker and model, and the Android release.
 * It then opens a chooser for an email intent addressed to the support constant.
 */
package com.garlano.ituner.preference;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;

import com.garlano.ituner.MyApplication;
import com.garlano.itunerlib.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class SupportPreference extends WebViewPreference {
    /**
     * Formatted with Locale.US in the click handler; its four placeholders take app name, version
     * name, device, and Android release, in that order.
     */
    private final static String MESSAGE = "Application: %s\nVersion: %s\nDevice: %s\nAndroid version: %s";
    private final static String EMAIL = "support@radioapp.example";

    public SupportPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        String DEFAULT_LOCALE = "en_US";
        String locale;
        try {
            // Encoding keeps the locale text safe to put in a URL; "en_US" is used only if the
            // encoding call throws.
            locale = URLEncoder.encode(context.getResources().getConfiguration().locale.toString(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            locale = DEFAULT_LOCALE;
        }
        // mUrl is treated as a format pattern, so it needs a placeholder for the locale. The call
        // runs after super, so the inherited value is already set.
        mUrl = String.format(mUrl, locale);
    }

    @SuppressLint("InflateParams")
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        builder.setNegativeButton(getContext().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(getContext().getString(R.string.TRANS_SUPPORT_POSITIVE), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String message = String.format(Locale.US, MESSAGE,
                    getContext().getString(R.string.app_name),
                    MyApplication.getInstance().getVersionName(),
                    Build.MANUFACTURER + " " + Build.MODEL,
                    Build.VERSION.RELEASE);
                Intent i = new Intent(Intent.ACTION_SENDTO);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_SUBJECT, getContext().getString(R.string.app_name) + "Help");
                i.putExtra(Intent.EXTRA_TEXT, message);
                i.setData(Uri.parse("mailto:" + EMAIL));
                // Wrapping in a chooser lets the user pick which app handles the email.
                getContext().startActivity(Intent.createChooser(i, getContext().getString(R.string.app_name) + "Help"));
            }
        });
    }
}
