// Stand-in for the AOSP Pinyin IME's decoder service (PinyinDecoderService with its native dictionary): a tiny table of pinyin
// syllables, characters and words. It splits typed letters into syllables, offers candidates and predicts what may follow.
package com.android.inputmethod.pinyin;

import android.os.RemoteException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PinyinDecoderService {

    /** syllable=characters, most common first. */
    private static final String[] CHARACTERS = {
            "a=\u554a\u963f", "ai=\u7231\u54c0", "ba=\u628a\u516b\u5427", "bei=\u5317\u88ab\u676f", "bo=\u64ad\u535a\u6ce2",
            "chang=\u957f\u5531\u5e38", "da=\u5927\u6253", "de=\u7684\u5f97\u5fb7", "dian=\u7535\u70b9\u5e97",
            "dong=\u4e1c\u52a8\u51ac", "fang=\u65b9\u653e\u623f", "ge=\u6b4c\u4e2a\u54e5", "guang=\u5e7f\u5149",
            "guo=\u56fd\u8fc7\u679c", "hai=\u6d77\u8fd8\u5b69", "hao=\u597d\u53f7", "jiao=\u4ea4\u53eb\u6559",
            "jie=\u754c\u8282\u8857", "jing=\u4eac\u7ecf\u7cbe", "lai=\u6765\u83b1", "le=\u4e86\u4e50",
            "liu=\u6d41\u516d\u7559", "ma=\u5417\u5988\u9a6c", "men=\u4eec\u95e8", "min=\u6c11\u654f",
            "ni=\u4f60\u5c3c\u6ce5", "qi=\u6c14\u8d77\u671f", "qu=\u66f2\u53bb\u533a", "ren=\u4eba\u4efb\u8ba4",
            "shang=\u4e0a\u5546", "shi=\u662f\u65f6\u5e02\u5341\u4e16", "shou=\u6536\u624b\u9996", "tai=\u53f0\u592a",
            "tian=\u5929\u7530", "ting=\u542c\u505c", "tong=\u901a\u540c", "wen=\u95fb\u6587\u95ee", "wo=\u6211\u63e1",
            "xin=\u65b0\u5fc3\u4fe1", "xing=\u884c\u661f\u6027", "yi=\u4e00\u4ee5\u610f", "yin=\u97f3\u56e0\u94f6",
            "yue=\u4e50\u6708\u8d8a", "zai=\u5728\u518d", "zhong=\u4e2d\u79cd\u91cd",
    };

    /** Syllables of a word=the word. */
    private static final String[] WORDS = {
            "zhong guo=\u4e2d\u56fd", "bei jing=\u5317\u4eac", "shang hai=\u4e0a\u6d77", "ni hao=\u4f60\u597d",
            "yin yue=\u97f3\u4e50", "dian tai=\u7535\u53f0", "xin wen=\u65b0\u95fb", "guang bo=\u5e7f\u64ad",
            "shou ting=\u6536\u542c", "liu xing=\u6d41\u884c", "ge qu=\u6b4c\u66f2", "ren min=\u4eba\u6c11",
            "jiao tong=\u4ea4\u901a", "guang dong=\u5e7f\u4e1c", "dong fang=\u4e1c\u65b9", "shi jie=\u4e16\u754c",
            "wo men=\u6211\u4eec", "tian qi=\u5929\u6c14", "liu xing ge qu=\u6d41\u884c\u6b4c\u66f2",
    };

    private final Map<String, String> mCharacters = new LinkedHashMap<>();
    private final Map<String, String> mWords = new LinkedHashMap<>();
    private final List<String> mPredicts = new ArrayList<>();

    public PinyinDecoderService() {
        for (String entry : CHARACTERS) {
            mCharacters.put(entry.substring(0, entry.indexOf('=')), entry.substring(entry.indexOf('=') + 1));
        }
        for (String entry : WORDS) {
            mWords.put(entry.substring(0, entry.indexOf('=')), entry.substring(entry.indexOf('=') + 1));
        }
    }

    public void imResetSearch() throws RemoteException {
        mPredicts.clear();
    }

    /**
     * Looks for words that start with the end of the history and keeps what would follow.
     */
    public int imGetPredictsNum(String history) throws RemoteException {
        mPredicts.clear();
        for (String word : mWords.values()) {
            for (int k = word.length() - 1; k >= 1; k--) {
                if (history.endsWith(word.substring(0, k)) && !mPredicts.contains(word.substring(k))) {
                    mPredicts.add(word.substring(k));
                }
            }
        }
        return mPredicts.size();
    }

    String getPredictItem(int index) {
        return mPredicts.get(index);
    }

    /**
     * Splits typed letters into syllables, taking the longest known syllable each time; an
     * apostrophe ends a syllable, and the last one may be unfinished. Returns the count, then
     * where each syllable starts, then the end of the letters.
     */
    int[] splitSyllables(String letters) {
        List<Integer> starts = new ArrayList<>();
        int pos = 0;
        while (pos < letters.length()) {
            if (letters.charAt(pos) == '\'') {
                pos++;
                continue;
            }
            starts.add(pos);
            int end = pos + 1;
            for (int to = letters.length(); to > pos + 1; to--) {
                String part = letters.substring(pos, to);
                if (part.indexOf('\'') < 0 && (mCharacters.containsKey(part) || (to == letters.length() && !charactersOf(part).isEmpty()))) {
                    end = to;
                    break;
                }
            }
            pos = end;
        }
        int[] bounds = new int[starts.size() + 2];
        bounds[0] = starts.size();
        for (int i = 0; i < starts.size(); i++) {
            bounds[i + 1] = starts.get(i);
        }
        bounds[starts.size() + 1] = letters.length();
        return bounds;
    }

    /**
     * Candidates for the syllables, each with the number of syllables it covers: the whole
     * sentence, then the words at the start, longest first, then the characters of the first
     * syllable.
     */
    void search(List<String> syllables, List<String> candidates, List<Integer> spans) {
        if (syllables.size() > 1) {
            add(sentence(syllables), syllables.size(), candidates, spans);
        }
        for (int k = syllables.size(); k >= 2; k--) {
            String word = mWords.get(String.join(" ", syllables.subList(0, k)));
            if (word != null) {
                add(word, k, candidates, spans);
            }
        }
        String characters = charactersOf(syllables.get(0));
        for (int i = 0; i < characters.length(); i++) {
            add(characters.substring(i, i + 1), 1, candidates, spans);
        }
    }

    /**
     * The likeliest text for the syllables: the longest word at each point, else the syllable's
     * first character, else the letters themselves.
     */
    String sentence(List<String> syllables) {
        StringBuilder sentence = new StringBuilder();
        int i = 0;
        while (i < syllables.size()) {
            int k = syllables.size() - i;
            while (k >= 2 && !mWords.containsKey(String.join(" ", syllables.subList(i, i + k)))) {
                k--;
            }
            if (k >= 2) {
                sentence.append(mWords.get(String.join(" ", syllables.subList(i, i + k))));
                i += k;
            } else {
                String characters = charactersOf(syllables.get(i));
                sentence.append(characters.isEmpty() ? syllables.get(i) : characters.substring(0, 1));
                i++;
            }
        }
        return sentence.toString();
    }

    /**
     * The characters of a syllable, or of every syllable an unfinished one may become.
     */
    private String charactersOf(String syllable) {
        if (mCharacters.containsKey(syllable)) {
            return mCharacters.get(syllable);
        }
        StringBuilder characters = new StringBuilder();
        for (Map.Entry<String, String> entry : mCharacters.entrySet()) {
            if (entry.getKey().startsWith(syllable)) {
                characters.append(entry.getValue());
            }
        }
        return characters.toString();
    }

    private static void add(String candidate, int span, List<String> candidates, List<Integer> spans) {
        if (!candidates.contains(candidate)) {
            candidates.add(candidate);
            spans.add(span);
        }
    }
}
