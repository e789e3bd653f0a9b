// Stand-in for the support library's android.support.v7.app.MediaRouteActionProvider (mediarouter-v7): puts a MediaRouteButton
// for its selector in the action bar.
package android.support.v7.app;

import android.content.Context;
import android.support.v4.view.ActionProvider;
import android.support.v7.media.MediaRouteSelector;
import android.view.View;

public class MediaRouteActionProvider extends ActionProvider {

    private MediaRouteSelector mSelector;
    private MediaRouteButton mButton;

    public MediaRouteActionProvider(Context context) {
        super(context);
    }

    /**
     * A null selector is kept without error here; the library throws IllegalArgumentException for
     * null.
     */
    public void setRouteSelector(MediaRouteSelector selector) {
        mSelector = selector;
        if (mButton != null && selector != null) {
            mButton.setRouteSelector(selector);
        }
    }

    @Override
    public View onCreateActionView() {
        mButton = new MediaRouteButton(getContext());
        if (mSelector != null) {
            mButton.setRouteSelector(mSelector);
        }
        return mButton;
    }
}
