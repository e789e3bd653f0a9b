// Stand-in for the Bosch mySPIN server SDK's com.bosch.myspin.serversdk.uielements.MySpinKeyboardBaseView: a full-screen car
// keyboard that edits an EditText. Row 0 is the top bar (the edited text, or candidate "flyin" keys a subclass adds); the
// rows below come from getLayout(type), one string per row, keys split by single spaces. Layout keys of "*" and a name are
// special: *del, *enter, *space, *shift, *lang, *abc and *#+= ("?!&\n123" switches to the digits). Types: 1001 letters, 1002
// shift for one key, 1003 shift locked, 1004 digits, 1005 more symbols.
package com.bosch.myspin.serversdk.uielements;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.bosch.myspin.serversdk.uielements.keyboardinterface.KeyboardRegister;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Builds the keys from getLayout(mType): generateKeyboardLayout splits the height into equal rows,
 * keeps row 0 for the top bar, and gives each row's keys equal widths, letting a subclass claim a
 * key through checkForSpecialKeys before the default labelling. A key acts only when the touch
 * goes down and up on that same key; where keys overlap, the last one added wins. onKey sends
 * delete through checkForSpecialDelete and most other keys through checkForSpecialFunction, hooks
 * that decline in this class. setType rebuilds every key, and a one-key shift drops back to
 * letters after one character or space.
 */
public abstract class MySpinKeyboardBaseView extends View {

    private static final int TYPE_LETTERS = 1001;
    private static final int TYPE_SHIFT = 1002;
    private static final int TYPE_CAPS = 1003;
    private static final int TYPE_DIGITS = 1004;
    private static final int TYPE_SYMBOLS = 1005;

    protected Typeface mKeyboardTypeface = Typeface.DEFAULT;
    protected int mScreenWidth;
    protected int mScreenHeight;
    protected int mKeyboardPadding;
    protected int mKeyboardHeight;
    protected int mButtonPadding;
    protected float mTextSize;
    protected Rect[] mRowsRect = new Rect[0];
    protected Drawable mBackground;
    protected Drawable mBtnBackgroundFlyin;
    protected Drawable mBtnBackgroundFlyinPressed;
    protected ArrayList<MySpinKeyboardButton> mButtons = new ArrayList<>();
    protected MySpinKeyboardButton mButtonFlyin;
    protected EditText mEditText;
    protected int mType = TYPE_LETTERS;
    protected int mBarPos;
    protected boolean mShowFlyin;

    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int[] mRowKeyWidth = new int[0];
    private MySpinKeyboardButton mTouched;

    public MySpinKeyboardBaseView(Context context, int screenWidth, int screenHeight) {
        super(context);
        mScreenWidth = screenWidth;
        mScreenHeight = screenHeight;
        mKeyboardPadding = Math.max(1, screenHeight / 80);
        mButtonPadding = mKeyboardPadding;
        mKeyboardHeight = screenHeight - 2 * mKeyboardPadding;
        mTextSize = screenHeight / 18f;
        loadSpecialLabels();
        setButtonResources();
        loadLayouts();
    }

    /**
     * The text field this keyboard types into.
     */
    public void setEditText(EditText editText) {
        mEditText = editText;
        invalidate();
    }

    protected abstract void loadLayouts();

    protected abstract String[] getLayout(int type);

    protected void loadSpecialLabels() {
    }

    protected void setButtonResources() {
        mBackground = new ColorDrawable(0xFF1E1E1E);
        mBtnBackgroundFlyin = new ColorDrawable(0xFF2F4F6F);
        mBtnBackgroundFlyinPressed = new ColorDrawable(0xFF5C8DBA);
    }

    protected void placeArrowKeys() {
    }

    protected boolean checkForSpecialKeys(MySpinKeyboardButton button, int row, int keyIdx) {
        return false;
    }

    protected boolean checkForSpecialFunction(String name, int lpos, int rpos) {
        return false;
    }

    protected boolean checkForSpecialDelete(int lpos, int rpos) {
        return false;
    }

    protected void prepareDrawing() {
    }

    protected void handleButtonEventFlyin(MySpinKeyboardButton button) {
        replaceSelection(button.getText());
        removeFlyin();
    }

    protected void languageButtonPressed() {
        KeyboardRegister.getInstance().onLanguageButtonClick();
    }

    protected String getImeText(int id) {
        return "OK";
    }

    protected String getLabel(String label) {
        return "";
    }

    protected int getResourceId(String label) {
        return 0;
    }

    protected void setButtonIcon(MySpinKeyboardButton button, int eventState) {
        int resId = getResourceId(button.getText());
        if (resId != 0) {
            button.setIcon(BitmapFactory.decodeResource(getResources(), resId));
        }
    }

    /**
     * Sets a key's text and kind; eventState 0 or more also asks setButtonIcon for its icon.
     */
    protected void configureButton(MySpinKeyboardButton button, String text, boolean specialKey, boolean flyinButton, int eventState) {
        button.setText(text);
        button.setSpecialKey(specialKey);
        button.setFlyinButton(flyinButton);
        if (eventState >= 0) {
            setButtonIcon(button, eventState);
        }
    }

    /**
     * Places a key of the given row with its left edge at x and its bottom edge at y.
     */
    protected void placeKey(MySpinKeyboardButton button, int x, int y, int row, int keyIdx) {
        button.setPosition(x, y, mRowsRect[row].height(), mRowKeyWidth[row] - mButtonPadding, true);
        mButtons.add(button);
    }

    protected void generateKeyboardLayout() {
        String[] layout = getLayout(mType);
        int rows = layout == null ? 0 : layout.length;
        int rowHeight = (mKeyboardHeight - 2 * mKeyboardPadding) / (rows + 1) - mKeyboardPadding;
        mRowsRect = new Rect[rows + 1];
        mRowKeyWidth = new int[rows + 1];
        for (int r = 0; r <= rows; r++) {
            int top = 3 * mKeyboardPadding + r * (rowHeight + mKeyboardPadding);
            mRowsRect[r] = new Rect(mKeyboardPadding, top, mScreenWidth - mKeyboardPadding, top + rowHeight);
        }
        mButtons.clear();
        for (int r = 1; r <= rows; r++) {
            String[] keys = layout[r - 1].split(" ");
            Rect row = mRowsRect[r];
            mRowKeyWidth[r] = row.width() / keys.length;
            for (int k = 0; k < keys.length; k++) {
                MySpinKeyboardButton button = new MySpinKeyboardButton(mKeyboardTypeface);
                button.mLayoutKey = keys[k];
                button.setText(keys[k]);
                if (checkForSpecialKeys(button, r, k)) {
                    continue;
                }
                if (keys[k].equals("*enter")) {
                    configureButton(button, getImeText(imeAction()), true, false, -1);
                } else if (keys[k].equals("*space")) {
                    String label = getLabel(keys[k]);
                    configureButton(button, label.isEmpty() ? " " : label, true, false, -1);
                } else if (isSpecial(keys[k])) {
                    configureButton(button, keys[k], true, false, 0);
                }
                placeKey(button, row.left + k * mRowKeyWidth[r], row.bottom, r, k);
            }
        }
        placeArrowKeys();
        setButtonTextSize();
        invalidate();
    }

    protected void setButtonTextSize() {
        for (MySpinKeyboardButton button : mButtons) {
            button.setTextSize(mTextSize);
        }
    }

    /**
     * Puts the layout's labels back on the plain keys.
     */
    protected void resetBaseButtonsText() {
        for (MySpinKeyboardButton button : mButtons) {
            if (button.mLayoutKey != null && !isSpecial(button.mLayoutKey)) {
                button.setText(button.mLayoutKey);
            }
        }
        invalidate();
    }

    protected void resetEventStates() {
        mTouched = null;
        for (MySpinKeyboardButton button : mButtons) {
            button.setButtonPressed(false);
        }
        invalidate();
    }

    /**
     * Takes the candidate keys out of the top bar.
     */
    protected void removeFlyin() {
        Iterator<MySpinKeyboardButton> it = mButtons.iterator();
        while (it.hasNext()) {
            if (it.next().isFlyinButton()) {
                it.remove();
            }
        }
        mButtonFlyin = null;
        mShowFlyin = false;
        invalidate();
    }

    protected void setSelection(int pos) {
        if (mEditText != null) {
            mEditText.setSelection(clamp(pos));
        }
    }

    protected void setSelectionRange(int start, int end) {
        if (mEditText != null) {
            int a = clamp(start), b = clamp(end);
            mEditText.setSelection(Math.min(a, b), Math.max(a, b));
        }
    }

    public void setType(int type) {
        mType = type;
        generateKeyboardLayout();
    }

    public void show() {
        setVisibility(VISIBLE);
        invalidate();
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void dismiss() {
        hide();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(mScreenWidth, widthMeasureSpec), resolveSize(mScreenHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        prepareDrawing();
        if (mBackground != null) {
            mBackground.setBounds(0, 0, getWidth(), getHeight());
            mBackground.draw(canvas);
        }
        boolean candidates = false;
        for (MySpinKeyboardButton button : mButtons) {
            candidates |= button.isFlyinButton();
        }
        if (!candidates && mEditText != null && mRowsRect.length > 0) {
            // Without candidate keys the top bar shows the text being edited.
            Rect bar = mRowsRect[0];
            mBarPaint.setColor(0xFFFFFFFF);
            mBarPaint.setTypeface(mKeyboardTypeface);
            mBarPaint.setTextSize(mTextSize);
            canvas.drawText(mEditText.getText().toString(), bar.left + mKeyboardPadding,
                    bar.centerY() - (mBarPaint.ascent() + mBarPaint.descent()) / 2f, mBarPaint);
        }
        for (MySpinKeyboardButton button : mButtons) {
            String text = button.getText();
            String label = text;
            if (text != null && isSpecial(text)) {
                label = getLabel(text);
                label = label.isEmpty() ? text.substring(1) : label;
            }
            button.draw(canvas, label, button == mTouched);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        MySpinKeyboardButton hit = null;
        for (int i = mButtons.size() - 1; i >= 0 && hit == null; i--) {
            if (mButtons.get(i).getPosition().contains((int) event.getX(), (int) event.getY())) {
                hit = mButtons.get(i);
            }
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mTouched = hit;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            MySpinKeyboardButton touched = mTouched;
            mTouched = null;
            if (action == MotionEvent.ACTION_UP && hit != null && hit == touched) {
                onKey(hit);
            }
        }
        invalidate();
        return true;
    }

    private void onKey(MySpinKeyboardButton button) {
        if (mEditText == null) {
            return;
        }
        if (mEditText.getSelectionStart() < 0) {
            setSelection(mEditText.length());
        }
        if (button.isFlyinButton()) {
            handleButtonEventFlyin(button);
            return;
        }
        String name = button.getText();
        String key = button.mLayoutKey != null ? button.mLayoutKey : name;
        int lpos = mEditText.getSelectionStart();
        int rpos = mEditText.getSelectionEnd();
        if (key.equals("*del")) {
            if (!checkForSpecialDelete(lpos, rpos) && rpos > 0) {
                mEditText.getText().delete(lpos == rpos ? lpos - 1 : Math.min(lpos, rpos), Math.max(lpos, rpos));
            }
        } else if (key.equals("*lang")) {
            languageButtonPressed();
        } else if (!checkForSpecialFunction(name, lpos, rpos)) {
            if (key.equals("*enter")) {
                mEditText.onEditorAction(imeAction());
                hide();
            } else if (key.equals("*shift")) {
                setType(mType == TYPE_LETTERS ? TYPE_SHIFT : mType == TYPE_SHIFT ? TYPE_CAPS : TYPE_LETTERS);
            } else if (key.equals("?!&\n123")) {
                setType(TYPE_DIGITS);
            } else if (key.equals("*#+=")) {
                setType(mType == TYPE_DIGITS ? TYPE_SYMBOLS : TYPE_DIGITS);
            } else if (key.equals("*abc")) {
                setType(TYPE_LETTERS);
            } else if (key.equals("*space") || !isSpecial(key)) {
                replaceSelection(key.equals("*space") ? " " : name);
                if (mType == TYPE_SHIFT) {
                    setType(TYPE_LETTERS);
                }
            }
        }
        invalidate();
    }

    private void replaceSelection(String text) {
        int lpos = mEditText.getSelectionStart(), rpos = mEditText.getSelectionEnd();
        mEditText.getText().replace(Math.min(lpos, rpos), Math.max(lpos, rpos), text);
        setSelection(Math.min(lpos, rpos) + text.length());
    }

    private static boolean isSpecial(String key) {
        return key.length() > 1 && key.startsWith("*");
    }

    private int imeAction() {
        int action = mEditText == null ? 0 : mEditText.getImeOptions() & EditorInfo.IME_MASK_ACTION;
        return action == EditorInfo.IME_ACTION_UNSPECIFIED ? EditorInfo.IME_ACTION_DONE : action;
    }

    private int clamp(int pos) {
        return Math.max(0, Math.min(pos, mEditText.length()));
    }
}
