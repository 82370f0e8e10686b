/*
 * Shows a help page loaded from a classpath resource in a modal dialog with an OK button that
 * disposes it. Both constructors hand the parent to JDialog's modal constructor, then run the
 * shared init, which builds, sizes and centres the window.
 */
package com.fenlavik.testtools.hidetext;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

class HelpDialog extends JDialog {
    HelpDialog(Dialog parent, String title, String path) throws IOException {
        super(parent, title, true);
        init(path);
    }

    HelpDialog(Frame parent, String title, String path) throws IOException {
        super(parent, title, true);
        init(path);
    }

    private void init(String path) throws IOException {
        JPanel contents = new JPanel();
        contents.setLayout(new BorderLayout());
        setContentPane(contents);
        // Class.getResource resolves the path relative to this class's package unless it begins
        // with a slash.
        JEditorPane textpane = new JEditorPane(HelpDialog.class.getResource(path));
        JScrollPane scroll = new JScrollPane(textpane);
        contents.add(scroll, "Center");
        // Sizing the pane rather than the scroll pane sets the visible viewport to 600x500.
        textpane.setPreferredSize(new Dimension(600, 500));
        JPanel buttonpanel = new JPanel();
        buttonpanel.setLayout(new FlowLayout(FlowLayout.CENTER, 4, 4));
        JButton okbutton = new JButton("OK");
        okbutton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        buttonpanel.add(okbutton);
        contents.add(buttonpanel, "South");
        pack();
        // pack() must run first so getSize is real; a 620x560 dialog on a 1920x1080 screen lands
        // at (650, 260).
        Dimension scrnsize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension dlogsize = getSize();
        setLocation((scrnsize.width - dlogsize.width) / 2, (scrnsize.height - dlogsize.height) / 2);
    }
}
