package com.garlano.ituner.application.fragments.navigation;

import android.app.AlertDialog;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TimePicker;
import android.widget.TextView;

import com.garlano.mytunernews.R;

import org.robolectric.shadows.ShadowAlertDialog;

import host.Host;

/**
 * The main screen's settings panel, as a user opens and taps it.
 */
public final class SettingsPanel {

    private SettingsPanel() {
    }

    /** Taps the player bar's settings button. */
    public static void open(Host host) {
        host.current().findViewById(R.id.news_player_ib_settings).performClick();
        host.run(500);
    }

    /** The row of the preference with this key, or -1 when the panel does not show it. */
    public static int row(Host host, int keyRes) {
        String key = host.app().getString(keyRes);
        ListView list = (ListView) host.current().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) {
                return i;
            }
        }
        return -1;
    }

    /** The summary shown under the preference with this key. */
    public static String summary(Host host, int keyRes) {
        ListView list = (ListView) host.current().findViewById(android.R.id.list);
        return String.valueOf(((Preference) list.getItemAtPosition(row(host, keyRes))).getSummary());
    }

    /** Taps the row of the preference with this key. */
    public static void tap(Host host, int keyRes) {
        int row = row(host, keyRes);
        if (row < 0) {
            throw new AssertionError("no row " + host.app().getString(keyRes));
        }
        ListView list = (ListView) host.current().findViewById(android.R.id.list);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        host.run(500);
    }

    /** Taps the row with this text in the open list dialog. */
    public static void choose(Host host, String text) {
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < list.getCount(); i++) {
            TextView row = (TextView) list.getAdapter().getView(i, null, list).findViewById(android.R.id.text1);
            if (text.contentEquals(row.getText())) {
                list.performItemClick(row, i, i);
                host.run(500);
                return;
            }
        }
        throw new AssertionError("no choice " + text);
    }

    /** Taps the entry with this text in the open dialog's grouped list (groups opened first). */
    public static void chooseGrouped(Host host, String text) {
        ExpandableListView list = (ExpandableListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lvExp);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int group = 0; group < adapter.getGroupCount(); group++) {
            list.expandGroup(group);
            for (int child = 0; child < adapter.getChildrenCount(group); child++) {
                View row = adapter.getChildView(group, child, false, null, list);
                if (text.contentEquals(((TextView) row.findViewById(android.R.id.text1)).getText())) {
                    int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
                    list.performItemClick(row, flat, adapter.getChildId(group, child));
                    host.run(500);
                    return;
                }
            }
        }
        throw new AssertionError("no choice " + text);
    }

    /** Sets the open dialog's time picker and presses OK. */
    public static void time(Host host, int hour, int minute) {
        TimePicker picker = find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), TimePicker.class);
        picker.setHour(hour);
        picker.setMinute(minute);
        ok(host);
    }

    /** Sets the open dialog's number picker and presses OK. */
    public static void number(Host host, int value) {
        find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), NumberPicker.class).setValue(value);
        ok(host);
    }

    /** The first view of the type in the tree. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Presses the open dialog's OK button. */
    public static void ok(Host host) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(500);
    }
}
