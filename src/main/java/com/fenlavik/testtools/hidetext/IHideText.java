/*
 * Shared constants: single-bit character-class flags and the groups formed by OR-ing them, two
 * parallel arrays that pair each class with a display label, and flags for document sections and
 * codes for kinds of GOCA field data.
 */
package com.fenlavik.testtools.hidetext;

public interface IHideText
{
	// Classes of characters
	int LCCONS=1, LCVOWEL=2, UCCONS=4, UCVOWEL=8;
	/**
	 * Each group is the OR of its single-bit members; for example, UC is 4|8 = 12 and LETTER is
	 * 3|12 = 15, matching the numbers noted beside the labels below.
	 */
	int UC=UCCONS|UCVOWEL, LC=LCCONS|LCVOWEL;
	int CONS = LCCONS|UCCONS;
	int VOWEL = LCVOWEL|UCVOWEL;
	int LETTER = LC|UC;
	int LEAD0=16, NONLEAD0=32;
	int DIGIT=LEAD0|NONLEAD0;
	int ALPHANUM=LETTER|DIGIT;
	int TPUNC=256, NTPUNC=512, OPUNC=1024, PUNC=TPUNC|NTPUNC|OPUNC;
	/**
	 * CLASSES and NAMES are parallel, so entry i of NAMES labels entry i of CLASSES; both must
	 * keep the same order and length of 17.
	 */
	int[] CLASSES = { LCCONS, LCVOWEL, UCCONS, UCVOWEL, UC, LC,
										 CONS, VOWEL, LETTER, LEAD0, NONLEAD0, DIGIT, ALPHANUM,
										 TPUNC, NTPUNC, OPUNC, PUNC };
	String SLCCONS = "Lower-case consonant";				// 1
	String SLCVOWEL = "Lower-case vowel";						// 2
	String SUCCONS = "Upper-case consonant";				// 4
	String SUCVOWEL = "Upper-case vowel";						// 8
	String SUC = "Upper-case letters";								// 12
	String SLC = "Lower-case letters";								// 3
	String SCONS = "Consonant";												// 5
	String SVOWEL = "Vowel";													// 10
	String SLETTER = "Letters";												// 15
	String SLEAD0 = "Leading 0";
	String SNONLEAD0 = "Other digits";
	String SDIGIT = "Digits";													// 48
	String SALPHANUM = "Alphanumeric";								// 63
	String STPUNC = "Terminating punctuation";
	String SNTPUNC = "Non-terminating punctuation";
	String SOPUNC = "Other punctuation";
	String SPUNC = "Punctuation";
	String[] NAMES = { SLCCONS, SLCVOWEL, SUCCONS, SUCVOWEL, SUC, SLC,
										 SCONS, SVOWEL, SLETTER, SLEAD0, SNONLEAD0, SDIGIT, SALPHANUM,
										 STPUNC, SNTPUNC, SOPUNC, SPUNC };

	// Section flags
	int HEADER=1, RESOURCES=2, DOCUMENT=4;

	// GOCA field data kinds
	int GOCATEXT=1, GOCACOMMANDS=2, GOCAEMPTY=3;
}
