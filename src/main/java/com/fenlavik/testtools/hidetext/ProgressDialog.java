/*
 * Shows a modal dialog for one HtTask with its name, a 0 to 100 progress bar, the current subtask
 * and a Cancel button. Cancel cancels the task and closes the dialog. run polls the task every 50
 * ms, copying its percentage and subtask to the bar and label, and disposes the dialog once the
 * task reports 100 or is canceled. It has to run on a thread other than the one that shows the
 * dialog, since showing a modal dialog blocks that thread.
 */
package com.fenlavik.testtools.hidetext;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

class ProgressDialog extends JDialog
    implements Runnable
{
    private final HtTask task;

    private final JPanel panel = new JPanel();
    private final JProgressBar pbar = new JProgressBar(0, 100);
    private final JLabel subtasklabel = new JLabel(" ");
    private final JButton cancelbutton = new JButton("Cancel");

    ProgressDialog(Frame owner, HtTask htTask) {
	super(owner, "Progress", true);
	task = htTask;
	JPanel contents = new JPanel();
	contents.setLayout(new BorderLayout());
	JPanel top = new JPanel();
	top.setLayout(new FlowLayout(FlowLayout.LEFT));
	top.add(new JLabel("Processing " + task.getName()));
	contents.add(top, "North");
	panel.setLayout(new BorderLayout());
	JPanel pbarpanel = new JPanel();
	pbarpanel.setLayout(new FlowLayout());
	pbar.setPreferredSize(new Dimension(250, 16));
	pbarpanel.add(Box.createHorizontalStrut(12));
	pbarpanel.add(pbar);
	pbarpanel.add(Box.createHorizontalStrut(12));
	panel.add(pbarpanel, "North");
	panel.add(subtasklabel, "South");
	contents.add(panel, "Center");
	JPanel bottom = new JPanel();
	bottom.setLayout(new FlowLayout(FlowLayout.CENTER));
	bottom.add(cancelbutton);
	contents.add(bottom, "South");
	cancelbutton.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		task.cancel();
		dispose();
	    }
	});
	setContentPane(contents);
	pack();
	setLocationRelativeTo(owner);
    }

    @Override
    public void run() {
	// The bar is not set again once 100 is reached; the dialog just closes.
	while (task.getPercentage() < 100) {
	    if (task.isCanceled()) break;
	    pbar.setValue(task.getPercentage());
	    subtasklabel.setText(" Processing: " + task.getSubtask());
	    try {
		// An interrupt is ignored and polling goes on.
		Thread.sleep(50L);
	    } catch (InterruptedException e) {}
	}
	dispose();
    }
}
