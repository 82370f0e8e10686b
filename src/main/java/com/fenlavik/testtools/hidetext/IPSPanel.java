package com.fenlavik.testtools.hidetext;

import java.awt.FlowLayout;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The logo panel at the top of the windows.
 */
class IPSPanel extends JPanel {
	IPSPanel() {
		setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
		add(new JLabel(new ImageIcon(IPSPanel.class.getResource("/com/fenlavik/testtools/InfoPrint.jpg"))));
	}
}
