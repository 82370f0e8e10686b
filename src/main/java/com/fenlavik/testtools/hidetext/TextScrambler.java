package com.fenlavik.testtools.hidetext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

//======================================================================
//  Scramble text in various ways.  For example, letters could 
//  be replaced with digits.  This routine can do a straight 
//  substitution, or it can use a sampling scheme that is 
//  based on letter frequencies.
//======================================================================
class TextScrambler {

//  Print some debugging information
private static final int DEBUG = 0;

//  Character classes
private static final String SLCCONS = "bcdfghjklmnpqrstvwxyz";
private static final String SUCCONS = "BCDFGHJKLMNPQRSTVWXYZ";
private static final String SLCVOWEL = "aeiou";
private static final String SUCVOWEL = "AEIOU";
private static final String SLC = "abcdefghijklmnopqrstuvwxyz";
private static final String SUC = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

//  Cumulative letter frequency tables
private static final double[] FALL = {0.08167,0.09659,0.12441,0.16694,0.29396,0.31624,0.33639,0.39733,
                                      0.46699,0.46852,0.47624,0.51649,0.54055,0.60804,0.68311,0.7024,
                                      0.70335,0.76322,0.82649,0.91705,0.94463,0.95441,0.97801,0.97951,
                                      0.99925,1.0};
/**
 * The tables are cumulative, each ending at 1.0, and their lengths match the single-case sets:
 * FALL 26, FVOWEL 5, FCONS 21. With FVOWEL, a draw of 0.6 lies between 0.54774 and 0.73058, giving
 * index 2, 'i'.
 */
private static final double[] FVOWEL = {0.21436,0.54774,0.73058,0.92761,1.0};
private static final double[] FCONS = {0.0241,0.06905,0.13776,0.17375,0.2063,0.30475,0.30723,0.3197,0.38472,0.42359,
                                       0.53263,0.56379,0.56532,0.66205,0.76426,0.91056,0.92636,0.96449,0.96691,0.9988,
                                       1.0};

private static final String SCONS = "bcdfghjklmnpqrstvwxyzBCDFGHJKLMNPQRSTVWXYZ";
private static final String SVOWEL = "aeiouAEIOU";
private static final String SLETTER = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
private static final String SLEAD0 = "0";
private static final String SNONLEAD0 = "0123456789";
private static final String SDIGIT = "0123456789";
private static final String SALPHANUM = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

/**
 * Characters in none of the sets, such as '#', '~', quotes or any non-ASCII character, classify as
 * -1. They are copied unchanged and end a run.
 */
private static final String STPUNC = ".?!";
private static final String SNTPUNC = ",:;";
private static final String SOPUNC = "@$%^&*()-_=+[]{}<>/";
private static final String SPUNC = ".?!,:;@$%^&*()-_=+[]{}<>/";

//  Need a way to associate the classes constants in
//  IHideText with the strings above
private static final String[] STRINGS =
    {
        SLCCONS,
        SLCVOWEL,
        SUCCONS,
        SUCVOWEL,
        SUC,
        SLC,
        SCONS,
        SVOWEL,
        SLETTER,
        SLEAD0,
        SNONLEAD0,
        SDIGIT,
        SALPHANUM,
        STPUNC,
        SNTPUNC,
        SOPUNC,
        SPUNC,
    };

    //  Randomization
    private final Random random = new Random();
    private final boolean mappings;
    /**
     * strmap exists only when mappings is true, and every use tests mappings first.
     */
    private final HashMap<String,String> strmap;

    //  Keep track of the few interesting mappings
    private final Logger logger = new Logger();

    //  Fixed text replacement
    private int textindex = 0;

    //========================================================
    //  Constructor
    //========================================================
    TextScrambler (boolean mappings) {
        this.mappings = mappings;
        if (mappings)
            strmap = new HashMap<String,String> ();
        else
            strmap = null;
    }

    //========================================================
    //  Set the random number seed
    //========================================================
    void setSeed (long seed) {
        random.setSeed(seed);
        // Each seed's output depends on this single discarded draw, so removing it changes every
        // result for that seed.
        random.nextInt();    //  Discard the first value
    }

    //========================================================
    //  Scramble the text according to the rules
    //========================================================
    String scramble (String text, ArrayList<Rule> rules) {
        StringBuffer buf = new StringBuffer(text.length());
        int index = 0;

        while (index < text.length()) {
            // Whitespace classifies as -1, so it is copied as-is and always splits runs.
            if (Character.isWhitespace(text.charAt(index))) buf.append(text.charAt(index++));
            else {
                Rule rule = match(text, rules, index);
                if (rule == null) buf.append(text.charAt(index++));
                else {
                    // Runs are at least 1 long, so index always advances and the loop ends.
                    int len = getNextRunLength(text, rule, index);
                    String substr = text.substring(index, index+len);
                    buf.append(scramble(substr, rule));
                    index += len;
                }
            }
        }

        return new String(buf);
    }

    //========================================================
    //  Find the rule that applies to this character
    //========================================================
    private Rule match (String text, ArrayList<Rule> rules, int start) {
        // Each run start is classified with first=true, so a '0' there is class 16 and inside a
        // run it is class 32. With a rule of class 32 only, "007" keeps both zeros and replaces
        // the '7'. With class 48 the whole of "007" is one run.
        int charClass = getCharacterClass(text, start, true);
        if (charClass == -1) return null;

        for (int i = 0; i < rules.size(); i++) {
            Rule rule = rules.get(i);
            int iclass = rule.getIClass();
            // The first rule whose input bits overlap wins, so list order settles overlapping
            // rules.
            if ((iclass & charClass) != 0) return rule;
        }

        return null;
    }

    //========================================================
    //  What class does this character belong to?
    //========================================================
    private int getCharacterClass (String text, int index, boolean first) {
        char c = text.charAt(index);

        int result;
        if ((c == '0') && first) result = IHideText.LEAD0;
        else if (SLCCONS.indexOf(c) != -1) result = IHideText.LCCONS;
        else if (SUCCONS.indexOf(c) != -1) result = IHideText.UCCONS;
        else if (SLCVOWEL.indexOf(c) != -1) result = IHideText.LCVOWEL;
        else if (SUCVOWEL.indexOf(c) != -1) result = IHideText.UCVOWEL;
        else if (SDIGIT.indexOf(c) != -1) result = IHideText.NONLEAD0;
        else if (STPUNC.indexOf(c) != -1) result = IHideText.TPUNC;
        else if (SNTPUNC.indexOf(c) != -1) result = IHideText.NTPUNC;
        else if (SOPUNC.indexOf(c) != -1) result = IHideText.OPUNC;
        else result = -1;

        return result;
    }

    //========================================================
    //  Return the length of the next run of characters that
    //  all fall into the rule's input class.
    //========================================================
    private int getNextRunLength (String text, Rule rule, int start) {
        int iclass = rule.getIClass();
        // The start character has already matched, so counting begins at 1.
        int length = 1;

        for (int i = start+1; i < text.length(); i++) {
            int charClass = getCharacterClass(text, i, false);
            if ((charClass == -1) || ((iclass & charClass) == 0)) break;
            length++;
        }

        return length;
    }

    //========================================================
    //  Scramble a run of characters according to the rule.
    //
    //  If this word was already mapped, then use the mapping
    //  we created the first time.
    //========================================================
    String scramble (String text, Rule rule) {
        // The cache is keyed by run text alone, so a repeated word always gets the same
        // replacement. A hit skips advancing textindex and skips logging.
        if (mappings && strmap.containsKey(text)) {
            String result = strmap.get(text);
assert(text.length() == result.length());
            return result;
        }

        //  No change
        int relation = rule.getRelation();
        String result;

        if (relation == Rule.NOCHANGE)
            result = text;

        //  Fixed text replacement
        else if (relation == Rule.FIXED) {
            String s = rule.getText();
            // textindex is shared by all runs and rules, so fixed text resumes where the previous
            // run stopped. With text "XYZ", the runs "ab" then "cde" give "XY" then "ZXY". The
            // reset covers an index left over from a longer fixed text.
            if (textindex >= s.length()) textindex = 0;
            StringBuffer buf = new StringBuffer (text.length());
            for (int i = 0; i < text.length(); i++) {
                buf.append(s.charAt(textindex));
                textindex++;
                if (textindex >= s.length()) textindex = 0;
            }
            result = new String(buf);
        }

        //  Sampled text replacement
        else if (relation == Rule.SAMPLED) {
            String s = rule.getText();
            result = sample0(s, text.length());
        }

        //  Pure random distribution:  uniform for any set of characters
        else if (relation == Rule.RANDOM0) {
            int oclass = rule.getOClass();
            String s = null;
            for (int i = 0; i < STRINGS.length; i++) {
                // STRINGS must stay index-aligned with IHideText.CLASSES. The last equal entry
                // wins, and if none matches, s stays null and sampling throws
                // NullPointerException.
                if (oclass == IHideText.CLASSES[i]) s = STRINGS[i];
            }
            result = sample0(s, text.length());
        }

        //  Random replacement based on first-order letter cumulative frequencies
        else {
            int oclass = rule.getOClass();
            String s = null;
            for (int i = 0; i < STRINGS.length; i++) {
                if (oclass == IHideText.CLASSES[i]) s = STRINGS[i];
            }
            double[] freq;
            // Any relation not handled above lands here. Consonant classes use FCONS, vowel
            // classes FVOWEL and letter classes FALL; any other class falls back to uniform
            // sampling.
            if ((oclass == IHideText.LCCONS) || (oclass == IHideText.UCCONS) || (oclass == IHideText.CONS)) freq = FCONS;
            else if ((oclass == IHideText.LCVOWEL) || (oclass == IHideText.UCVOWEL) || (oclass == IHideText.VOWEL)) freq = FVOWEL;
            else if ((oclass == IHideText.LC) || (oclass == IHideText.UC) || (oclass == IHideText.LETTER)) freq = FALL;
            else freq = null;

            if (freq != null) result = sample1(s, freq, text.length());
            else result = sample0(s, text.length());
        }

        if (text.length() != result.length()) System.err.println("text = " + text + ", result = " + result);
assert(text.length() == result.length());
        // Output length always equals input length, which the assert checks before caching.
        if (mappings) strmap.put(text, result);

        //  Log interesting mappings -- letters/numbers
        char c = text.charAt(0);
        // Only runs beginning with an ASCII letter or digit are logged.
        if (((c >= '0') && (c <= '9')) || ((c >= 'A') && (c <= 'Z')) || ((c >= 'a') && (c <= 'z')))
            logger.add(text, result);

        return result;
    }

    //========================================================
    //  Scramble a single character
    //========================================================
    char scramble (char c, Rule rule) {

        //  No change
        int relation = rule.getRelation();
        // This form bypasses strmap and the logger but shares textindex, so mixing it with run
        // scrambling interleaves the fixed text.
        char result;
        if (relation == Rule.NOCHANGE)
            return c;

        //  Fixed text replacement
        if (relation == Rule.FIXED) {
            String s = rule.getText();
            if (textindex >= s.length()) textindex = 0;
            result = s.charAt(textindex);
            textindex++;
            if (textindex >= s.length()) textindex = 0;
            return result;
        }

        //  Sampled text replacement
        if (relation == Rule.SAMPLED) {
            String s1 = rule.getText();
            String s2 = sample0(s1, 1);
            return s2.charAt(0);
        }

        //  Pure random distribution:  uniform for any set of characters
        if (relation == Rule.RANDOM0) {
            int oclass = rule.getOClass();
            String s = null;
            for (int i = 0; i < STRINGS.length; i++) {
                if (oclass == IHideText.CLASSES[i]) s = STRINGS[i];
            }
            String s2 = sample0(s, 1);
            return s2.charAt(0);
        }

        //  Random replacement based on first-order letter cumulative frequencies
        int oclass = rule.getOClass();
        String s = null;
        for (int i = 0; i < STRINGS.length; i++) {
            if (oclass == IHideText.CLASSES[i]) s = STRINGS[i];
        }
        double[] freq;
        String s2;
        if ((oclass == IHideText.LCCONS) || (oclass == IHideText.UCCONS) || (oclass == IHideText.CONS)) freq = FCONS;
        else if ((oclass == IHideText.LCVOWEL) || (oclass == IHideText.UCVOWEL) || (oclass == IHideText.VOWEL)) freq = FVOWEL;
        else if ((oclass == IHideText.LC) || (oclass == IHideText.UC) || (oclass == IHideText.LETTER)) freq = FALL;
        else freq = null;

        if (freq != null) s2 = sample1(s, freq, 1);
        else s2 = sample0(s, 1);

        return s2.charAt(0);
    }

    //========================================================
    //  Pick values at random from the string
    //========================================================
    private String sample0 (String s, int len) {

        //  The randomization causes it to sample the set of characters with
        //  equal probability
        int slen = s.length();
        StringBuffer buf = new StringBuffer (len);
        for (int i = 0; i < len; i++) {
            // nextDouble() lies in [0,1), so the index stays within 0..slen-1; for example, slen
            // 10 and 0.57 give 5. An empty s throws here.
            int index = (int)(slen * random.nextDouble());
            buf.append(s.charAt(index));
        }

        return new String(buf);
    }

    //========================================================
    //  Generate text with the same first-order character
    //  distribution.
    //========================================================
    private String sample1 (String s, double[] freq, int len) {
        //  Each character of this string must be sampled according to the
        //  appropriate distribution
        StringBuffer buf = new StringBuffer(len);
        for (int i = 0; i < len; i++) {
            char c = sample1a(s, freq);
            buf.append(c);
        }

        return new String(buf);
    }

    //========================================================
    //  Return a randomly selected character from the set
    //  characters according to letter frequency weights
    //========================================================
    private char sample1a (String s, double[] freq) {
        double rand = random.nextDouble();

        //  If we get passed the whole string, then examine the
        //  entire string
        if (s.length() == freq.length) {
            // This picks the first i with rand < freq[i]. Because the last entry is 1.0 and
            // nextDouble() is below 1, the fallback after the loop is not reached.
            for (int i = 0; i < freq.length; i++) if (rand < freq[i]) return s.charAt(i);
            return s.charAt(0);
        }

        //  Otherwise the string holds both cases, so pick one
        //  half of it at random
        int offset = (random.nextDouble() < 0.5) ? 0 : freq.length;
        for (int i = 0; i < freq.length; i++) if (rand < freq[i]) return s.charAt(i + offset);
        return s.charAt(0);
    }

    //========================================================
    //  Manage diagnostic information so we can learn how
    //  well the letters, at least, are being replaced.
    //========================================================
    String[] getKeys () {
        return logger.getKeys();
    }

    String[] getValues () {
        return logger.getValues();
    }
}
