/*
 * Exercises the scrambler's Swing windows through JUnit: launching with no arguments, the options
 * dialog, and the help pages. The options test builds the dialog on the event thread and waits one
 * more event for the preview. It then reads private components by reflection and presses OK before
 * checking the rules the dialog returns.
 */
package com.fenlavik.testtools.hidetext;

import static org.junit.Assert.*;

import java.awt.Frame;
import java.lang.reflect.Field;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The window's jobs; they need a display (xvfb-run).
 */
public class WindowTest {
	/**
	 * Looks only in o's own class, since getDeclaredField does not search superclasses, so an
	 * inherited field throws NoSuchFieldException.
	 */
	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void noArgumentsShowsTheMainWindow() throws Exception {
		HideText2.main(new String[0]);
		Frame shown = null;
		// Scans every frame in the JVM, so if several visible frames share the title, the last one
		// wins.
		for (Frame f : Frame.getFrames()) {
			if (f.isVisible() && "Customer Data Scrambler".equals(f.getTitle())) {
				shown = f;
			}
		}
		assertNotNull(shown);
		shown.dispose();
	}

	@Test
	public void optionsDialogScramblesTheSampleAndGivesBackItsRules() throws Exception {
		// Single-element arrays let the lambdas hand values back, because captured locals must be
		// effectively final.
		final OptionsDialog[] dlog = new OptionsDialog[1];
		SwingUtilities.invokeAndWait(() -> dlog[0] = new OptionsDialog((Frame) null, true,
				new Rule(IHideText.UC, Rule.RANDOM0, null, IHideText.UC), new Rule(IHideText.LC, Rule.RANDOM0, null, IHideText.LC),
				new Rule(IHideText.DIGIT, Rule.RANDOM0, null, IHideText.DIGIT),
				false, false, 0, true, false, false, false, null, 0));
		// The preview is scrambled in a later event
		SwingUtilities.invokeAndWait(() -> { });
		String[] sample = new String[2];
		boolean[] checkboxEnabled = new boolean[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				sample[0] = ((JTextArea) field(dlog[0], "inputarea")).getText();
				sample[1] = ((JTextArea) field(dlog[0], "outputarea")).getText();
				HtCheckAndComboBox goca = (HtCheckAndComboBox) field(dlog[0], "scramblegoca");
				goca.setEnabled(false);
				checkboxEnabled[0] = ((JCheckBox) field(goca, "checkbox")).isEnabled();
				((JButton) field(dlog[0], "okbutton")).doClick();
			} catch (Exception e) {
				// Wraps the exception because Runnable cannot throw checked reflection exceptions.
				throw new RuntimeException(e);
			}
		});
		assertTrue(sample[0].startsWith("John Philipp Emanuel Doe"));
		// The scrambled text is the failure message.
		assertTrue(sample[1], Records.sameShape(sample[0], sample[1]));
		assertNotEquals(sample[0], sample[1]);
		// Disabling a check-and-combo panel disables its checkbox too
		assertFalse(checkboxEnabled[0]);
		assertTrue(dlog[0].getOK());
		Rule[] rules = { dlog[0].getCapitalRule(), dlog[0].getLowerCaseRule(), dlog[0].getDigitsRule() };
		int[] classes = { IHideText.UC, IHideText.LC, IHideText.DIGIT };
		// Each class must map back to itself with RANDOM0, as in the rules passed in.
		for (int i = 0; i < 3; i++) {
			assertEquals(classes[i], rules[i].getIClass());
			assertEquals(Rule.RANDOM0, rules[i].getRelation());
			assertEquals(classes[i], rules[i].getOClass());
		}
	}

	@Test
	public void helpAndLicensePagesOpen() throws Exception {
		for (String page : new String[] { "hidetext.html", "options.html", "/com/fenlavik/testtools/license.html" }) {
			// The test passes if each page can be built and disposed without throwing.
			new HelpDialog((Frame) null, "Customer Data Scrambler", page).dispose();
		}
	}
}
