/*
 * Pins down TextMatcher with fixed inputs and the exact numbers they must give: compare returns a
 * ScoreResult with score, counts, token lists and feedback, and bestMatch picks one candidate
 * phrase. The helpers pass -1f as confidence; the cases with 0.9f and 1.5f show that 0.9 moves a
 * score (67 becomes 69) while 1.5 leaves it as -1 does.
 */
package ir.melrorex.direct;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** Scoring recognized speech against a phrase. */
public class TextMatcherTest {

    private static int score(String source, String target, float confidence) {
        return TextMatcher.compare(source, target, confidence).score;
    }

    private static String feedback(String source, String target) {
        return TextMatcher.compare(source, target, -1f).feedback;
    }

    @Test
    public void equalSpeechFormsScoreFull() {
        assertEquals(100, score("We can't go, it's two o'clock, alright?", "we can not go it is 2 o'clock all right", -1f));
        assertEquals(100, score("Café déjà vu", "cafe deja vu", -1f));
        assertEquals(100, score("I’m here", "i am here", -1f));
        assertEquals(100, score("hello there", "um hello uh there", -1f));
        // Fillers count when they are in the source: "um hello" against "hello" scores 57, the
        // same as "a b c d" against "a b", while fillers in the target above still give 100.
        assertEquals(57, score("um hello", "hello", -1f));
    }

    @Test
    public void scoreWeighsEditsCoverageAndConfidence() {
        TextMatcher.ScoreResult result = TextMatcher.compare("a b c d", "a b", -1f);
        assertEquals(57, result.score);
        assertEquals(2, result.commonCount);
        assertEquals(Arrays.asList("c", "d"), result.missingTokens);
        assertEquals(Arrays.asList(), result.extraTokens);
        // The two sides are weighed differently: two of four target words present gives 63,
        // against 57 when the surplus is in the source.
        assertEquals(63, score("a b", "a b c d", -1f));
        assertEquals(67, score("a b c", "a b d", -1f));
        assertEquals(69, score("a b c", "a b d", 0.9f));
        assertEquals(67, score("a b c", "a b d", 1.5f));
    }

    @Test
    public void bestMatchPrefersScoreThenConfidenceThenOrder() {
        assertEquals("a b c", TextMatcher.bestMatch("a b c", Arrays.asList("x y z", "a b c"), new float[] {1f}).normalizedTarget);
        // With these confidences both candidates score 65, two below the 67 of the same one-word
        // edit with no confidence, so the tie goes to the higher confidence, 0.51.
        TextMatcher.ScoreResult tie = TextMatcher.bestMatch("a b c", Arrays.asList("a b x", "a b y"), new float[] {0.50f, 0.51f});
        assertEquals("a b y", tie.normalizedTarget);
        assertEquals(65, tie.score);
        // With no confidences the tie falls to list order, and the padded first candidate still
        // compares equal because its normalizedTarget has the spaces trimmed.
        assertEquals("a b x", TextMatcher.bestMatch("a b c", Arrays.asList(" a b x ", "a b y"), null).normalizedTarget);
    }

    @Test
    public void nullAndEmptyInput() {
        TextMatcher.ScoreResult none = TextMatcher.bestMatch(null, null, null);
        // With nothing to compare bestMatch still returns a result, with score 60 and an empty
        // target, rather than null.
        assertEquals(60, none.score);
        assertEquals("", none.normalizedTarget);
        assertEquals(0, score("hello", "", -1f));
        assertEquals(0, score("", "hello", -1f));
        // A source sharing no token with the target scores 0, as an empty side does.
        assertEquals(0, score("سلام", "hello", -1f));
    }

    @Test
    public void feedbackThresholds() {
        // One wrong word in ten and one in nine sit on either side of the top threshold; the
        // four-word case at -1 and the five-word case at confidence 0 show that 0 pulls a similar
        // edit down a grade.
        assertEquals("عالی و واضح", feedback("a b c d e f g h i j", "x b c d e f g h i j"));
        assertEquals("خوب و قابل‌فهم", feedback("a b c d e f g h i", "x b c d e f g h i"));
        assertEquals("خوب و قابل‌فهم", feedback("a b c d", "x b c d"));
        assertEquals("قابل‌فهم، با چند مورد قابل بهبود", TextMatcher.compare("a b c d e", "x b c d e", 0f).feedback);
        assertEquals("قابل‌فهم، با چند مورد قابل بهبود", feedback("a b", "a b c d e"));
        assertEquals("بهتر است دوباره تلاش کنی", feedback("a b c", "a b d e"));
    }
}
