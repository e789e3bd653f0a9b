/*
 * Gathers static helpers that screens call directly, with no instance needed. Binding works by
 * token: bindToService starts and binds MediaService and returns a ServiceToken holding the
 * context and connection, which unbindFromService later uses. getNetworkChangedMessage is the only
 * helper with state, keeping the last network type in a static field between calls. The snackbar
 * variants build their views differently but share showWithCallback for the action and dismissal
 * wiring, while the dialog helpers write choices straight into Preferences.
 */
package com.garlano.ituner.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.media.audiofx.Equalizer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.billing.BillingManager;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.preference.Preferences;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.Country;
import com.garlano.mytuner.dataprovider.db.objects.Music;
import com.garlano.mytuner.dataprovider.helpers.DateTimeHelpers;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormatSymbols;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * App-wide static helpers: MediaService binding, network state, snackbars and toasts, the country
 * and equalizer dialogs, purchase and share entry points, and time formatting.
 */
public class Utils {

    /**
     * Set for builds that take store screenshots; the radio database then stays as shipped.
     */
    private static final boolean TAKING_SCREENSHOTS = false;

    /**
     * Hosts that ad blockers send nowhere through the hosts file.
     */
    private static final String[] AD_HOSTS = {"doubleclick.net", "admob.com", "googlesyndication.com", "mopub.com"};

    /**
     * -1 means no connected network has been seen yet, which makes the first connected call report
     * nothing.
     */
    private static int sLastNetworkType = -1;

    /**
     * onDismissed is skipped when the snackbar closes because its action was tapped;
     * onActionClicked covers that case instead.
     */
    public interface SnackbarCallback {
        void onActionClicked(Snackbar snackbar);

        void onDismissed(Snackbar snackbar);
    }

    /**
     * One binding to MediaService, handed back to unbindFromService.
     */
    public static class ServiceToken {
        /**
         * Unbinding has to go through the context that bound, so that context is kept together
         * with the connection.
         */
        private final Context mContext;
        private final ServiceConnection mConnection;

        ServiceToken(Context context, ServiceConnection connection) {
            mContext = context;
            mConnection = connection;
        }
    }

    /**
     * Binds with no callback; the returned token is all that unbinding needs.
     */
    public static ServiceToken bindToService(Context context) {
        return bindToService(context, null);
    }

    /**
     * Starts MediaService and binds to it; the callback, if any, gets the connection events.
     * Returns null when the service cannot be bound.
     */
    public static ServiceToken bindToService(Context context, final ServiceConnection callback) {
        // The service is started before binding, so it stays running after the last unbind,
        // because unbinding does not stop a started service.
        context.startService(new Intent(context, MediaService.class));
        // The wrapper forwards events only when a callback was given; without one, the connection
        // ignores them.
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (callback != null) {
                    callback.onServiceConnected(name, service);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                if (callback != null) {
                    callback.onServiceDisconnected(name);
                }
            }
        };
        // BIND_AUTO_CREATE creates the service if needed. A false result yields null, and
        // unbindFromService ignores a null token.
        if (context.bindService(new Intent(context, MediaService.class), connection, Context.BIND_AUTO_CREATE)) {
            return new ServiceToken(context, connection);
        }
        return null;
    }

    public static void unbindFromService(ServiceToken token) {
        if (token != null) {
            token.mContext.unbindService(token.mConnection);
        }
    }

    public static long getCurrentTimeInSeconds() {
        return DateTimeHelpers.getCurrentTimeInSeconds();
    }

    public static Date getCurrentDate() {
        return DateTimeHelpers.getCurrentDate();
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and the absence of an active network both count as
        // disconnected.
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * A message when the connection changed to another kind of network since the last call, or
     * null when there is nothing to tell (first call, same network, no network).
     */
    public static String getNetworkChangedMessage(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        // A disconnected state returns before the stored type is touched. So going from Wi-Fi to
        // no network and back to Wi-Fi reports no change.
        if (networkInfo == null || !networkInfo.isConnected()) {
            return null;
        }
        // The new type is stored before the comparison, so each connected call updates it. For
        // example, if the last type was mobile and the current one is Wi-Fi, the result is
        // "Connected via Wi-Fi", and an immediate second call gives null.
        int lastType = sLastNetworkType;
        sLastNetworkType = networkInfo.getType();
        if (lastType == -1 || lastType == sLastNetworkType) {
            return null;
        }
        String name;
        if (sLastNetworkType == ConnectivityManager.TYPE_WIFI) {
            name = "Wi-Fi";
        } else if (sLastNetworkType == ConnectivityManager.TYPE_MOBILE) {
            name = "mobile data";
        } else {
            // Other types fall back to the name that NetworkInfo reports.
            name = networkInfo.getTypeName();
        }
        return "Connected via " + name;
    }

    public static void showSnackbar(Activity activity, String message) {
        // android.R.id.content is the activity's content root, from which Snackbar finds a parent
        // to attach to.
        Snackbar.make(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * A snackbar with an action and, when iconRes is not null, an icon before the message.
     */
    public static void showSnackbar(Activity activity, String message, String action, Integer iconRes, final SnackbarCallback callback) {
        final Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);
        if (iconRes != null) {
            // The message TextView is looked up by the support library's id. The icon is drawn at
            // its intrinsic size to the left of the text, 8dp away.
            TextView textView = (TextView) snackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
            Drawable icon = ContextCompat.getDrawable(activity, iconRes);
            textView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            textView.setCompoundDrawablePadding(dpToPx(activity, 8));
        }
        showWithCallback(snackbar, action, callback);
    }

    /**
     * An indefinite snackbar in the given colours with an action and a close button.
     */
    public static void showDismissableSnackbar(View rootView, String message, String action, int backgroundColor,
                                               int textColor, int actionColor, final SnackbarCallback callback) {
        // LENGTH_INDEFINITE keeps the snackbar up until the action, the close button or code
        // dismisses it.
        final Snackbar snackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_INDEFINITE);
        ViewGroup snackbarView = (ViewGroup) snackbar.getView();
        snackbarView.setBackgroundColor(backgroundColor);
        ((TextView) snackbarView.findViewById(android.support.design.R.id.snackbar_text)).setTextColor(textColor);
        snackbar.setActionTextColor(actionColor);

        // addView appends the button after the message and action, so it ends the content row. It
        // is tinted with textColor, and its transparent background leaves only the icon visible.
        ImageButton closeButton = new ImageButton(rootView.getContext());
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        closeButton.setColorFilter(textColor);
        closeButton.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing here is not an action event, so the callback's onDismissed still
                // runs.
                snackbar.dismiss();
            }
        });
        // The snackbar's content layout holds the message and the action button.
        ((ViewGroup) snackbarView.getChildAt(0)).addView(closeButton);

        showWithCallback(snackbar, action, callback);
    }

    private static void showWithCallback(final Snackbar snackbar, String action, final SnackbarCallback callback) {
        // Without action text, no action button is set, and the callback hears only dismissals.
        if (action != null) {
            snackbar.setAction(action, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (callback != null) {
                        callback.onActionClicked(snackbar);
                    }
                }
            });
        }
        snackbar.addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar bar, int event) {
                // Tapping the action closes the snackbar with DISMISS_EVENT_ACTION, which is
                // filtered out here. The callback therefore hears either the action or the
                // dismissal, never both.
                if (callback != null && event != DISMISS_EVENT_ACTION) {
                    callback.onDismissed(bar);
                }
            }
        });
        snackbar.show();
    }

    public static void showToast(Context context, String message) {
        showToast(context, message, Toast.LENGTH_SHORT);
    }

    /**
     * Safe from any thread: the toast is posted to the main thread.
     */
    public static void showToast(final Context context, final String message, final int duration) {
        // A null context returns quietly instead of failing later inside the posted runnable.
        if (context == null) {
            return;
        }
        // The toast is built on the main looper, so callers on worker threads need no Looper of
        // their own.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, duration).show();
            }
        });
    }

    /**
     * The first-run onboarding group: 0 asks for the location, 2 shows the country list.
     */
    public static int getOnboardingBehavior() {
        // Each call draws a fresh random value with even odds, so two calls can differ; 1 is never
        // returned.
        return new Random().nextBoolean() ? 0 : 2;
    }

    /**
     * Lets the user pick the default country from the database's countries.
     */
    public static void showCountriesDialog(Context context, final boolean onboarding) {
        final List<Country> countries = Country.getAll(MyApplication.getInstance().getDaoSession());
        // With no countries loaded, no dialog is shown at all.
        if (countries == null || countries.isEmpty()) {
            return;
        }
        String current = Preferences.getDefaultCountryCode();
        CharSequence[] names = new CharSequence[countries.size()];
        // -1 leaves no row checked when the stored code matches no country; if codes repeat, the
        // last match is checked.
        int checked = -1;
        for (int i = 0; i < countries.size(); i++) {
            names[i] = countries.get(i).getName();
            if (countries.get(i).getCode().equals(current)) {
                checked = i;
            }
        }
        // There is no OK button, so the choice is saved and reported on the tap itself. During
        // onboarding, setCancelable(false) blocks back and outside taps, so a country has to be
        // picked.
        new AlertDialog.Builder(context)
                .setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String code = countries.get(which).getCode();
                        Preferences.setDefaultCountryCode(code);
                        // The analytics category separates a pick made during onboarding from a
                        // later settings change.
                        AnalyticsManager.getInstance().reportEvent(onboarding ? "ONBOARDING" : "PREFERENCE_CHANGED", "CHANGED_COUNTRY", code, 0);
                        dialog.dismiss();
                    }
                })
                .setCancelable(!onboarding)
                .show();
    }

    /**
     * Buys the pro upgrade in the app when billing is set up for this build, otherwise opens the
     * pro version's store page.
     */
    public static void buyPro(Activity activity, String proUrl, String sku) {
        // The store page is the fallback only when a non-empty proUrl is given; otherwise the call
        // does nothing.
        if (BillingManager.getInstance().shouldUseInApp()) {
            BillingManager.getInstance().purchaseInapp(sku);
        } else if (proUrl != null && !proUrl.isEmpty()) {
            openUrl(activity, proUrl);
        }
    }

    /**
     * Opens the store page of the song being played, if any.
     */
    public static void buySong(Context context, MediaService service) {
        Music music = service != null ? service.getCurrentMusic() : null;
        if (music != null && music.getId() != null) {
            // A song without its own country code uses the user's default country. The country and
            // the song id fill the url_buy_song format.
            String country = music.getCountryCode() != null ? music.getCountryCode() : Preferences.getDefaultCountryCode();
            openUrl(context, context.getString(R.string.url_buy_song, country, String.valueOf(music.getId())));
        }
    }

    /**
     * Shares what is playing, with the app's link.
     */
    public static void share(Context context, MediaService service) {
        // Nothing is shared unless something is playing.
        if (service == null || service.getCurrentPlayable() == null) {
            return;
        }
        String text = service.getCurrentTitle();
        String subtitle = service.getCurrentSubtitle();
        if (subtitle != null && !subtitle.isEmpty()) {
            // For example, title "A", subtitle "B" and app link L give "A - B L"; an empty part
            // and its separator are left out.
            text += " - " + subtitle;
        }
        String appUrl = AppSettingsManager.getInstance().getAppUrl();
        if (appUrl != null && !appUrl.isEmpty()) {
            text += " " + appUrl;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // A chooser with no title lets the user pick the sharing app each time.
        context.startActivity(Intent.createChooser(intent, null));
        // The share badge is marked as soon as the chooser starts, whether or not the user
        // finishes sharing.
        BadgesHelpers.setTaskCompleted(R.string.badge_share);
    }

    /**
     * The equalizer presets ("Off" and the device's presets); the choice is stored and sent to
     * the player.
     */
    public static void showEqualizerDialog(final Context context) {
        // A temporary Equalizer on audio session 0 with priority 1 is used only to read preset
        // names. It is released before the dialog shows.
        Equalizer eq = new Equalizer(0, 1); // Just for equalizer params
        short numberOfPresets = eq.getNumberOfPresets();
        // Row 0 is "Off", so preset i sits at row i + 1.
        CharSequence[] entries = new CharSequence[numberOfPresets + 1];
        entries[0] = "Off";
        for (short i = 0; i < numberOfPresets; i++) {
            entries[i + 1] = eq.getPresetName(i);
        }
        eq.release();
        // The stored text is a preset index, or -1 for off, so adding 1 gives the row. For
        // example, a stored "2" checks row 3, and the default "-1" checks "Off".
        int checked = Integer.parseInt(Preferences.getStringSetting(R.string.pref_key_eq, "-1")) + 1;
        new AlertDialog.Builder(context)
                .setSingleChoiceItems(entries, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // "-1" is off, presets are stored by index
                        Preferences.setStringSetting(R.string.pref_key_eq, String.valueOf(which - 1));
                        // The event tells other components that the stored preset changed; the
                        // dialog itself does not touch audio.
                        EventsHelper.sendEvent(context, "com.garlano.mytuner.events.PREF_EQUALIZER_PRESET_CHANGED");
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * "mm:ss", or "h:mm:ss" from one hour on.
     */
    public static String makeTimeString(Context context, long secs) {
        // Under an hour, the short format gets minutes and seconds: 125 gives 2 and 5. From 3600
        // on, the long format gets hours, minutes within the hour and seconds: 3725 gives 1, 2 and
        // 5.
        if (secs < 3600) {
            return String.format(Locale.getDefault(), context.getString(R.string.durationformatshort), secs / 60, secs % 60);
        }
        return String.format(Locale.getDefault(), context.getString(R.string.durationformatlong), secs / 3600, (secs / 60) % 60, secs % 60);
    }

    /**
     * The localised name of a weekday numbered as Calendar.DAY_OF_WEEK (1 = Sunday).
     */
    public static String getWeekDayFromInt(int day) {
        // getWeekdays is indexed by the Calendar constants, so 1 to 7 are valid, and numbers past
        // the array's end throw ArrayIndexOutOfBoundsException.
        return DateFormatSymbols.getInstance().getWeekdays()[day];
    }

    public static int dpToPx(Context context, int dp) {
        // The cast truncates toward zero; for example, 3dp at density 1.75 is 5.25 and gives 5.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int pxToDp(Context context, int px) {
        // Rounds to the nearest value; for example, 10px at density 1.5 is 6.67 and gives 7.
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    public static boolean isTakingScreenshots() {
        return TAKING_SCREENSHOTS;
    }

    /**
     * Samsung devices, whose player failures are logged with a logcat dump.
     */
    public static boolean isAffectedSamsungDevice() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static String getLogcatDump() {
        StringBuilder log = new StringBuilder();
        try {
            // logcat -d prints the current buffer and exits, which lets the read loop reach its
            // end.
            Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d"});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                log.append(line).append('\n');
            }
            reader.close();
        } catch (IOException e) {
            // A failed read appends the exception text, so the dump shows any partial output
            // followed by the error instead of throwing.
            log.append(e.toString());
        }
        return log.toString();
    }

    /**
     * Reports to analytics when the hosts file sends ad servers nowhere.
     */
    public static void reportAdblockerPresence() {
        // An unreadable or absent hosts file sends no report.
        File hosts = new File("/system/etc/hosts");
        if (!hosts.canRead()) {
            return;
        }
        boolean blocked = false;
        try {
            BufferedReader reader = new BufferedReader(new FileReader(hosts));
            String line;
            // Reading stops at the first match. Comment lines are skipped, but any other line that
            // contains a listed host as a substring counts, such as an entry for a subdomain.
            while (!blocked && (line = reader.readLine()) != null) {
                for (String host : AD_HOSTS) {
                    if (!line.trim().startsWith("#") && line.contains(host)) {
                        blocked = true;
                    }
                }
            }
            reader.close();
        } catch (IOException e) {
            // Any read or close error ends quietly with no report.
            return;
        }
        if (blocked) {
            AnalyticsManager.getInstance().reportEvent("ADBLOCKER", "DETECTED", "hosts", 0);
        }
    }

    private static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets a context that is not an activity, such as the one buySong may receive,
        // start the viewer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
