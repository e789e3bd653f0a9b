/*
 * Implements a Pinyin Chinese keyboard on top of MySpinKeyboardBaseView, turning typed letters
 * into Chinese candidates through a shared DecodingInfo. In Chinese mode each letter is inserted
 * into the decoder's surface string, re-decoded, and the composing text replaces the current
 * selection in the EditText while candidates appear as flyin buttons beside the expand button.
 * Expanding swaps mButtons and mBackground for a paged grid of up to 25 candidates, and only
 * during onDraw and onTouchEvent; the page offsets are kept in pageStarts. Committing a candidate
 * writes it into the EditText and then asks the decoder service for predictions from the last
 * three characters. resetInput clears all of this state and runs on show, hide, setType, language
 * switches and most control keys.
 */
package com.bosch.myspin.chinese;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.RemoteException;
import android.view.MotionEvent;

import com.android.inputmethod.pinyin.DecodingInfo;
import com.android.inputmethod.pinyin.R;
import com.bosch.myspin.serversdk.uielements.MySpinKeyboardBaseView;
import com.bosch.myspin.serversdk.uielements.MySpinKeyboardButton;
import com.bosch.myspin.serversdk.uielements.keyboardinterface.KeyboardRegister;
import com.bosch.myspin.serversdk.utils.Logger;

import java.util.ArrayList;
import java.util.Locale;

public class PinyinKeyboard
extends MySpinKeyboardBaseView {
    /**
     * Static, so toggling it with the language key switches every instance; getLayout reads it to
     * pick between the Chinese and English string arrays.
     */
    private static boolean chineseMode = true;
    private String[] altDigitsEnLayout;
    private String[] altDigitsLayout;
    private String[] chineseLayout;
    private MySpinKeyboardButton closeButton;
    private MySpinKeyboardButton commaButton;
    private String[] digitsEnLayout;
    private String[] digitsLayout;
    private MySpinKeyboardButton downButton;
    private MySpinKeyboardButton expandButton;
    /**
     * True while the candidate grid replaces the normal keys; read by onDraw and onTouchEvent and
     * set only through setExpanded or resetInput.
     */
    private boolean expanded;
    /**
     * Grid buttons for the current page followed by close, up and down; rebuilt from scratch by
     * buildExpandedButtons.
     */
    private ArrayList<MySpinKeyboardButton> expandedButtons = new ArrayList();
    private String[] englishLayout;
    private DecodingInfo decodingInfo;
    private int candidatePage;
    private Drawable predictionBackground;
    /**
     * Offsets into mCandidatesList where each grid page begins, indexed by candidatePage; empty
     * while collapsed, and a new entry is appended only when a page reaches its fifth line.
     */
    private ArrayList<Integer> pageStarts = new ArrayList();
    private MySpinKeyboardButton languageButton;
    private int keyHeight;
    private int keyWidth;
    /**
     * Holds the real button list while onTouchEvent runs, so handleButtonEventFlyin can put it
     * back before it adds or removes buttons.
     */
    private ArrayList<MySpinKeyboardButton> savedButtons;
    private String[] shiftLayout;
    private MySpinKeyboardButton upButton;

    public PinyinKeyboard(Context context, int screenWidth, int screenHeight) {
        super(context, screenWidth, screenHeight);
        // setType checks decodingInfo for null, so it can be called before this assignment has
        // run.
        this.decodingInfo = new DecodingInfo(context);
        predictionBackground = context.getResources().getDrawable(R.drawable.myspin_chinese_keyboard_predictionlist);
    }

    @Override
    protected void loadLayouts() {
        // Loads all seven layouts up front; getLayout later picks one by keyboard type and
        // chineseMode without touching resources again.
        Resources res = this.getResources();
        this.chineseLayout = res.getStringArray(R.array.keyboard_zh);
        this.englishLayout = res.getStringArray(R.array.keyboard_zh_en);
        this.shiftLayout = res.getStringArray(R.array.keyboard_zh_shift);
        this.digitsLayout = res.getStringArray(R.array.keyboard_zh_digits);
        this.digitsEnLayout = res.getStringArray(R.array.keyboard_zh_digits_en);
        this.altDigitsLayout = res.getStringArray(R.array.keyboard_zh_digits_alt);
        this.altDigitsEnLayout = res.getStringArray(R.array.keyboard_zh_digits_alt_en);
        this.generateKeyboardLayout();
        this.invalidate();
    }

    @Override
    protected void loadSpecialLabels() {
        // These five buttons must exist before placeArrowKeys, setButtonResources and
        // checkForSpecialKeys use them.
        this.languageButton = new MySpinKeyboardButton(this.mKeyboardTypeface);
        this.expandButton = new MySpinKeyboardButton(this.mKeyboardTypeface);
        this.closeButton = new MySpinKeyboardButton(this.mKeyboardTypeface);
        this.upButton = new MySpinKeyboardButton(this.mKeyboardTypeface);
        this.downButton = new MySpinKeyboardButton(this.mKeyboardTypeface);
    }

    protected void placeArrowKeys() {
        // Worked example: with a screen of 800 by 480, keyWidth is (int)138.30 = 138 and keyHeight
        // is (int)79.24 = 79; the same sizes lay out the candidate grid.
        this.keyWidth = (int)(0.1728763f * (float)this.mScreenWidth);
        this.keyHeight = (int)(0.16509435f * (float)this.mScreenHeight);
        int keyPadding = 3 * this.mKeyboardPadding;
        // The right-hand column starts after five key widths, the width of the five-chunk grid
        // built in buildExpandedButtons from the same padding.
        int left = 2 * this.mKeyboardPadding + 5 * this.keyWidth;
        int right = this.mScreenWidth - this.mKeyboardPadding;
        // Vertical midpoint of the area below the first key row; with keyHeight 79, padding 4 and
        // keyboard height 400 it is (79 + 8 + 400) / 2 = 243.
        int top = this.keyHeight + 2 * this.mKeyboardPadding + this.mKeyboardHeight;
        top /= 2;
        this.expandButton.setPosition(2 * this.mKeyboardPadding, this.mRowsRect[0].bottom, keyPadding, 2 * this.mKeyboardPadding + right - left, false);
        // The close button's lower edge, keyHeight plus three paddings, equals the ypos where
        // buildExpandedButtons starts the grid.
        this.closeButton.setPosition(left, this.keyHeight + keyPadding, keyPadding, right, false);
        // Up ends at the midpoint and down starts there, so the two arrows stack one key height
        // each around the centre of the column.
        this.upButton.setPosition(left, top, top - this.keyHeight, right, false);
        this.downButton.setPosition(left, top + this.keyHeight, top, right, false);
    }

    protected void setButtonResources() {
        super.setButtonResources();
        // The labels given here are the strings that checkForSpecialFunction,
        // handleButtonEventFlyin and setButtonIcon compare against, so they must stay in step.
        this.configureButton(this.languageButton, "\u4e2d/EN", true, false, -1); // CHN/EN
        this.configureButton(this.expandButton, "*expand", true, true, 0);
        this.configureButton(this.closeButton, "*close", true, true, 0);
        this.configureButton(this.upButton, "*up", true, true, 0x1);
        this.configureButton(this.downButton, "*down", true, true, 0x1);
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Stretched over the whole view because onDraw uses it as the full background while the
        // grid is shown.
        this.predictionBackground.setBounds(0, 0, this.getWidth(), this.getHeight());
    }

    protected void onDraw(Canvas canvas) {
        // The swap lasts only for the base draw; restoring afterwards keeps mButtons as the normal
        // key list for every other caller.
        Drawable origBg = this.mBackground;
        ArrayList origButtons = this.mButtons;
        if (this.expanded) {
            this.mBackground = this.predictionBackground;
            this.mButtons = this.expandedButtons;
        }
        super.onDraw(canvas);
        this.mBackground = origBg;
        this.mButtons = origButtons;
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Saved even when not expanded, so the restore below always has something to put back.
        this.savedButtons = this.mButtons;
        if (this.expanded) {
            this.mButtons = this.expandedButtons;
        }
        boolean result = super.onTouchEvent(event);
        // If handleButtonEventFlyin already restored the list and cleared savedButtons during the
        // base call, this restore is skipped.
        if (this.savedButtons != null) {
            this.mButtons = this.savedButtons;
            this.savedButtons = null;
        }
        return result;
    }

    protected boolean checkForSpecialKeys(MySpinKeyboardButton button, int row, int keyIdx) {
        boolean isSpecial;
        String label = button.getText();
        // The language key is placed right after the last button added so far, reusing its right
        // and bottom edges; returning true tells the caller the key was placed here.
        if (label.equals("*zhen")) {
            MySpinKeyboardButton key = this.mButtons.get(this.mButtons.size() - 1);
            this.placeKey(this.languageButton, key.getPosition().right, key.getPosition().bottom, row, keyIdx);
            isSpecial = true;
        } else {
            if (label.equals("\uff0c")) {
                // Kept so removeFlyin can switch this key's label between the comma and an
                // apostrophe.
                this.commaButton = button;
            }
            isSpecial = false;
        }
        return isSpecial;
    }

    protected void prepareDrawing() {
        // Shrinks the bilingual label so it fits its key before drawing.
        this.languageButton.fitLabel();
    }

    @Override
    protected void handleButtonEventFlyin(MySpinKeyboardButton button) {
        int lpos;
        int rpos;

        // Abort if no button or invalid button was pressed.
        if (button == null || button.getText() == null) {
            return;
        }

        // Store button name.
        String name = button.getText();

        // Get current cursor position.
        lpos = mEditText.getSelectionStart();
        // Equal values mean a plain cursor; otherwise the range is the composing text selected by
        // earlier steps, which the edits below replace.
        rpos = mEditText.getSelectionEnd();

        // If we were expanded, we need to set the buttons back.
        if (savedButtons != null) {
            // Must happen before any branch, because commitCandidate ends in addFlyin, which
            // appends to mButtons and has to reach the normal list, not the grid.
            mButtons = savedButtons;
            savedButtons = null;
        }

        // Expand the keyboard.
        if (name.equals("*expand")) {
            setExpanded(true);

        // Collapse the keyboard.
        } else if (name.equals("*close")) {
            setExpanded(false);

        // Keyboard expanded -> go up a page.
        } else if (name.equals("*up")) {
            // Clamped at 0, so pressing up on the first page only rebuilds it.
            candidatePage = Math.max(0, candidatePage - 1);
            setExpanded(true);

        // Keyboard expanded -> go down a page.
        } else if (name.equals("*down")) {
            // pageStarts gains the next page only after buildExpandedButtons filled five lines, so
            // moving on is checked against it.
            candidatePage++;
            if (pageStarts.size() > candidatePage) {
                // Example: with pageStarts [0, 20] and candidatePage now 1, the page would end at
                // 45; with 60 choices that stays 45, and if only 30 candidates are loaded, a page
                // start of 30 is recorded and prepared.
                int endCandidatePage = pageStarts.get(candidatePage) + 25;
                endCandidatePage = Math.min(endCandidatePage, decodingInfo.mTotalChoicesNum);

                // If we haven't loaded that many candidates yet, load them now.
                if (decodingInfo.mCandidatesList.size() < endCandidatePage) {
                    decodingInfo.mPageStart.add(decodingInfo.mCandidatesList.size());
                    decodingInfo.preparePage(decodingInfo.mPageStart.size() - 1);
                }
            }
            // Falls back to the last known page when there is no next one; if pageStarts were
            // empty this gives -1, but setExpanded then seeds page 0 and resets candidatePage.
            candidatePage = Math.min(pageStarts.size() - 1, candidatePage);
            setExpanded(true);

        // Punctuation.
        } else if (":;,?!".contains(name) && (
                mType == 1001 ||
                mType == 1002 ||
                mType == 1003)) {

            // Tries to insert punctuation while removing leading whitespace.
            mEditText.setText(new StringBuffer(mEditText.getText().toString())
                    .replace(Math.max(0, lpos - 2), rpos, name.substring(0, 1) + " ")
                    .toString());
            // Example: text "hi  " with the cursor at 4 becomes "hi, " and the cursor stays at 4,
            // just after the new space.
            setSelection(rpos);
            setExpanded(false);

        // Commit the candidate.
        } else {
            // Any other flyin or grid label is taken as a candidate text.
            commitCandidate(name, lpos, rpos);
            setExpanded(false);
        }
    }

    /**
     * Commits the candidate to the EditText and resets the decoding.
     */
    private void commitCandidate(String name, int lpos, int rpos) {
        // Find the index of the candidate.
        for (int i = 0; i < decodingInfo.mCandidatesList.size(); i++) {
            // Matched by text, so the first candidate with an equal string wins; if none matches,
            // nothing is committed and the flyin is left as it was.
            String curCandidate = decodingInfo.mCandidatesList.get(i);
            if (name.equals(curCandidate)) {
                // After this choice the code reads the updated candidate list, state and full
                // sentence to decide what to write.
                decodingInfo.chooseDecodingCandidate(i);

                // Commit the text and switch to prediction.
                String output;
                // An emptied list or a prediction choice means the selection is final, so text is
                // committed; otherwise the choice only fixed part of the pinyin.
                if (decodingInfo.mCandidatesList.isEmpty()
                        || decodingInfo.mImeState == DecodingInfo.ImeState.STATE_PREDICT) {
                    // Prefers the full sentence only when it is longer than the chosen candidate
                    // while still inputting.
                    if ((DecodingInfo.ImeState.STATE_PREDICT == decodingInfo.mImeState)
                            || (curCandidate.length() >= decodingInfo.mFullSent.length())) {
                        output = curCandidate;
                    }
                    else {
                        output = decodingInfo.mFullSent;
                    }

                    mEditText.setText(new StringBuffer(mEditText.getText().toString())
                            .replace(lpos, rpos, output).toString());
                    // The cursor lands after the output with nothing selected, so the next key
                    // press inserts rather than replaces.
                    setSelection(lpos + output.length());
                    decodingInfo.mImeState = DecodingInfo.ImeState.STATE_PREDICT;

                    // Predict from up to three characters before the cursor.
                    int selectionEnd = mEditText.getSelectionEnd();
                    // Example: with text "abcd" and the cursor at 4, the history is "bcd"; at
                    // position 2 it is "ab".
                    CharSequence history = mEditText.getText().toString()
                            .subSequence(Math.max(0, selectionEnd - 3), selectionEnd);
                    if (history != null) {
                        decodingInfo.resetCandidates();
                        String historyText = history.toString();
                        boolean predicted = true;
                        if (historyText != null) {
                            try {
                                // The count drives addFlyin's expand button and the page ends in
                                // handleButtonEventFlyin; on RemoteException no page is prepared
                                // and the candidate list stays reset.
                                decodingInfo.mTotalChoicesNum = decodingInfo.mIPinyinDecoderService.imGetPredictsNum(historyText);
                            } catch (RemoteException e) {
                                predicted = false;
                            }
                        }
                        if (predicted) {
                            // Loads the first page of predictions so addFlyin can show them.
                            decodingInfo.preparePage(0);
                            decodingInfo.mFinishSelection = false;
                        }
                    }
                }
                else {
                    // Partial choice: the new composing string replaces the old one and stays
                    // selected, so the next letter overwrites it.
                    output = decodingInfo.mComposingStr;
                    mEditText.setText(new StringBuffer(mEditText.getText().toString())
                            .replace(lpos, rpos, output).toString());
                    setSelectionRange(lpos, lpos + output.length());
                }

                // Reset flyin.
                mBarPos = 0;
                addFlyin();

                // Stop looking for more candidates.
                break;
            }
        }
    }

    @Override
    protected boolean checkForSpecialFunction(String name, int lpos, int rpos) {
        // Confirm.
        if (name.equals("\u786e\u8ba4")) {
            // Returning false after these side effects tells the caller this method did not
            // consume the key; the composing text already written stays in the EditText.
            if (decodingInfo.mImeState == DecodingInfo.ImeState.STATE_INPUT ||
                    decodingInfo.mImeState == DecodingInfo.ImeState.STATE_PREDICT) {
                resetInput();
            }

        // Chinese/English switch.
        } else if (name.equals("\u4e2d/EN")) {
            // Resets first so no half-decoded pinyin survives into the other language, then
            // rebuilds the keys from getLayout.
            chineseMode = !chineseMode;
            resetInput();
            generateKeyboardLayout();
            return true;

        // Space key.
        } else if (name.equals("\u9009\u5b9a")) {
            // Commits the highlighted candidate, the one at mBarPos; with no candidates it only
            // resets and returns false.
            if (decodingInfo.mCandidatesList.size() > 0) {
                String candidate = decodingInfo.getCandidate(this.mBarPos);
                commitCandidate(candidate, lpos, rpos);
                return true;
            }
            resetInput();

        // Number mode switch.
        } else if (name.equals("?!&\n123")) {
            // Clears composition before the caller switches to the digit layout.
            resetInput();

        // Zh punctuation / dot
        } else if (name.equals("\u3002"))  {
            // The commit starts predictions, but resetInput right after clears them, so the dot
            // ends composition completely.
            if (!decodingInfo.mCandidatesList.isEmpty()) {
                String candidate = decodingInfo.getCandidate(this.mBarPos);
                commitCandidate(candidate, lpos, rpos);
            }
            resetInput();
            setSelection(mEditText.getSelectionEnd());

        // Zh comma
        } else if (name.equals("\uff0c")) {
            // Collapsing the selection to its end keeps the composing text as typed.
            setSelection(mEditText.getSelectionEnd());

        } else if (!name.startsWith("*") && chineseMode && (
                mType == 1001 ||
                mType == 1002 ||
                mType == 1003)) {

            // Ignore apostrophes that are added at wrong positions.
            if (name.equals("'") && decodingInfo.mComposingStr.endsWith("'")) {
            } else {
                // Pinyin is fed to the decoder in lower case; Locale.US avoids locale-specific
                // case rules.
                name = name.toLowerCase(Locale.US);
                boolean resetSearch = false;
                // A fresh pinyin string is started when mActiveCmpsLen is 0 or a prediction is showing. Letters
                // typed after a prediction therefore begin new input.
                if ((decodingInfo.mActiveCmpsLen == 0)
                        || (decodingInfo.mImeState == DecodingInfo.ImeState.STATE_PREDICT)) {
                    resetSearch = true;
                }
                // Set after the reset check, which still needs the old prediction state.
                decodingInfo.mImeState = DecodingInfo.ImeState.STATE_INPUT;

                // Add the input char.
                char inputChar = name.charAt(0);
                if (resetSearch) {
                    // A fresh search clears the surface and both offsets, and restarts the decoder
                    // service; a RemoteException is logged and typing continues.
                    decodingInfo.mSurface.delete(0, decodingInfo.mSurface.length());
                    decodingInfo.mSurfaceDecodedLen = 0;
                    decodingInfo.mCursorPos = 0;
                    try {
                        if (decodingInfo.mIPinyinDecoderService != null) {
                            decodingInfo.mIPinyinDecoderService.imResetSearch();
                        }
                    } catch (RemoteException e) {
                        Logger.logWarning(DecodingInfo.TAG, "DecodingInfo/" + e.getMessage());
                    }
                }
                // The character goes in at position mCursorPos, which then moves past it.
                decodingInfo.mSurface.insert(decodingInfo.mCursorPos, inputChar);
                decodingInfo.mCursorPos++;
                // -1 chooses nothing and only re-decodes the surface into mComposingStr and a new
                // candidate list.
                decodingInfo.chooseDecodingCandidate(-1);

                String decodingText = decodingInfo.mComposingStr;
                // Because the previous composing text was left selected, lpos to rpos covers it,
                // so the new string replaces it instead of being appended.
                mEditText.setText(new StringBuilder(mEditText.getText().toString())
                        .replace(lpos, rpos, decodingText).toString());
                setSelectionRange(lpos, lpos + decodingText.length());

                // Reset flyin.
                mBarPos = 0;
            }

            // Add flyin.
            addFlyin();
            // Reached for ignored apostrophes too, so the flyin is rebuilt either way.
            return true;
        }

        return false;
    }

    /**
     * Shows the keyboard.
     */
    public void show() {
        // Clears decoding left from a previous session before the view appears; setType then
        // selects the starting layout.
        resetInput();
        super.show();
        resetBaseButtonsText();
        setType(1002);
    }

    /**
     * Hides the keyboard from the screen.
     */
    public void hide() {
        // Reset before hiding so no composing text is left selected or half-decoded for the next
        // show.
        resetInput();
        resetEventStates();
        super.hide();
    }

    /**
     * Does nothing.
     */
    public void dismiss() {
        // Do not call hide()
    }

    /**
     * Resets the Pinyin input.
     */
    private void resetInput() {
        // Clears every DecodingInfo field this class writes, so the next letter starts a new
        // search.
        decodingInfo.mSurface.delete(0, decodingInfo.mSurface.length());
        decodingInfo.mSurfaceDecodedLen = 0;
        decodingInfo.mCursorPos = 0;
        decodingInfo.mFullSent = "";
        decodingInfo.mFixedLen = 0;
        decodingInfo.mFinishSelection = false;
        decodingInfo.mComposingStr = "";
        decodingInfo.mComposingStrDisplay = "";
        decodingInfo.mActiveCmpsLen = 0;
        decodingInfo.mActiveCmpsDisplayLen = 0;
        decodingInfo.resetCandidates();
        decodingInfo.mImeState = DecodingInfo.ImeState.STATE_IDLE;
        // Set directly rather than through setExpanded, so mShowFlyin is not touched here.
        expanded = false;
        mBarPos = 0;
        this.pageStarts.clear();
        this.removeFlyin();

        // Set EditText cursor to the end.
        if (this.mEditText != null) {
            // Collapses any selected composing text to a plain cursor at its end, keeping the
            // text.
            this.setSelection(this.mEditText.getSelectionEnd());
        }
    }

    @Override
    protected boolean checkForSpecialDelete(int lpos, int rpos) {
        // Delete prediction.
        if (decodingInfo.mImeState == DecodingInfo.ImeState.STATE_PREDICT) {
            // Consumes the delete, so only the predictions disappear and no character is removed.
            resetInput();
            return true;
        }

        // Delete in middle of string.
        if ((decodingInfo.mActiveCmpsLen <= 0) || (lpos == rpos)) {
            // Returning false leaves an empty selection or text without active composition to the
            // caller's normal delete.
            resetInput();
            return false;
        }
        // Looks for the entry in mSplStart whose range spans mCursorPos and moves mCursorPos to its start. When mPosDelSpl
        // is negative afterwards, the single position before mCursorPos is marked instead.
        if (decodingInfo.mCursorPos > 0) {
            // Example: cursor 5 with mSplStart[1..3] = 0, 3, 6: pos 0 fails because 3 < 5, pos 1
            // matches since 6 >= 5 and 3 < 5, so mPosDelSpl becomes 1 and the cursor moves to 3.
            int pos = 0;
            while (pos < decodingInfo.mFixedLen) {
                if (decodingInfo.mSplStart[pos + 2] >= decodingInfo.mCursorPos
                        && decodingInfo.mSplStart[pos + 1] < decodingInfo.mCursorPos) {
                    decodingInfo.mPosDelSpl = pos;
                    decodingInfo.mCursorPos = decodingInfo.mSplStart[pos + 1];
                    decodingInfo.mIsPosInSpl = true;
                    break;
                }
                pos++;
            }
            if (decodingInfo.mPosDelSpl < 0) {
                decodingInfo.mPosDelSpl = decodingInfo.mCursorPos - 1;
                decodingInfo.mCursorPos--;
                decodingInfo.mIsPosInSpl = false;
            }
        }
        // Re-decodes after the deletion mark and produces the shortened composing string written
        // below.
        decodingInfo.chooseDecodingCandidate(-1);
        mEditText.setText(new StringBuffer(mEditText.getText().toString())
                .replace(lpos, rpos, decodingInfo.mComposingStr).toString());
        // The shorter composing text stays selected so the next key replaces it.
        setSelectionRange(lpos, lpos + decodingInfo.mComposingStr.length());

        // Reset flyin.
        addFlyin();
        return true;
    }

    /**
     * Rebuilds the candidate strip from the current candidate list; callers run it after every
     * decoding change.
     */
    protected void addFlyin() {
        // Clean out any old candidates
        removeFlyin();

        // Do not add candidates if there are none.
        if (decodingInfo.mCandidatesList.size() == 0) {
            return;
        }

        // Set operating variables.
        int totalFlyinWidth = (int)(0.1 * mRowsRect[0].width() * 7);
        int margin = (int)(mRowsRect[0].width() * 0.04);
        int avgCandidateWidth =  totalFlyinWidth / 7 - margin;
        mShowFlyin = true;

        // Start adding flyin buttons.
        int xpos = expandButton.getPosition().right;
        int i;
        for (i = 0; i < Math.min(7, decodingInfo.mCandidatesList.size()); i++) {
            String candidate = decodingInfo.mCandidatesList.get(i);

            // If the candidates get too big, stop adding them.
            if (candidate.length() * avgCandidateWidth + margin > totalFlyinWidth) {
                break;
            }

            // Subtract width.
            totalFlyinWidth -= candidate.length() * avgCandidateWidth + margin;

            // Add the button.
            mButtonFlyin = new MySpinKeyboardButton(mKeyboardTypeface);
            // Fresh drawables per button so pressed state on one button does not affect the
            // others.
            mButtonFlyin.setBackground(mBtnBackgroundFlyin.getConstantState().newDrawable());
            mButtonFlyin.setBackgroundPressed(mBtnBackgroundFlyinPressed.getConstantState().newDrawable());
            mButtonFlyin.setText(candidate);
            mButtonFlyin.setFlyinButton(true);
            mButtonFlyin.setSpecialKey(true);
            mButtonFlyin.setPosition(xpos, mRowsRect[0].bottom,  mRowsRect[0]
                    .height(), candidate.length() * avgCandidateWidth + margin, true);
            // Only the first flyin starts pressed, matching mBarPos reset to 0.
            mButtonFlyin.setButtonPressed(i==0);
            mButtons.add(mButtonFlyin);

            // Next position.
            xpos = mButtonFlyin.getPosition().right;
        }

        // Set text size.
        setButtonTextSize();

        // Add the expand button if we didn't add every candidate to the flyin.
        if (i < decodingInfo.mTotalChoicesNum) {
            mButtons.add(expandButton);
        }
    }

    @Override
    protected void removeFlyin() {
        super.removeFlyin();

        // Need to reset the comma button text.
        if (this.commaButton == null) {
            return;
        }
        // An apostrophe is offered only while composing with candidates, where it separates pinyin
        // syllables; otherwise the key shows the comma.
        this.commaButton.setText(this.decodingInfo.mCandidatesList.isEmpty() ? "\uff0c"
                : this.decodingInfo.mImeState == DecodingInfo.ImeState.STATE_PREDICT ? "\uff0c" : "'");
    }

    /**
     * Sets the keyboard to the expanded candidate selection view.
     */
    private void setExpanded(boolean expand) {
        // The flyin strip is hidden while the grid is up and shown again when collapsing.
        this.expanded = expand;
        this.mShowFlyin = !this.expanded;
        if (expand) {
            // If we don't yet have pages added we need to it now.
            if (this.pageStarts.size() == 0) {
                // Seeds page 0 the first time, so buildExpandedButtons always has an offset to
                // start from.
                this.pageStarts.add(0);
                this.candidatePage = 0;
            }
            this.buildExpandedButtons();
        } else {
            // Clearing means the next expand starts again at page 0.
            this.pageStarts.clear();
        }
    }

    /**
     * Generates the layout for the expanded candidate list.
     */
    private void buildExpandedButtons() {
        // Grid of five lines, each five key widths wide, starting below the close button's lower
        // edge.
        expandedButtons.clear();
        int xpos = mKeyboardPadding << 1;
        int ypos = mKeyboardPadding * 3 + keyHeight;
        int chunks = 5; // How many chunks per line? 5 lines * 5 chunks per line = 25 options.
        int lines = 5; // How many lines?
        int line;

        // Fetch one page of candidates.
        int candidateOffset = this.pageStarts.get(this.candidatePage);
        for (line = 0; line < lines && candidateOffset < this.decodingInfo.mCandidatesList.size(); ++line) {
            // Calculating how N chars fit on one line
            int[] linesArr = new int[]{1, 1, 1, 1, 1};
            int acc = 0;
            int i = 0;

            // Fill lines in a smart way.
            for(; i < chunks && (candidateOffset + i) != this.decodingInfo.mCandidatesList.size(); i++) {
                // Width in key units: lengths 1 to 2 take 1, 3 to 5 take 2, 6 or more take 3.
                linesArr[i] = Math.min(3, this.decodingInfo.mCandidatesList.get(candidateOffset + i).length() / 3 + 1);
                acc += linesArr[i];
                if (acc >= chunks){
                    break;
                }
            }
            // Trims the last candidate so the line sums to exactly five; example: lengths 2, 7 and
            // 4 give 1, 3 and 2, sum 6, trimmed to 1, 3 and 1.
            while (acc > chunks) {
                acc--;
                linesArr[i]--;
            }

            // Loop through the candidates on the line.
            for (int pos = 0, column = 0; pos < chunks && candidateOffset < this.decodingInfo.mCandidatesList.size(); ++candidateOffset,
            pos += linesArr[column++]) {
                String candidate = this.decodingInfo.mCandidatesList.get(candidateOffset);

                // If we want to create another result page.
                if (line == chunks - 1 && column == 0 && this.pageStarts.size() == this.candidatePage + 1) {
                    this.pageStarts.add(candidateOffset);
                }

                // Generate button.
                MySpinKeyboardButton button = new MySpinKeyboardButton(mKeyboardTypeface);
                button.setBackground(getResources().getColor(R.color.myspin_chinese_prediction_color));
                button.setText(candidate);
                button.setFlyinButton(true);
                button.setSpecialKey(true);
                button.setTextSize(mTextSize);
                button.setRightPadding(this.mButtonPadding);
                // Each button spans its unit count in key widths; the 2 pixels left off width and
                // height leave a gap between buttons.
                button.setPosition(pos * keyWidth + xpos, line * keyHeight + ypos,  keyHeight - 2, (linesArr[column] * keyWidth) - 2,  true);
                this.expandedButtons.add(button);
            }
        }

        // Add the arrow buttons.
        int inactiveBackground = R.drawable.myspin_chinese_button_up_inactive;
        // Up is active past the first page; down is active only when a later page start has been
        // recorded.
        int resId = this.candidatePage > 0 ? R.drawable.myspin_chinese_button_up : inactiveBackground;
        upButton.setIcon(BitmapFactory.decodeResource(getResources(), resId));
        inactiveBackground = R.drawable.myspin_chinese_button_down_inactive;
        resId = this.pageStarts.size() > this.candidatePage + 1 ? R.drawable.myspin_chinese_button_down : inactiveBackground;
        downButton.setIcon(BitmapFactory.decodeResource(getResources(), resId));

        // Added last, after the candidates, so they stay part of every grid page.
        expandedButtons.add(closeButton);
        expandedButtons.add(upButton);
        expandedButtons.add(downButton);
    }

    protected String getImeText(int id) {
        // Every id gets the same confirm label, which checkForSpecialFunction handles.
        return "\u786e\u8ba4"; // Confirm
    }

    protected int getResourceId(String label) {
        if (label.equals("*flyinpushed")) {
        }
        // Returns 0 for every label, including the one tested above.
        return 0;
    }

    protected String[] getLayout(int type) {
        String[] layout;
        switch (type) {
            case 1002:
            case 1003: {
                 // Outside Chinese mode these types use the shift layout, not the English one.
                 layout = this.chineseMode ? this.chineseLayout : this.shiftLayout;
                break;
            }
            case 1004: {
                // First numbers layer
                 layout = this.chineseMode ? this.digitsLayout : this.digitsEnLayout;
                 break;
             }
            case 1005: {
                // Second numbers layer
                 layout = this.chineseMode ? this.altDigitsLayout : this.altDigitsEnLayout;
                 break;
            }
            default: {
                 // Types other than 1002 to 1005, including 1001, fall back to the Chinese or
                 // English base layout.
                 layout = this.chineseMode ? this.chineseLayout : this.englishLayout;
            }
        }

        return layout;
    }

    @Override
    public void setType(int type) {
        // Skips the reset when called before the constructor has created decodingInfo.
        if (decodingInfo != null) {
            resetInput();
        }
        super.setType(type);
    }

    @Override
    protected void languageButtonPressed() {
        // The language key is handled by the KeyboardRegister singleton, not by this view.
        KeyboardRegister.getInstance().onLanguageButtonClick();
    }

    protected void setButtonIcon(MySpinKeyboardButton button, int eventState) {
        super.setButtonIcon(button, eventState);

        String buttonLabel = button.getText();
        int resId = 0;

        if (buttonLabel.equals("*up")) {
            // An eventState of 1 picks the active arrow icon, any other value the inactive one.
            resId = eventState == 1
                    ? R.drawable.myspin_chinese_button_up
                    : R.drawable.myspin_chinese_button_up_inactive;
        } else if (buttonLabel.equals("*down")) {
            resId = eventState == 1
                    ? R.drawable.myspin_chinese_button_down
                    : R.drawable.myspin_chinese_button_down_inactive;
        } else if (buttonLabel.equals("*expand")) {
            resId = R.drawable.myspin_chinese_icon_button_expand;
        } else if (buttonLabel.equals("*close")) {
            resId = R.drawable.myspin_chinese_icon_button_close;
        }

        // Labels that are none of these four keep whatever icon the base call set.
        if (resId != 0) {
            button.setIcon(BitmapFactory.decodeResource(getResources(), resId));
        }
    }

    /**
     * Converts special labels into text.
     * @param label a label of special key
     * @return text
     */
    protected String getLabel(String label) {
        // Maps the enter key to the confirm label and space to the label that commits the
        // highlighted candidate; any other label becomes an empty string.
        if (label.equals("*enter")) {
            return "\u786e\u8ba4";
        }
        if (label.equals("*space")) {
            return "\u9009\u5b9a";
        }
        return "";
    }
}
