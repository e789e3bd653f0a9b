/*
 * Design-library text input field that shows its text in a Quicksand font asset, picked by a
 * variant number. Inflation from XML applies the variant named by font_variant, and setStyle
 * applies one on demand. Either way getFont resolves the variant to an asset path, and
 * setCustomFont reuses a cached Typeface for that path or loads and caches a new one before
 * setting it on the view.
 */
package com.garlano.ituner.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.design.widget.TextInputEditText;
import android.util.AttributeSet;

import com.garlano.itunerlib.R;

import java.util.HashMap;

public class QuickSandTextInputEditText extends TextInputEditText {
    private final Context mContext;

    /**
     * One Typeface per asset path, shared across all instances of this class but separate from the
     * caches of the other QuickSand views.
     */
    private static HashMap<String, Typeface> cache = new HashMap<String, Typeface>();

    public static final int STYLE_LIGHT = 0;
    public static final int STYLE_REGULAR = 1;
    public static final int STYLE_BOLD = 2;

    private static final String LIGHT_PATH = "fonts/quicksandlight.ttf";
    private static final String REGULAR_PATH = "fonts/quicksandregular.ttf";
    private static final String BOLD_PATH = "fonts/quicksandbold.ttf";

    public QuickSandTextInputEditText(Context context) {
        super(context);
        mContext = context;
    }

    public QuickSandTextInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // The attribute-reading call must come after mContext is assigned, because it obtains
        // styled attributes and assets from that field.
        setCustomFont(attrs);
    }

    public QuickSandTextInputEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        setCustomFont(attrs);
    }

    private void setCustomFont(AttributeSet attrs) {
        TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.QuickSandView);
        int type = a.getInt(R.styleable.QuickSandView_font_variant, STYLE_REGULAR);
        String customFont = getFont(type);
        setCustomFont(customFont);
        a.recycle();
    }

    /**
     * Maps STYLE_LIGHT, STYLE_REGULAR and STYLE_BOLD to their asset paths; anything else, e.g. 7,
     * maps to the regular font.
     */
    private String getFont(final int type) {
        String customFont;
        switch (type) {
            case STYLE_LIGHT:
                customFont = LIGHT_PATH;
                break;
            case STYLE_REGULAR:
                customFont = REGULAR_PATH;
                break;
            case STYLE_BOLD:
                customFont = BOLD_PATH;
                break;
            default:
                customFont = REGULAR_PATH;
                break;
        }
        return customFont;
    }

    public void setStyle(int type) {
        String customFont = getFont(type);
        setCustomFont(customFont);
    }

    private boolean setCustomFont(String asset) {
        boolean result = true;
        try {
            Typeface customFont = cache.get(asset);
            if (customFont == null) {
                customFont = Typeface.createFromAsset(mContext.getAssets(), asset);
                cache.put(asset, customFont);
            }
            setTypeface(customFont);
        } catch (Exception e) {
            // Load errors are printed and reported as false, and the current typeface is left as
            // it was.
            e.printStackTrace();
            result = false;
        }
        return result;
    }
}
