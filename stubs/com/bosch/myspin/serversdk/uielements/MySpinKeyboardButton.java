// Stand-in for the Bosch mySPIN server SDK's com.bosch.myspin.serversdk.uielements.MySpinKeyboardButton: one key of a car-screen
// keyboard, with its label, place, backgrounds and state; MySpinKeyboardBaseView draws and presses it.
package com.bosch.myspin.serversdk.uielements;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public class MySpinKeyboardButton {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect mPosition = new Rect();
    private String mText;
    private Drawable mBackground;
    private Drawable mBackgroundPressed;
    private Integer mBackgroundColor;
    private Bitmap mIcon;
    private float mTextSize;
    private int mRightPadding;
    private boolean mFlyinButton;
    private boolean mSpecialKey;
    private boolean mButtonPressed;
    /** The key's label in the keyboard layout, for keys the base view placed from a layout. */
    String mLayoutKey;

    public MySpinKeyboardButton(Typeface typeface) {
        mPaint.setTypeface(typeface);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    public Rect getPosition() {
        return mPosition;
    }

    /**
     * y is the key's bottom edge. With sized true the next two values are its height and width;
     * otherwise they are its top and right edges.
     */
    public void setPosition(int x, int y, int heightOrTop, int widthOrRight, boolean sized) {
        if (sized) {
            mPosition.set(x, y - heightOrTop, x + widthOrRight, y);
        } else {
            mPosition.set(x, heightOrTop, widthOrRight, y);
        }
    }

    /**
     * Shrinks the text until the label fits the key's width.
     */
    public void fitLabel() {
        if (mText == null || mTextSize <= 0) {
            return;
        }
        mPaint.setTextSize(mTextSize);
        while (mTextSize > 1 && mPaint.measureText(mText) > mPosition.width() - mRightPadding) {
            mTextSize *= 0.9f;
            mPaint.setTextSize(mTextSize);
        }
    }

    public void setBackground(Drawable background) {
        mBackground = background;
    }

    public void setBackground(int color) {
        mBackgroundColor = color;
        mBackground = null;
    }

    public void setBackgroundPressed(Drawable background) {
        mBackgroundPressed = background;
    }

    public void setFlyinButton(boolean flyinButton) {
        mFlyinButton = flyinButton;
    }

    boolean isFlyinButton() {
        return mFlyinButton;
    }

    public void setSpecialKey(boolean specialKey) {
        mSpecialKey = specialKey;
    }

    public void setButtonPressed(boolean pressed) {
        mButtonPressed = pressed;
    }

    public void setTextSize(float textSize) {
        mTextSize = textSize;
    }

    public void setRightPadding(int rightPadding) {
        mRightPadding = rightPadding;
    }

    public void setIcon(Bitmap icon) {
        mIcon = icon;
    }

    /**
     * Draws the key with the given label (special keys show a label other than their text).
     */
    void draw(Canvas canvas, String label, boolean touched) {
        boolean pressed = touched || mButtonPressed;
        Drawable background = pressed && mBackgroundPressed != null ? mBackgroundPressed : mBackground;
        if (background != null) {
            background.setBounds(mPosition);
            background.draw(canvas);
        } else {
            mPaint.setColor(mBackgroundColor != null ? mBackgroundColor
                    : pressed ? 0xFF8A8A8A : mSpecialKey ? 0xFF3C3C3C : 0xFF5A5A5A);
            canvas.drawRect(mPosition, mPaint);
        }
        if (mIcon != null) {
            int side = Math.min(mPosition.width(), mPosition.height()) * 2 / 3;
            int left = mPosition.centerX() - side / 2, top = mPosition.centerY() - side / 2;
            canvas.drawBitmap(mIcon, null, new Rect(left, top, left + side, top + side), mPaint);
        } else if (label != null) {
            mPaint.setColor(pressed && mBackgroundColor == null ? 0xFF000000 : 0xFFFFFFFF);
            mPaint.setTextSize(mTextSize > 0 ? mTextSize : mPosition.height() / 2f);
            String[] lines = label.split("\n");
            float lineHeight = mPaint.getFontSpacing();
            float y = mPosition.centerY() - lineHeight * (lines.length - 1) / 2f - (mPaint.ascent() + mPaint.descent()) / 2f;
            for (String line : lines) {
                canvas.drawText(line, (mPosition.left + mPosition.right - mRightPadding) / 2f, y, mPaint);
                y += lineHeight;
            }
        }
    }
}
