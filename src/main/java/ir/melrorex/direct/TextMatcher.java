/*
 * Scores a recognized phrase against expected text, word by word. Both strings are tokenized the
 * same way: lowercased, accents stripped, contractions expanded, and number words and a few
 * synonyms made canonical. Filler words are dropped only on the recognized side. compare mixes
 * word-level edit distance with longest-common-subsequence coverage, can blend in recognizer
 * confidence, and finds missing and extra words by walking back through an LCS table. bestMatch
 * runs compare over several recognizer candidates and keeps the best; the lookup maps are filled
 * once in the static block and only read afterwards.
 */
package ir.melrorex.direct;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Scores recognized speech (the target phrases) against the expected text word by word. The result
 * is a 0–100 score plus the expected words that were not said and the said words that were not
 * expected.
 */
public abstract class TextMatcher {
    /**
     * Immutable result; score is a rounded 0–100 percent and confidence is whatever value the
     * caller passed, including -1 when none was available.
     */
    public static final class ScoreResult {
        public final int score;
        /**
         * Holds the recognized phrase trimmed but otherwise as given, not its token form.
         */
        public final String normalizedTarget;
        public final float confidence;
        /**
         * Number of words in the longest common subsequence of the expected and recognized token
         * lists.
         */
        public final int commonCount;
        public final int sourceTokenCount;
        public final int targetTokenCount;
        /**
         * Both lists keep the original token order and may contain repeated words.
         */
        public final List<String> missingTokens;
        public final List<String> extraTokens;
        public final String feedback;

        ScoreResult(int score, String normalizedTarget, float confidence, int commonCount,
                    int sourceTokenCount, int targetTokenCount, List<String> missingTokens,
                    List<String> extraTokens, String feedback) {
            this.score = score;
            this.normalizedTarget = normalizedTarget;
            this.confidence = confidence;
            this.commonCount = commonCount;
            this.sourceTokenCount = sourceTokenCount;
            this.targetTokenCount = targetTokenCount;
            this.missingTokens = missingTokens;
            this.extraTokens = extraTokens;
            this.feedback = feedback;
        }
    }

    /**
     * Pairs the tokens found only in the left (expected) list with those found only in the right
     * (recognized) list.
     */
    private static final class DiffParts {
        final List<String> leftOnly;
        final List<String> rightOnly;

        DiffParts(List<String> leftOnly, List<String> rightOnly) {
            this.leftOnly = leftOnly;
            this.rightOnly = rightOnly;
        }
    }

    /**
     * Keys are matched as whole words after apostrophe variants are unified; the values contain no
     * apostrophes, so an expanded form is never expanded again.
     */
    private static final Map<String, String> contractions = new HashMap<>();
    /**
     * Applied to single tokens on both sides, so "ten" and "10" compare equal; a multi-word value
     * such as "all right" becomes several tokens.
     */
    private static final Map<String, String> synonyms = new HashMap<>();
    /**
     * Filler words are dropped only from the recognized target tokens (see tokenize).
     */
    private static final Set<String> fillerWords = new HashSet<>(Arrays.asList(
        "um", "uh", "erm", "hmm", "ah"));

    static {
        contractions.put("i'm", "i am");
        contractions.put("you're", "you are");
        contractions.put("we're", "we are");
        contractions.put("they're", "they are");
        contractions.put("he's", "he is");
        contractions.put("she's", "she is");
        contractions.put("it's", "it is");
        contractions.put("that's", "that is");
        contractions.put("there's", "there is");
        contractions.put("what's", "what is");
        contractions.put("who's", "who is");
        contractions.put("where's", "where is");
        contractions.put("when's", "when is");
        contractions.put("why's", "why is");
        contractions.put("how's", "how is");
        contractions.put("i've", "i have");
        contractions.put("you've", "you have");
        contractions.put("we've", "we have");
        contractions.put("they've", "they have");
        contractions.put("i'll", "i will");
        contractions.put("you'll", "you will");
        contractions.put("he'll", "he will");
        contractions.put("she'll", "she will");
        contractions.put("we'll", "we will");
        contractions.put("they'll", "they will");
        contractions.put("i'd", "i would");
        contractions.put("you'd", "you would");
        contractions.put("he'd", "he would");
        contractions.put("she'd", "she would");
        contractions.put("we'd", "we would");
        contractions.put("they'd", "they would");
        contractions.put("can't", "can not");
        contractions.put("cannot", "can not");
        contractions.put("won't", "will not");
        contractions.put("don't", "do not");
        contractions.put("doesn't", "does not");
        contractions.put("didn't", "did not");
        contractions.put("isn't", "is not");
        contractions.put("aren't", "are not");
        contractions.put("wasn't", "was not");
        contractions.put("weren't", "were not");
        contractions.put("haven't", "have not");
        contractions.put("hasn't", "has not");
        contractions.put("hadn't", "had not");
        contractions.put("wouldn't", "would not");
        contractions.put("couldn't", "could not");
        contractions.put("shouldn't", "should not");
        contractions.put("mustn't", "must not");
        contractions.put("let's", "let us");
        synonyms.put("ok", "okay");
        synonyms.put("alright", "all right");
        synonyms.put("zero", "0");
        synonyms.put("one", "1");
        synonyms.put("two", "2");
        synonyms.put("three", "3");
        synonyms.put("four", "4");
        synonyms.put("five", "5");
        synonyms.put("six", "6");
        synonyms.put("seven", "7");
        synonyms.put("eight", "8");
        synonyms.put("nine", "9");
        synonyms.put("ten", "10");
    }

    /**
     * Confidence values are matched to candidates by index; a null array, or one shorter than the
     * list, gives -1, which disables blending. A higher score wins, equal scores go to the higher
     * confidence, and a full tie keeps the earlier candidate. With no candidates, the result is
     * the comparison against an empty phrase.
     */
    public static ScoreResult bestMatch(String expectedText, List<String> candidates, float[] candidateScores) {
        if (candidates == null) {
            candidates = new ArrayList<>();
        }
        ScoreResult result = null;
        for (int i = 0; i < candidates.size(); i++) {
            float previous = candidateScores == null || i >= candidateScores.length ? -1.0f : candidateScores[i];
            ScoreResult next = compare(expectedText, candidates.get(i), previous);
            if (result == null || next.score > result.score
                || next.score == result.score && next.confidence > result.confidence) {
                result = next;
            }
        }
        return result == null ? compare(expectedText, "", -1.0f) : result;
    }

    private static double clamp(double value, double low, double high) {
        return Math.max(low, Math.min(high, value));
    }

    public static ScoreResult compare(String expectedText, String targetPhrase,
                                      float averageConfidence) {
        List<String> sourceTokens = tokenize(expectedText, false);
        List<String> targetTokens = tokenize(targetPhrase, true);
        int sourceWordCount = sourceTokens.size();
        int targetWordCount = targetTokens.size();
        int distance = editDistance(sourceTokens, targetTokens);
        // The floor of 1 avoids dividing by zero when both sides are empty; then the distance is 0
        // and the raw score is 0.60, giving 60.
        int maxTokenCount = Math.max(1, Math.max(sourceWordCount, targetWordCount));
        int commonCount = lcsLength(sourceTokens, targetTokens);
        // Weighted mix of edit similarity and LCS coverage of both sides.
        double rawScore = (1.0 - (double) distance / maxTokenCount) * 0.60
            + (sourceWordCount == 0 ? 0.0 : (double) commonCount / sourceWordCount) * 0.25
            + (targetWordCount == 0 ? 0.0 : (double) commonCount / targetWordCount) * 0.15;
        rawScore = clamp(rawScore, 0.0, 1.0);
        // Confidence adds at most 8 points, and only when it lies in [0,1]. With 0.9 a raw score of
        // 0.667 becomes 0.667·0.92 + 0.9·0.08 ≈ 0.685, giving 69.
        double score = averageConfidence >= 0.0f && averageConfidence <= 1.0f
            ? rawScore * 0.92 + averageConfidence * 0.08 : rawScore;
        DiffParts missingAndExtra = diffTokens(sourceTokens, targetTokens);
        int scorePercent = (int) Math.round(score * 100.0);
        return new ScoreResult(scorePercent, trimToEmpty(targetPhrase), averageConfidence,
            commonCount, sourceWordCount, targetWordCount,
            missingAndExtra.leftOnly, missingAndExtra.rightOnly, feedbackFor(scorePercent));
    }

    /**
     * Four bands on the rounded percent: 90 and up, 75–89, 55–74, and below 55; a score of 81
     * lands in the second band.
     */
    private static String feedbackFor(int scorePercent) {
        if (scorePercent >= 90) {
            return "عالی و واضح";
        }
        if (scorePercent >= 75) {
            return "خوب و قابل‌فهم";
        }
        if (scorePercent >= 55) {
            return "قابل‌فهم، با چند مورد قابل بهبود";
        }
        return "بهتر است دوباره تلاش کنی";
    }

    /**
     * table[i][j] holds the LCS length of the first i tokens of a and the first j tokens of b; row
     * and column 0 stay zero, so an empty list gives 0.
     */
    private static int lcsLength(List<String> a, List<String> b) {
        int[][] table = new int[a.size() + 1][b.size() + 1];
        for (int i = 1; i <= a.size(); i++) {
            for (int j = 1; j <= b.size(); j++) {
                if (a.get(i - 1).equals(b.get(j - 1))) {
                    table[i][j] = table[i - 1][j - 1] + 1;
                } else {
                    table[i][j] = Math.max(table[i - 1][j], table[i][j - 1]);
                }
            }
        }
        return table[a.size()][b.size()];
    }

    /**
     * Rebuilds the same table as lcsLength so it can walk back from the bottom-right corner and
     * mark which positions on each side were matched.
     */
    private static DiffParts diffTokens(List<String> sourceTokens, List<String> targetTokens) {
        int[][] table = new int[sourceTokens.size() + 1][targetTokens.size() + 1];
        for (int i = 1; i <= sourceTokens.size(); i++) {
            for (int j = 1; j <= targetTokens.size(); j++) {
                if (sourceTokens.get(i - 1).equals(targetTokens.get(j - 1))) {
                    table[i][j] = table[i - 1][j - 1] + 1;
                } else {
                    table[i][j] = Math.max(table[i - 1][j], table[i][j - 1]);
                }
            }
        }
        boolean[] matchedSource = new boolean[sourceTokens.size()];
        boolean[] matchedTarget = new boolean[targetTokens.size()];
        int i = sourceTokens.size();
        int j = targetTokens.size();
        // Equal tokens are matched from the end backwards. Otherwise the walk moves toward the
        // larger neighbour and drops a source token on ties. With expected [a, a] and recognized
        // [a], the last expected a is matched, so missing is [a].
        while (i > 0 && j > 0) {
            if (sourceTokens.get(i - 1).equals(targetTokens.get(j - 1))) {
                matchedSource[i - 1] = true;
                matchedTarget[j - 1] = true;
                i--;
                j--;
            } else if (table[i - 1][j] >= table[i][j - 1]) {
                i--;
            } else {
                j--;
            }
        }
        List<String> missing = new ArrayList<>();
        List<String> extra = new ArrayList<>();
        // Unmatched positions are collected in order, so a word said twice but expected once
        // appears once in extra.
        for (int index = 0; index < sourceTokens.size(); index++) {
            if (!matchedSource[index]) {
                missing.add(sourceTokens.get(index));
            }
        }
        for (int index = 0; index < targetTokens.size(); index++) {
            if (!matchedTarget[index]) {
                extra.add(targetTokens.get(index));
            }
        }
        return new DiffParts(missing, extra);
    }

    /**
     * Word-level Levenshtein distance kept in two rolling rows instead of a full table; each cell
     * takes the cheapest of deleting, inserting or substituting one token.
     */
    private static int editDistance(List<String> a, List<String> b) {
        int[] previous = new int[b.size() + 1];
        int[] current = new int[b.size() + 1];
        int i;
        for (i = 0; i <= b.size(); i++) {
            previous[i] = i;
        }
        for (i = 1; i <= a.size(); i++) {
            current[0] = i;
            for (int j = 1; j <= b.size(); j++) {
                int cost = a.get(i - 1).equals(b.get(j - 1)) ? 0 : 1;
                int deletion = previous[j] + 1;
                int insertion = current[j - 1] + 1;
                int substitution = previous[j - 1] + cost;
                current[j] = Math.min(Math.min(deletion, insertion), substitution);
            }
            // Swapping makes previous hold the row just finished; the old row is reused as scratch
            // without clearing, because every cell of it is rewritten in the next pass.
            int[] temporary = previous;
            previous = current;
            current = temporary;
        }
        // If a is empty the loop never runs, and this is the last entry of the initial row,
        // b.size().
        return previous[b.size()];
    }

    private static String trimToEmpty(String text) {
        return text == null ? "" : text.trim();
    }

    /**
     * Example: "It’s a café!" becomes "it's a café!", then "it's a cafe!", then "it is a cafe!",
     * and finally [it, is, a, cafe].
     */
    private static List<String> tokenize(String text, boolean isTarget) {
        String normalized = trimToEmpty(text).toLowerCase(Locale.US)
            .replace('’', '\'')
            .replace('‘', '\'')
            .replace('`', '\'');
        // NFKD splits accented letters into a base letter plus combining marks, which the regex
        // then removes; compatibility forms such as full-width digits also fold to ASCII.
        normalized = Normalizer.normalize(normalized, Normalizer.Form.NFKD)
            .replaceAll("\\p{M}+", "");
        Iterator<Map.Entry<String, String>> contractionIterator = contractions.entrySet().iterator();
        while (contractionIterator.hasNext()) {
            Map.Entry<String, String> entry = contractionIterator.next();
            String pattern = entry.getKey();
            String replacement = entry.getValue();
            // The lookarounds require a non-alphanumeric neighbour on each side, so "bit's" is
            // left alone while a standalone "it's" expands.
            normalized = normalized.replaceAll("(?<![a-z0-9])" + Pattern.quote(pattern)
                + "(?![a-z0-9])", replacement);
        }
        // Apostrophes survive, so a possessive like "teacher's" stays one token; letters outside
        // a–z, including non-Latin scripts, become spaces and vanish.
        normalized = normalized.replaceAll("[^a-z0-9']+", " ");
        normalized = normalized.replaceAll("\\s+", " ").trim();
        List<String> tokens = new ArrayList<>();
        if (!normalized.isEmpty()) {
            String[] rawTokens = normalized.split(" ");
            for (int index = 0; index < rawTokens.length; index++) {
                String token = rawTokens[index];
                if (token.isEmpty() || isTarget && fillerWords.contains(token)) {
                    continue;
                }
                String canonical = synonyms.get(token);
                if (canonical == null) {
                    tokens.add(token);
                } else {
                    tokens.addAll(Arrays.asList(canonical.split(" ")));
                }
            }
        }
        return tokens;
    }
}
