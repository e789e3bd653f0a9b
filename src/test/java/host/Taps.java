/*
 * Simulates a finger on the screen. tap(Activity, String) looks for a visible TextView with
 * exactly that text. If none is found, it steps every visible list row by row until one appears.
 * It then hands the view to tap(View). That method walks up the parents to a list row or a
 * clickable view and fires its click. Every failure throws AssertionError.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

/**
 * A user's finger on the current screen: taps the view that shows a text (scrolling lists to it),
 * or a given view.
 */
public class Taps {

    /** Taps the row or button that shows the text (the first visible one), as a finger would. */
    public static void tap(Activity activity, String text) {
        View root = activity.getWindow().getDecorView();
        View view = find(root, text);
        if (view == null) {
            // Scrolling starts only if no visible match exists. Each step searches again from the
            // root, so the match may appear outside the list being scrolled.
            view = scrollTo(root, root, text);
        }
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" on " + activity.getClass().getSimpleName());
        }
        tap(view);
    }

    /** Taps the view, or the row or clickable view around it. */
    public static void tap(View view) {
        if (view == null || !view.isShown()) {
            throw new AssertionError("not on screen: " + view);
        }
        // Going up, the first list row or clickable view met wins. A clickable button inside a row
        // gets its own click, not the row's.
        for (View v = view; v != null; ) {
            ViewParent parent = v.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                // The row's position and adapter id are passed, so the item listener gets what a
                // real tap on that row gives.
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            if (v.isClickable()) {
                // A disabled clickable view fails the tap instead of passing it on to an outer
                // clickable.
                if (!v.isEnabled()) {
                    throw new AssertionError("disabled: " + v);
                }
                v.performClick();
                return;
            }
            // The walk ends at the root, whose parent is not a View.
            v = parent instanceof View ? (View) parent : null;
        }
        throw new AssertionError("nothing to tap under " + view);
    }

    /** Scrolls the lists down, row by row, until a row shows the text. */
    private static View scrollTo(View root, View view, String text) {
        if (view instanceof AbsListView && view.getVisibility() == View.VISIBLE) {
            AbsListView list = (AbsListView) view;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                list.setSelection(i);
                // Idling lays out the rows for the new selection before they are searched.
                shadowOf(Looper.getMainLooper()).idle();
                View found = find(root, text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Child lists are also scrolled, including those inside a list that did not reveal the
        // text.
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = scrollTo(root, group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static View find(View view, String text) {
        // A view that is not VISIBLE hides its whole subtree from the search.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Only whole-text matches count. getGlobalVisibleRect skips rows that are laid out but
        // scrolled fully out of sight.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                && view.getGlobalVisibleRect(new Rect())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
