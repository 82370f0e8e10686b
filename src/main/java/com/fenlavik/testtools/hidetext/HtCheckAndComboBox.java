package com.fenlavik.testtools.hidetext;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Panel that allows the user to enable or disable a feature and is able
 * to explain what the feature does and allow the user to choose among
 * alternatives.
 * <p>
 * There are 3 main components of this widget:
 * <ul>
 * <li>A "check box" that allows the user to select whether the feature
 * will be enabled or disabled</li>
 * <li>A "combo box" that allows the user to select the degree to which the
 * feature will be enabled</li>
 * <li>Help text that is selected by the combo box.</li>
 * </ul>
 */
class HtCheckAndComboBox extends JPanel {
	private final JPanel toppanel = new JPanel();
	private final JCheckBox checkbox;
	private final JComboBox combobox;
	private final JTextArea[] areas;
	private final CardLayout layout = new CardLayout();
	private final JPanel helppanel = new JPanel();

	/**
	 * Creation of a checkbox button with associated text
	 * 
	 * @param text      The text that goes with the button
	 * @param options   The options for the combo box
	 * @param help      Help text. <b>Must</b> be same length as options.
	 */
	HtCheckAndComboBox(String text, String[] options, String[] help) {
		// Checked only when assertions are enabled. Help cards are named after the options, so the
		// option strings must be distinct.
		assert options.length == help.length;
		// Initialize the checkbox and combo box
		checkbox = new JCheckBox(text);
		combobox = new JComboBox(options);
		areas = new JTextArea[help.length];
		// Use the "border" layout; the top row uses a "flow" layout
		setLayout(new BorderLayout());
		toppanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		toppanel.add(checkbox);
		toppanel.add(Box.createHorizontalStrut(16));
		toppanel.add(combobox);
		add(toppanel, BorderLayout.NORTH);
		// Indent the help text
		add(Box.createHorizontalStrut(30), BorderLayout.WEST);
		add(helppanel, BorderLayout.CENTER);
		helppanel.setLayout(layout);
		// Fill in help components
		for (int i = 0; i < help.length; i++) {
			areas[i] = getArea(help[i]);
			// The card name is the option text, which the item listener uses to show the matching
			// help.
			helppanel.add(areas[i], options[i]);
		}
		// When the checkbox is toggled, enable/disable combo box too
		checkbox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				updateGUI();
			}
		});
		// When the selection in the combobox changes, update help text
		combobox.addItemListener(new ItemListener() {
			// Fires on both deselection and selection; each time it shows the card for the current
			// item.
			public void itemStateChanged(ItemEvent e) {
				String thepanel = (String)combobox.getSelectedItem();
				layout.show(helppanel, thepanel);
			}
		});
		combobox.setSelectedIndex(0);
	}

	/** 
	 * Creates a JTextArea object with the correct number of rows to fit the
	 * explanatory text.
	 * <p>
	 * We create the JTextArea so that there's one row per newline character.
	 */
	private JTextArea getArea(String help) {
		// Rows are newlines plus one: "a\nb" gives 2 rows, and a trailing newline adds an empty
		// row.
		int nrows = 1;
		for (int i = 0; i < help.length(); i++) {
			if (help.charAt(i) == '\n') {
				nrows++;
			}
		}
		JTextArea area = new JTextArea(help, nrows, 25);
		area.setEditable(false);
		area.setOpaque(false);
		area.setFont(new Font("SansSerif", Font.PLAIN, 11));
		return area;
	}

	/**
	 * JPanel.setEnabled does not reach child components. So the combo box and help text are
	 * enabled here only when the panel is enabled and the box is checked.
	 */
	private void updateGUI() {
		boolean enabled = isEnabled() && checkbox.isSelected();
		combobox.setEnabled(enabled);
		for (JTextArea area : areas) {
			area.setEnabled(enabled);
		}
	}

	/**
	 * Set whether the checkbox is selected or not
	 * 
	 * @param state Whether selected or not
	 */
	void setSelected(boolean state) {
		checkbox.setSelected(state);
		updateGUI();
	}

	/**
	 * Get whether the checkbox is selected or not
	 * 
	 * @return	Whether selected or not
	 */
	boolean isSelected() {
		return checkbox.isSelected();
	}

	/**
	 * Set selection by its string value.
	 * 
	 * @param	state	Name of value desired
	 */
	void setSelection(String state) {
		// A non-editable JComboBox ignores a string that is not among its options, leaving the
		// selection unchanged.
		combobox.setSelectedItem(state);
		updateGUI();
	}

	/**
	 * Set selection by its index
	 * 
	 * @param  n Index into array of choices
	 */
	void setSelectedIndex(int n) {
		combobox.setSelectedIndex(n);
		updateGUI();
	}

	/**
	 * Get string value of selected item in combo box
	 * 
	 * @return    String value
	 */
	String getSelection() {
		return (String)combobox.getSelectedItem();
	}

	/**
	 * Listeners hear only checkbox toggles, not combo box changes.
	 */
	void addActionListener(ActionListener l) {
		checkbox.addActionListener(l);
	}

	void removeActionListener(ActionListener l) {
		checkbox.removeActionListener(l);
	}

	@Override
	public void setEnabled(boolean state) {
		super.setEnabled(state);
		checkbox.setEnabled(state);
		updateGUI();
	}
}
