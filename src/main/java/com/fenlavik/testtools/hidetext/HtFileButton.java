package com.fenlavik.testtools.hidetext;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Button that keeps track of a selected file
 */
class HtFileButton extends JButton implements ActionListener {
	private static final String CHOOSE = "Choose...";
	private final Component parent;
	private final boolean assave;

	static enum Types {
		ALL, AFP, PDF, IPDS
	};
	private Types types = Types.ALL;
	private File file = null;
	private final ItemListener listener;
	/**
	 * Shared by all buttons, so every chooser opens where any button last picked a file. While it
	 * is null, the chooser starts in its default directory.
	 */
	private static File lastdir = null;

	HtFileButton(Component owner, boolean save, ItemListener itemListener) {
		super(CHOOSE);
		parent = owner;
		assave = save;
		listener = itemListener;
		addActionListener(this);
	}

	/**
	 * Sets the types that we are prepared to deal with
	 * 
	 * @param type The type
	 */
	void setTypes(Types type) {
		types = type;
		// If previously selected file type is no longer viable, set to null
		String curtype = null;
		if (file != null && file.getName().endsWith(".pdf")) {
			curtype = "pdf";
		}
		if (file != null && (file.getName().endsWith(".list3820") || file.getName().endsWith(".afp"))) {
			curtype = "list3820";
		}
		if (file != null && (file.getName().endsWith(".ipds") || file.getName().endsWith(".ipd"))) {
			curtype = "ipds";
		}
		if (types == Types.AFP && curtype != null && !curtype.equals("list3820")) {
			file = null;
			setText(CHOOSE);
		} else if (types == Types.PDF && curtype != null && !curtype.equals("pdf")) {
			file = null;
			setText(CHOOSE);
		} else if (types == Types.IPDS && curtype != null && !curtype.equals("ipds")) {
			file = null;
			setText(CHOOSE);
		}
	}

	public void actionPerformed(ActionEvent event) {
		JFileChooser chooser = new JFileChooser(lastdir);
		// Add choosable file filters
		if (types == Types.ALL || types == Types.AFP) {
			chooser.addChoosableFileFilter(new HtFileFilter("AFP Files", new String[] { "afp", "list3820" }));
		}
		if (types == Types.ALL || types == Types.IPDS) {
			chooser.addChoosableFileFilter(new HtFileFilter("IPDS Files", new String[] { "ipds", "ipd" }));
		}
		if (types == Types.ALL || types == Types.PDF) {
			chooser.addChoosableFileFilter(new HtFileFilter("PDF Files", new String[] { "pdf" }));
		}
		// Adding a filter makes it the current one. So with ALL the accept-all filter is selected
		// again, while for a single type that type's filter stays active.
		if (types == Types.ALL) {
			chooser.setFileFilter(chooser.getAcceptAllFileFilter());
		}
		int result;
		if (assave) {
			result = chooser.showSaveDialog(parent);
		} else {
			result = chooser.showOpenDialog(parent);
		}
		// Cancelling leaves the file, the label and lastdir unchanged, and no event is sent.
		if (result != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File selected = chooser.getSelectedFile();
		if (selected == null) {
			return;
		}
		// Sanity testing on the file
		if (assave && selected.exists()) {
			// Don't allow a directory
			if (selected.isDirectory()) {
				JOptionPane.showMessageDialog(null, "Cannot overwrite a directory", "alert", JOptionPane.ERROR_MESSAGE);
				return;
			}
			result = JOptionPane.showConfirmDialog(null, "Overwrite existing " + selected + "?", "Overwrite", JOptionPane.YES_NO_OPTION);
			if (result != JOptionPane.YES_OPTION) {
				return;
			}
		}
		file = selected;
		setText(file.getName());
		// Send an ItemEvent so that we can notify whoever is interested
		listener.itemStateChanged(new ItemEvent(this, 0, file, ItemEvent.SELECTED));
		// getParentFile can return null, and then the next chooser starts in the default
		// directory.
		lastdir = file.getParentFile();
	}

	/**
	 * Get currently selected file
	 * 
	 * @return                 The file
	 */
	File getFile() {
		return file;
	}
}
