package com.fenlavik.testtools.hidetext;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Checkbox handling
 * <p>
 * At the top we have a checkbox with the specified text.
 * Underneath we place lines of text that explain what this can do for you.
 */
class HtCheckbox extends JPanel {
	private final JCheckBox checkbox;
	private final JTextArea area;

	HtCheckbox(String text, String help) {
		checkbox = new JCheckBox(text);
		this.setLayout(new BorderLayout());
		this.add(checkbox, BorderLayout.NORTH);
		// Indent the help text
		this.add(Box.createHorizontalStrut(30), BorderLayout.WEST);
		// One row per line of help, that is, newlines plus one.
		int nrows = 1;
		for (int i = 0; i < help.length(); i++) {
			if (help.charAt(i) == '\n') {
				nrows++;
			}
		}
		area = new JTextArea(help, nrows, 25);
		area.setEditable(false);
		area.setOpaque(false);
		area.setFont(new Font("SansSerif", Font.PLAIN, 11));
		this.add(area, BorderLayout.CENTER);
	}

	void setSelected(boolean state) {
		checkbox.setSelected(state);
	}

	boolean isSelected() {
		return checkbox.isSelected();
	}

	void addActionListener(ActionListener listener) {
		checkbox.addActionListener(listener);
	}

	void removeActionListener(ActionListener listener) {
		checkbox.removeActionListener(listener);
	}

	/**
	 * Passed on explicitly because JPanel.setEnabled does not cascade to children.
	 */
	@Override
	public void setEnabled(boolean state) {
		super.setEnabled(state);
		checkbox.setEnabled(state);
		area.setEnabled(state);
	}
}
