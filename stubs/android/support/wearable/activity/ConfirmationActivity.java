// Stand-in for the Wear support library's android.support.wearable.activity.ConfirmationActivity: shows a short confirmation
// (a tick, or "Open on phone") and closes itself after a second.
package android.support.wearable.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class ConfirmationActivity extends Activity {

    public static final String EXTRA_ANIMATION_TYPE = "android.support.wearable.activity.extra.ANIMATION_TYPE";
    public static final int SUCCESS_ANIMATION = 1;
    public static final int OPEN_ON_PHONE_ANIMATION = 2;

    private static final long DURATION_MILLIS = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int type = getIntent().getIntExtra(EXTRA_ANIMATION_TYPE, SUCCESS_ANIMATION);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setTextSize(24);
        // Any type but OPEN_ON_PHONE_ANIMATION shows the tick, including the library's failure
        // type, and no message extra is read; the library plays an animation rather than static
        // text.
        text.setText(type == OPEN_ON_PHONE_ANIMATION ? "Open on phone" : "\u2713");
        setContentView(text);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, DURATION_MILLIS);
    }
}
