/*
 * Builds the main scrambler window and drives one scramble run from it. The two HtFileButton
 * pickers report changes through one shared ItemListener to checkButtons. That method keeps the
 * other picker's file types in step, disables the options for PDF files and enables Scramble only
 * once both files are chosen. Options edited in OptionsDialog are held in the fields below and
 * read by doScramble. It picks a PDF, IPDS or AFP handler from the input name, runs it on a
 * background thread behind a ProgressDialog, then shows a summary and, on request, a table of
 * input and output strings.
 */
package com.fenlavik.testtools.hidetext;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;

/**
 * The main dialog for HideText
 *
 */
@SuppressWarnings({"SwingHierarchicalComponents"})
class MainDialog extends JFrame
{
    // Label of the extra summary button; showSummaryDialog compares the chosen option against this
    // same constant to decide whether to open the results table.
    private static final String RESULTS = "Results...";
    // Declared before the two file buttons so it is already set when their initializers pass it
    // in; both buttons share it, and checkButtons tells them apart by the event source.
    private final ItemListener listener = new ItemListener()
    {
        public void itemStateChanged (ItemEvent e)
        {
            checkButtons(e);
        }
    };
    private final HtFileButton infilebutton = new HtFileButton(this,false,listener);
    private final HtFileButton outfilebutton = new HtFileButton(this,true,listener);
    // Current settings, copied into OptionsDialog when Modify is pressed and written back only
    // when that dialog is accepted; doScramble hands them to whichever handler it builds, so they
    // carry over from one run to the next.
    private Rule capitalrule;
    private Rule lowercaserule;
    private Rule digitsrule;
    private boolean deleteioca = false;
    private boolean deleteim = false;
    private int gocamode = 0;
    private boolean scramblebcoca = true;
    private boolean scramblenop = false;
    private boolean scrambletle = false;
    private boolean cache = false;
    private String[] exclude = null;
    private long seed = 0;
    private final JButton optionsbutton = new JButton("Modify...");
    private final JButton scramblebutton = new JButton("Scramble...");
    private final JButton helpbutton = new JButton("Help...");
    private final JButton licensebutton = new JButton("License...");
    private final JButton quitbutton = new JButton("Quit");


    // Takes the starting rules for capital letters, lower-case letters and digits, lays the window
    // out top to bottom (banner, instructions, version, file pickers, buttons), wires every button
    // and centres the packed window on the screen.
    MainDialog (final Rule cr,
                final Rule lr,
                final Rule dr)
    {
        super("Customer Data Scrambler");
        // Closing the window ends the whole program, the same as the Quit button.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        capitalrule = cr;
        lowercaserule = lr;
        digitsrule = dr;
        JPanel contents = new JPanel();
        contents.setLayout(new BoxLayout(contents,BoxLayout.Y_AXIS));
        setContentPane(contents);
        IPSPanel panel1 = new IPSPanel();
        contents.add(panel1);
        JPanel panel2 = new JPanel();
        panel2.setLayout(new FlowLayout(FlowLayout.CENTER,4,4));
        JLabel label2 = new JLabel("Customer Data Scrambler");
        Font f = label2.getFont();
        // The banner is four points larger than the default label font.
        label2.setFont(f.deriveFont((float)(f.getSize()+4)));
        panel2.add(label2);
        contents.add(panel2);
        JPanel panel3 = new JPanel();
        panel3.setLayout(new FlowLayout(FlowLayout.LEFT,4,4));
        JTextArea area = new JTextArea(3,45);
        area.setText("This program \"sanitizes\" customer-sensitive text inside AFP files.\n" +
                     "To use it:\n\n" +
                     "     • Select an input file (make sure you backup your original files)\n" +
                     "     • Select an output file\n" +
                     "     • Press the OK button to scramble the text");
        area.setEditable(false);
        area.setOpaque(false);
        panel3.add(area);
        contents.add(panel3);
        JPanel versionpanel = new JPanel();
        versionpanel.setLayout(new FlowLayout(FlowLayout.RIGHT,1,1));
        JLabel versionlabel = new JLabel("v." + HideText2.getHVersion() + " ");
        versionlabel.setFont(new Font("dialog",Font.ITALIC,9));
        versionpanel.add(versionlabel);
        contents.add(versionpanel);
        JPanel panel4 = new JPanel();
        panel4.setBorder(BorderFactory.createEtchedBorder());
        panel4.setLayout(new FlowLayout(FlowLayout.CENTER,4,4));
        contents.add(panel4);
        JPanel mainpanel = new JPanel();
        // MainPanelLayout pairs components in add order, so each label must be added directly
        // before its button to land in the same row.
        mainpanel.setLayout(new MainPanelLayout());
        panel4.add(mainpanel);
        mainpanel.add(new JLabel("Input file:"));
        mainpanel.add(infilebutton);
        mainpanel.add(new JLabel("Output file:"));
        mainpanel.add(outfilebutton);
        optionsbutton.addActionListener(new ActionListener()
        {
            public void actionPerformed (final ActionEvent e)
            {
                // The dialog is seeded with the present settings; when getOK is false after it
                // closes, the method returns and every field keeps its old value.
                final OptionsDialog dlog
                    = new OptionsDialog(MainDialog.this,
                                        true,
                                        capitalrule,
                                        lowercaserule,
                                        digitsrule,
                                        deleteioca,
                                        deleteim,
                                        gocamode,
                                        scramblebcoca,
                                        scramblenop,
                                        scrambletle,
                                        cache,
                                        exclude,
                                        seed);
                dlog.setVisible(true);
                if (!dlog.getOK())
                {
                    return;
                }
                capitalrule = dlog.getCapitalRule();
                lowercaserule = dlog.getLowerCaseRule();
                digitsrule = dlog.getDigitsRule();
                deleteioca = dlog.getDeleteIOCA();
                deleteim = dlog.getDeleteIM();
                gocamode = dlog.getGOCAMode();
                scramblebcoca  = dlog.getScrambleBCOCA();
                scramblenop = dlog.getScrambleNOP();
                scrambletle = dlog.getScrambleTLE();
                cache = dlog.getCache();
                exclude = dlog.getExclude();
                seed = dlog.getSeed();
            }
            });
        mainpanel.add(new JLabel("Advanced options:"));
        mainpanel.add(optionsbutton);
        JPanel buttonpanel = new JPanel();
        buttonpanel.setLayout(new FlowLayout(FlowLayout.CENTER,4,4));
        buttonpanel.add(scramblebutton);
        buttonpanel.add(Box.createHorizontalStrut(8));
        buttonpanel.add(helpbutton);
        buttonpanel.add(Box.createHorizontalStrut(8));
        buttonpanel.add(licensebutton);
        buttonpanel.add(Box.createHorizontalStrut(8));
        buttonpanel.add(quitbutton);
        contents.add(buttonpanel);
        scramblebutton.addActionListener(new ActionListener()
        {
            public void actionPerformed (final ActionEvent e)
            {
                doScramble();
            }
        });
        // Starts disabled; checkButtons enables it once both an input and an output file are
        // chosen.
        scramblebutton.setEnabled(false);
        helpbutton.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent e) {
				try {
	                // The wait cursor covers the building of HelpDialog; the finally block
	                // restores the default cursor whether the page loads or an IOException is only
	                // printed.
	                setCursor (Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					HelpDialog help = new HelpDialog(MainDialog.this,
							"Customer Data Scrambler", "hidetext.html");
					help.setVisible(true);
				} catch (IOException x) {
					x.printStackTrace();
				} finally {
					setCursor (Cursor.getDefaultCursor());
				}
			}
        });
        licensebutton.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent e) {
				try {
	                setCursor (Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					HelpDialog help = new HelpDialog(MainDialog.this,
							"Customer Data Scrambler", 
					"/com/fenlavik/testtools/license.html");
					help.setVisible(true);
				} catch (IOException x) {
					x.printStackTrace();
				} finally {
					setCursor (Cursor.getDefaultCursor());
				}
			}
        });
        quitbutton.addActionListener(new ActionListener()
        {
            public void actionPerformed (final ActionEvent e)
            {
                dispose();
                System.exit(0);
            }
        });
        pack();
        // Centres the packed window: on a 1920x1080 screen a 600x400 window is placed at
        // (660,340).
        Dimension scrnsize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension dlogsize = getSize();
        setLocation((scrnsize.width-dlogsize.width)/2,
                    (scrnsize.height-dlogsize.height)/2);
    }


    // Reacts to a change in either file picker by limiting the picker that did not fire to the
    // family of the one that did: no file gives ALL, .pdf gives PDF, .ipds or .ipd gives IPDS, and
    // anything else gives AFP. For example, choosing in.ipd as input limits the output picker to
    // IPDS.
    private void checkButtons (final ItemEvent e)
    {
        // Only the two HtFileButton objects receive this listener, so the cast holds; any source
        // other than infilebutton is treated as the output picker.
        HtFileButton sourcebutton = (HtFileButton)e.getSource();
        File infile = infilebutton.getFile();
        File outfile = outfilebutton.getFile();
        if (sourcebutton==infilebutton)
        {
            if (infile==null)
            {
                outfilebutton.setTypes(HtFileButton.Types.ALL);
            }
            else if (infile.getName().endsWith(".pdf"))
            {
                outfilebutton.setTypes(HtFileButton.Types.PDF);
            }
            else if (infile.getName().endsWith(".ipds") || infile.getName().endsWith(".ipd"))
            {
                outfilebutton.setTypes(HtFileButton.Types.IPDS);
            }
            else
            {
                outfilebutton.setTypes(HtFileButton.Types.AFP);
            }
        }
        else
        {
            if (outfile==null)
            {
                infilebutton.setTypes(HtFileButton.Types.ALL);
            }
            else if (outfile.getName().endsWith(".pdf"))
            {
                infilebutton.setTypes(HtFileButton.Types.PDF);
            }
            else if (outfile.getName().endsWith(".ipds") || outfile.getName().endsWith(".ipd"))
            {
                infilebutton.setTypes(HtFileButton.Types.IPDS);
            }
            else
            {
                infilebutton.setTypes(HtFileButton.Types.AFP);
            }
        }
        // Options are re-enabled first and then turned off if either side is a PDF, so clearing a
        // PDF choice brings them back.
        optionsbutton.setEnabled(true);
        if (infile!=null&&infile.getName().endsWith(".pdf"))
        {
            optionsbutton.setEnabled(false);
        }
        if (outfile!=null&&outfile.getName().endsWith(".pdf"))
        {
            optionsbutton.setEnabled(false);
        }
        // Scramble is enabled only while both pickers hold a file.
        scramblebutton.setEnabled((infilebutton.getFile()!=null)
                                  &&
                                  (outfilebutton.getFile()!=null));
    }


    // Runs when Scramble is pressed, which checkButtons allows only with both files set, so infile
    // and outfile are non-null here.
    private void doScramble ()
    {
        setCursor (Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        final File infile = infilebutton.getFile();
        final File outfile = outfilebutton.getFile();
        // Rules come in a fixed order: digits, capitals, lower case, then punctuation built with
        // Rule.NOCHANGE. This one list object is passed for every text kind the handler takes.
        final ArrayList<Rule> rulemap = new ArrayList<Rule>();
        rulemap.add(digitsrule);
        rulemap.add(capitalrule);
        rulemap.add(lowercaserule);
        rulemap.add(new Rule(IHideText.PUNC,Rule.NOCHANGE,null,0));
        // NOP and TLE text is included only when enabled in the options; otherwise the handler
        // gets location 0 and a null rule list for it.
        final int noplocation = scramblenop?IHideText.DOCUMENT:0;
        final ArrayList<Rule> nopmap = scramblenop?rulemap:null;
        final int tlelocation = scrambletle?IHideText.DOCUMENT:0;
        final ArrayList<Rule> tlemap = scrambletle?rulemap:null;
        final String inname = infile.getName();
        final IHandler handler;
        // The handler is picked by input name alone; any name not ending in pdf, .ipds or .ipd
        // goes to AFPHandler.
        if (inname.endsWith("pdf"))
        {
            handler = new PDFHandler(infile,outfile,rulemap,cache,exclude,seed);
        }
        else if (inname.endsWith(".ipds") || inname.endsWith(".ipd"))
        {
            // Takes the same settings as the AFP branch below, except the third argument, which is
            // false here and true there.
            handler = new IPDSHandler(infile,
                                      outfile,
                                      false,
                                      0,
                                      deleteioca,
                                      deleteim,
                                      gocamode,
                                      scramblebcoca,
                                      IHideText.RESOURCES|IHideText.DOCUMENT,
                                      rulemap,
                                      "CP500",
                                      IHideText.RESOURCES|IHideText.DOCUMENT,
                                      rulemap,
                                      "CP500",
                                      noplocation,
                                      nopmap,
                                      "CP500",
                                      tlelocation,
                                      tlemap,
                                      "CP500",
                                      cache,
                                      exclude,
                                      seed);
        }
        else
        {
            handler = new AFPHandler(infile,
                                     outfile,
                                     true,
                                     0,
                                     deleteioca,
                                     deleteim,
                                     gocamode,
                                     scramblebcoca,
                                     IHideText.RESOURCES|IHideText.DOCUMENT,
                                     rulemap,
                                     "CP500",
                                     IHideText.RESOURCES|IHideText.DOCUMENT,
                                     rulemap,
                                     "CP500",
                                     noplocation,
                                     nopmap,
                                     "CP500",
                                     tlelocation,
                                     tlemap,
                                     "CP500",
                                     cache,
                                     exclude,
                                     seed);
        }
        //
        // Process the file.
        //
        final HtTask task = new HtTask(inname,true);
        final ProgressDialog pdialog = new ProgressDialog(this,task);
        // Processing runs off the event thread. An IOException is printed, reported in a message
        // box and turned into a cancel, which makes doScramble skip the summary.
        new Thread(new Runnable()
        {
            @Override
			public void run ()
            {
                try
                {
					handler.process(task);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    JOptionPane.showMessageDialog(null,
                                                  "I/O Exception processing " +
                                                  infile.getName() +
                                                   ": " +
                                                  e.getMessage());
                    task.cancel();
                }
            }
        }).start();
        // ProgressDialog also runs as its own Runnable on a separate thread while it is shown.
        new Thread(pdialog).start();
        pdialog.setVisible(true);

        setCursor (Cursor.getDefaultCursor());
        // The cancel state is read only after setVisible on the progress dialog returns; a
        // cancelled or failed run shows no summary.
        if (task.isCanceled())
        {
            return;
        }
        showSummaryDialog(handler);
    }


    // Writes the handler's summary into a read-only monospaced text area and shows it in a Summary
    // dialog. A Results button is offered only when the handler returned at least one key; picking
    // it opens the table, while OK or closing the window does nothing more.
    private void showSummaryDialog (final IHandler handler)
    {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        handler.summarize(pw);
        pw.flush();
        final JTextArea area = new JTextArea(sw.toString());
        area.setFont(new Font("monospaced",Font.PLAIN,15));
        area.setEditable(false);
        area.setOpaque(false);
        //
        // Display the results in a dialog.
        //
        final String[] keys = handler.getKeys();
        final String[] values = handler.getValues();
        final Object[] options;
        if (keys.length>0)
        {
            options = new String[] {RESULTS,"OK"};
        }
        else
        {
            options = new String[] {"OK"};
        }
        final JOptionPane summarypane
            = new JOptionPane(area,
                              JOptionPane.INFORMATION_MESSAGE,
                              JOptionPane.DEFAULT_OPTION,
                              null,
                              options,
                              "OK");
        final JDialog summarydlog = summarypane.createDialog(this,"Summary");
        summarydlog.setVisible(true);
        // getValue gives the chosen option object, or null when the window was closed without a
        // choice, so RESULTS.equals is used rather than selected.equals.
        final Object selected = summarypane.getValue();
        summarydlog.dispose();

        if (RESULTS.equals(selected))
		{
            showResultsDialog(keys,values); // Results
        }
    }


    // Shows each key next to its value in a read-only two-column table inside a scroll pane.
    // values must have at least as many entries as keys, since both are read at the same index.
    private void showResultsDialog (final String[] keys,
                                    final String[] values)
    {
        //
        // Create a table for the key - value pairs.
        //
        final JPanel rpanel = new JPanel();
        rpanel.setLayout(new BorderLayout());
        final JPanel toppanel = new JPanel();
        toppanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        // Only the heading text depends on the count; the rows below are built from every key.
        if (keys.length<1000)
        {
            toppanel.add(new JLabel("The list of all " +
                                    keys.length +
                                    " input and output strings:"));
        }
        else
        {
            toppanel.add(new JLabel("A list of the first 1000 input and output strings:"));
        }
        rpanel.add(toppanel,BorderLayout.NORTH);
        Object rowdata[][] = new Object[keys.length][2];
        for (int i=0;i<keys.length;i++)
        {
            rowdata[i][0] = keys[i];
            rowdata[i][1] = values[i];
        }
        // isCellEditable returns false, so the table can be browsed and selected but never edited.
        final JTable table = new JTable(rowdata,new String[] {"Input","Output"})
        {
            @Override
			public boolean isCellEditable (final int row, final int col)
            {
                return false;
            }
        };
        final JScrollPane scroll = new JScrollPane(table);
        rpanel.add(scroll,BorderLayout.CENTER);
        final JOptionPane resultpane = new JOptionPane(rpanel,
                                                       JOptionPane.PLAIN_MESSAGE,
                                                       JOptionPane.DEFAULT_OPTION);
        final JDialog dlog2 = resultpane.createDialog(this,"Summary");
        dlog2.setVisible(true);
    }
}
