package com.fenlavik.testtools.hidetext;

//======================================================================
//  Describe a relationship between an input character class and output
//  text samples.
//======================================================================
public class Rule {

//  Relations between input class and output text
public static final int  NOCHANGE  = 0;
/**
 * These values, with NOCHANGE above, are also the item indexes of SelectorPanel2's type combo, so
 * their numbers and order must follow TYPELABELS there.
 */
public static final int  FIXED     = 1;
public static final int  SAMPLED   = 2;
public static final int  RANDOM0   = 3;
public static final int  RANDOM1   = 4;

    //  Input class, relation, and output text or class
    private final int iclass;
    private final int relation;
    private final String text;
    private final int oclass;

    //========================================================
    //  Constructor
    //========================================================
    public Rule (int iclass, int relation, String text, int oclass) {
        // This constructor stores its values unchecked. A relation outside 0..4 makes
        // SelectorPanel2's setSelectedIndex throw.
        this.iclass = iclass;
        this.relation = relation;
        this.text = text;
        this.oclass = oclass;
    }

    //========================================================
    //  Constructor that takes printable names
    //========================================================
    public Rule (String inputName, String relationName, String outputSpec) {
        this.iclass = getClass(inputName);
        if (iclass == -1)
            throw new ParseException("Couldn't parse \"" + inputName + "\" as an input character class");
        this.relation = getRelation(relationName);
        if (relation == -1)
            throw new ParseException("Couldn't parse \"" + relationName + "\" as a mapping relation");

        //  We just need one output specification: the output class name
        if ((relation == RANDOM0) || (relation == RANDOM1)) {
            // Random rules keep no text, so getText() returns null for them.
            this.text = null;
            this.oclass = getClass(outputSpec);
            if (oclass == -1)
                throw new ParseException("Couldn't parse \"" + outputSpec + "\" as an output character class");
            // The leading-zero class is accepted as input but refused as an output class.
            if (oclass == IHideText.LEAD0)
                throw new ParseException("Can't use \"" + outputSpec + "\" as an output character class");
        }

        //  We just need one output specification: the fixed/sampled text string
        else {
            this.text = outputSpec;
            // Output class 0 means none; SelectorPanel2 only preselects an output class when it is
            // nonzero. The text is stored as given, but FIXED and SAMPLED scrambling index its
            // first character, so it must not be empty.
            this.oclass = NOCHANGE;
        }
    }

    //========================================================
    //  Get the bit value that represents the named
    //  character class
    //========================================================
    private static int getClass (String className) {
        // Most names match by prefix, but uc, lc, cons, lead0 and punc must match exactly. Unknown
        // names give -1, and a null name throws NullPointerException.
        int result;

        // Results are the bit sets of IHideText; group names OR the single classes, e.g. "lett"
        // is LETTER. The bits must match TextScrambler.getCharacterClass.
        if (className.startsWith("lcco")) result = IHideText.LCCONS;
        else if (className.startsWith("lcvo")) result = IHideText.LCVOWEL;
        else if (className.startsWith("ucco")) result = IHideText.UCCONS;
        else if (className.startsWith("ucvo")) result = IHideText.UCVOWEL;
        else if (className.equals("uc")) result = IHideText.UC;
        else if (className.equals("lc")) result = IHideText.LC;
        else if (className.equals("cons")) result = IHideText.CONS;
        else if (className.startsWith("vowe")) result = IHideText.VOWEL;
        else if (className.startsWith("lett")) result = IHideText.LETTER;
        else if (className.equals("lead0")) result = IHideText.LEAD0;
        else if (className.startsWith("nonl")) result = IHideText.NONLEAD0;
        else if (className.startsWith("digi")) result = IHideText.DIGIT;
        else if (className.startsWith("alphan")) result = IHideText.ALPHANUM;
        else if (className.startsWith("tpun")) result = IHideText.TPUNC;
        else if (className.startsWith("ntpu")) result = IHideText.NTPUNC;
        else if (className.startsWith("opun")) result = IHideText.OPUNC;
        else if (className.equals("punc")) result = IHideText.PUNC;
        else result = -1;

        return result;
    }

    //========================================================
    //  Get the decimal value that represents the
    //  relationship between input and output
    //========================================================
    private static int getRelation (String relationName) {
        int result;

        // "random1" is tested before "rand" because every "random1..." name also starts with
        // "rand" and would otherwise become RANDOM0.
        if (relationName.startsWith("no")) result = NOCHANGE;
        else if (relationName.startsWith("fix")) result = FIXED;
        else if (relationName.startsWith("samp")) result = SAMPLED;
        else if (relationName.startsWith("random1")) result = RANDOM1;
        else if (relationName.startsWith("rand")) result = RANDOM0;
        else result = -1;

        return result;
    }

    //========================================================
    //  Accessors
    //========================================================
    int getIClass () {return iclass;}
    int getRelation () {return relation;}
    String getText () {return text;}
    int getOClass () {return oclass;}

    //========================================================
    //  toString() is really just for debugging
    //========================================================
    public String toString () {
        String result;

        if (relation == NOCHANGE)
            result = "Rule[" + AbstractHideText.getClassName(iclass) + "]";
        else if (relation == FIXED)
            result = "Rule[" + AbstractHideText.getClassName(iclass) + ",Fixed:" + text + "]";
        else if (relation == SAMPLED)
            result = "Rule[" + iclass + ",Sampled:" + text + "]";
        else result = "Rule[" + AbstractHideText.getClassName(iclass) + ",Random0:" + AbstractHideText.getClassName(oclass) + "]";

        return result;
    }
}
