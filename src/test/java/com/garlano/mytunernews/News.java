package com.garlano.mytunernews;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garlano.ituner.media.service.MediaService;
import com.garlano.mytuner.dataprovider.db.objects.Radio;
import com.garlano.mytunernews.activities.MainActivity;

import host.Host;

/** What the tests of the news app do as a user: start it from the launcher, find and tap views. */
public final class News {

    private News() {
    }

    /** Launcher to the grid, with the media service running. */
    public static MainActivity start(Host host) {
        host.launch();
        host.runUntil(10000, () -> host.current() instanceof MainActivity && MediaService.sService != null);
        return (MainActivity) host.current();
    }

    /** Adds a station to the grid as a user does: "+", search, check, back. */
    public static void addStation(Host host, String name) {
        text(host.current().getWindow().getDecorView(), "+").performClick();
        host.run(300);
        View root = host.current().getWindow().getDecorView();
        find(root, EditText.class).setText(name);
        host.run(300);
        text(root, name).performClick();
        host.current().onBackPressed();
        host.run(300);
    }

    /** The grid cell of the station with this name, on the page shown. */
    public static View cell(Activity activity, String name) {
        View cell = find(activity.getWindow().getDecorView(), name);
        if (cell == null) {
            throw new AssertionError("no cell " + name);
        }
        return cell;
    }

    /** Taps a station's cell, then lets the device run until the service is in the state. */
    public static void play(Host host, String name, int state) {
        cell(host.current(), name).performClick();
        host.runUntil(20000, () -> MediaService.sService.getPlayerState() == state);
    }

    /** The first visible label (not a text field) with this text, or null. */
    public static View text(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && !(view instanceof EditText) && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = text(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first view of this type, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View find(View view, String name) {
        if (view.getTag() instanceof Radio && view.isShown()
                && name.contentEquals(((Radio) view.getTag()).getTitle(view.getContext()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
