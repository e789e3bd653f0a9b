// Stand-in for the AOSP Pinyin IME's com.android.inputmethod.pinyin.DecodingInfo: the state of one pinyin input (typed letters,
// syllables, chosen candidates, composing text, candidate pages), decoded by the small PinyinDecoderService.
package com.android.inputmethod.pinyin;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class DecodingInfo {

    public static final String TAG = "DecodingInfo";

    private static final int PAGE_SIZE = 25;

    public enum ImeState {
        STATE_IDLE, STATE_INPUT, STATE_PREDICT
    }

    /** The typed letters (and apostrophes). */
    public StringBuffer mSurface = new StringBuffer();
    /** Where the next letter goes in mSurface. */
    public int mCursorPos;
    /** How many letters of mSurface the last decoding covered; 0 starts a new input. */
    public int mSurfaceDecodedLen;
    /** [0] the number of syllables, [i + 1] where syllable i starts in mSurface, [count + 1] its end. */
    public int[] mSplStart = {0, 0};
    /** How many syllables chosen candidates have fixed. */
    public int mFixedLen;
    /** The whole input as text: the fixed part and the likeliest text for the rest. */
    public String mFullSent = "";
    /** The fixed text followed by the letters not fixed yet. */
    public String mComposingStr = "";
    public String mComposingStrDisplay = "";
    public int mActiveCmpsLen;
    public int mActiveCmpsDisplayLen;
    /** True once every syllable is fixed. */
    public boolean mFinishSelection;
    /** Set before chooseDecodingCandidate(-1) to delete: a syllable (mIsPosInSpl) or a letter. */
    public int mPosDelSpl = -1;
    public boolean mIsPosInSpl;
    public int mTotalChoicesNum;
    public List<String> mCandidatesList = new ArrayList<>();
    public List<Integer> mPageStart = new ArrayList<>();
    public ImeState mImeState = ImeState.STATE_IDLE;
    public PinyinDecoderService mIPinyinDecoderService;

    private final List<String> mChoices = new ArrayList<>();
    private final List<Integer> mChoiceSpans = new ArrayList<>();
    private String mFixedText = "";
    private String mFixedLetters = "";

    public DecodingInfo(Context context) {
        mIPinyinDecoderService = new PinyinDecoderService();
        resetCandidates();
    }

    public void resetCandidates() {
        mCandidatesList.clear();
        mPageStart.clear();
        mPageStart.add(0);
        mTotalChoicesNum = 0;
    }

    /**
     * Loads the candidates (or predictions) of a page, from its start in mPageStart, into
     * mCandidatesList.
     */
    public void preparePage(int pageNo) {
        int end = Math.min(mPageStart.get(pageNo) + PAGE_SIZE, mTotalChoicesNum);
        for (int i = Math.max(mPageStart.get(pageNo), mCandidatesList.size()); i < end; i++) {
            mCandidatesList.add(mImeState == ImeState.STATE_PREDICT ? mIPinyinDecoderService.getPredictItem(i) : mChoices.get(i));
        }
    }

    public String getCandidate(int candId) {
        return candId >= 0 && candId < mCandidatesList.size() ? mCandidatesList.get(candId) : null;
    }

    /**
     * -1 decodes mSurface again (after a letter was added, or deleted through mPosDelSpl);
     * otherwise the candidate fixes the syllables it covers. A prediction is taken whole.
     */
    public void chooseDecodingCandidate(int candId) {
        if (mImeState == ImeState.STATE_PREDICT) {
            if (getCandidate(candId) != null) {
                mFullSent = getCandidate(candId);
            }
            resetCandidates();
            return;
        }
        if (candId < 0) {
            if (mPosDelSpl >= 0) {
                int from = mIsPosInSpl ? mSplStart[mPosDelSpl + 1] : mPosDelSpl;
                int to = mIsPosInSpl ? mSplStart[mPosDelSpl + 2] : mPosDelSpl + 1;
                mSurface.delete(from, Math.min(to, mSurface.length()));
                mCursorPos = from;
            }
            mPosDelSpl = -1;
            mIsPosInSpl = false;
        } else if (candId < mChoices.size()) {
            mFixedText += mChoices.get(candId);
            mFixedLen += mChoiceSpans.get(candId);
            mFixedLetters = mSurface.substring(0, mSplStart[mFixedLen + 1]);
        }
        decode();
    }

    private void decode() {
        String letters = mSurface.toString();
        mSplStart = mIPinyinDecoderService.splitSyllables(letters);
        // Fixed choices hold only while their letters are still there, unchanged.
        if (mFixedLen == 0 || mSurfaceDecodedLen == 0 || mFixedLen > mSplStart[0] || !letters.startsWith(mFixedLetters)) {
            mFixedLen = 0;
            mFixedText = "";
            mFixedLetters = "";
        }
        List<String> rest = new ArrayList<>();
        for (int i = mFixedLen; i < mSplStart[0]; i++) {
            rest.add(letters.substring(mSplStart[i + 1], mSplStart[i + 2]).replace("'", ""));
        }
        mChoices.clear();
        mChoiceSpans.clear();
        if (!rest.isEmpty()) {
            mIPinyinDecoderService.search(rest, mChoices, mChoiceSpans);
        }
        mFullSent = mFixedText + (rest.isEmpty() ? "" : mIPinyinDecoderService.sentence(rest));
        mComposingStr = mFixedText + letters.substring(mSplStart[mFixedLen + 1]);
        mComposingStrDisplay = mComposingStr;
        mActiveCmpsLen = mComposingStr.length();
        mActiveCmpsDisplayLen = mComposingStrDisplay.length();
        mFinishSelection = rest.isEmpty() && mFixedLen > 0;
        mSurfaceDecodedLen = letters.length();
        resetCandidates();
        mTotalChoicesNum = mChoices.size();
        preparePage(0);
    }
}
