/*
 * Builds a modal Swing dialog that collects the text-hiding options on four tabs and lets the
 * caller read the choices back after it closes. The constructor sets up the three character-class
 * selector panels, then init lays out the tabs, wires the buttons and queues a first preview. A
 * live preview stays in step with the controls: edits to the sample text, the seed, the exclusion
 * list, the cache box or any selector panel all call scrambleSample. That method rebuilds three
 * Rules from the panels and scrambles the sample on the event thread. The getters read the widget
 * state directly, and the three Rule getters return null unless the dialog was closed with OK.
 */
package com.fenlavik.testtools.hidetext;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.NumberFormat;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class OptionsDialog extends JDialog
    {
    /**
     * Vertical gap in pixels placed between the rows of the objects tab.
     */
    private static final int VGAP = 6;
    
    private final JTabbedPane tabbedpane = new JTabbedPane();
    
    private final JPanel textpanel = new JPanel();
    private final JPanel objectspanel = new JPanel();
    private final JPanel otherpanel = new JPanel();
    private final JPanel advancedpanel = new JPanel();
    private final JTextArea excludearea = new JTextArea(5,25);
    private final JTextField seedfield = new JTextField(5);
    /**
     * Two-line help text under the seed field; the seed caret listener switches it between the two
     * SEEDHELPS entries.
     */
    private final MultiLineHelpArea seedhelp = new MultiLineHelpArea(2, 25, false, null);
    
    private final SelectorPanel2 capitalpanel;
    private final SelectorPanel2 lowercasepanel;
    private final SelectorPanel2 digitspanel;
    
    private final JTextArea inputarea = new JTextArea(6,28);
    private final JTextArea outputarea = new JTextArea(6,28);
    
    private final HtCheckbox scramblenop = new HtCheckbox(
        "Scramble NOP Data",
        "This option scrambles data within MO:DCA No Operation (NOP) commands.\n" +
        "Any kind of data can appear in these commands, but they are occasionally\n" + 
        "are used to mark a page or page group with a customer name or number.");
    
    private final HtCheckbox deleteioca = new HtCheckbox(
        "Delete IOCA Images",
        "Replaces IOCA images with an empty placeholder box.");

    private final HtCheckbox deleteim = new HtCheckbox(
        "Delete IM Images",
        "Replaces IM images with a gray placeholder box.");

    private final HtCheckbox scramblebcoca = new HtCheckbox(
        "Scramble BCOCA Bar Codes",
        "This option scrambles data within BCOCA bar codes.  Some bar codes\n" +
        "can contain names or account numbers.");
    
    /**
     * GOCAOPTIONS and GOCAHELPS are parallel arrays, so entry i of one goes with entry i of the
     * other. The order matters: createObjectsPanel indexes GOCAOPTIONS by gocamode-1, and
     * getGOCAMode compares the combo selection against entries 0 and 1.
     */
    private static final String[] GOCAOPTIONS =
        new String[]
            {
            "Scramble GOCA Text",
            "Scramble GOCA Graphics",
            "Delete GOCA Graphics",
            };
    
    private static final String[] GOCAHELPS =
        new String[]
            {
            "This option scrambles text within GOCA graphics.  GOCA graphics can be used\n" +
            "for line drawings such as bar charts and pie charts; the labels on these charts\n" +
            "might contain sensitive information such as account balances.",
            "This option scrambles GOCA graphics.  GOCA graphics can be used for line drawings\n" +
            "such as bar charts and pie charts.  This option attempts to jigger the positions and\n" +
            "sizes of boxes, lines and arcs.",
            "This option deletes all GOCA graphics entirely, leaving just an empty placeholder\n" +
            "box.  Note that checking this option will likely change the structure and\n" +
            "complexity of the AFP file.",
            };
    
    private final HtCheckAndComboBox scramblegoca = new HtCheckAndComboBox(
        "GOCA Graphics", GOCAOPTIONS, GOCAHELPS );

    private final HtCheckbox scrambletle = new HtCheckbox(
        "Scramble TLE Data",
        "This option scrambles all data within MO:DCA Tag Logical Element (TLE)\n" +
        "commands.  These are used in document indexing, and are often used to\n" +
        "associate pages or page groups with a customer name or account number.");

    private final HtCheckbox cachebox = new HtCheckbox(
        "Cache Scrambled Words",
        "The first occurrence of a word (or string of digits) is scrambled normally;\n" +
        "subsequent occurrences will use the same scrambled text; this ensures that\n" +
        "(for example) names that appear in text, a TLE and a bar code are all scrambled\n" +
        "the same way.");

    /**
     * Entry 0 is shown while the seed field is empty or holds no positive number; entry 1 is shown
     * once it parses to a positive long.
     */
    private static final String[] SEEDHELPS =
        {
        "If the random number seed is not specified, then the same input file will be scrambled\n" +
        "differently every time.",
        
        "If the random number seed is specified, then the same input file will be scrambled the\n" +
        "same way every time."
        };

    
    private final JButton okbutton = new JButton("OK");
    private final JButton cancelbutton = new JButton("Cancel");
    private final JButton helpbutton = new JButton("Help");
    
    /**
     * Re-entry guard for the preview. It is true while the output area is being rewritten, so the
     * caret events that rewrite fires do not queue yet another preview.
     */
    private boolean isAdjusting = false;
    /**
     * Set only by the OK and Cancel buttons. Closing the window any other way leaves it as it was,
     * which is false from the start.
     */
    private boolean ok = false;
    
    /**
     * One listener shared by the seed field, the sample input, the output area and the exclusion
     * list, so any caret change in them reruns the preview.
     */
    private final CaretListener caretlistener =
        new CaretListener()
            {
            public void caretUpdate(CaretEvent e)
                {
                scrambleSample();
                }
            };

    /**
     * The three selector panels are assigned before init runs because createTextPanel adds them to
     * the layout and attaches listeners to them, and the first scrambleSample reads their state.
     * The final true makes the dialog modal.
     */
    OptionsDialog(
            Frame parent,
            boolean logo,
            Rule capitalrule, Rule lowercaserule, Rule digitsrule,
            boolean xioca, boolean xim, int gocamode, boolean sbcoca,
            boolean snop,
            boolean stle,
            boolean cache,
            String[] exclude,
            long seed)
        {
        super(parent, "Advanced Options", true);
        capitalpanel = new SelectorPanel2(capitalrule);
        lowercasepanel = new SelectorPanel2(lowercaserule);
        digitspanel = new SelectorPanel2(digitsrule);
        init(logo, xioca, xim, gocamode, sbcoca, snop, stle, cache, exclude, seed);
        }

    /**
     * Public form with no owner frame; it passes null as the parent and otherwise forwards every
     * argument unchanged.
     */
    public OptionsDialog(
            boolean logo,
            Rule capitalrule, Rule lowercaserule, Rule digitsrule,
            boolean xioca, boolean xim, int gocamode, boolean sbcoca,
            boolean snop,
            boolean stle,
            boolean cache,
            String[] exclude,
            long seed)
        {
        this(null, logo, capitalrule, lowercaserule, digitsrule, xioca, xim, gocamode, sbcoca, snop, stle, cache, exclude, seed);
        }
    
    private void init(
            boolean logo,
            boolean xioca, boolean xim, int gocamode, boolean sbcoca,
            boolean snop,
            boolean stle,
            boolean cache,
            String[] exclude,
            long seed)
        {
        // The tabs are built in a different order from their display order. Display order is set
        // by the addTab calls above them, not by which create method runs first.
        JPanel contents = new JPanel();
        contents.setLayout(new BoxLayout(contents, BoxLayout.Y_AXIS));
        
        textpanel.setLayout(new BoxLayout(textpanel, BoxLayout.Y_AXIS));
        objectspanel.setLayout(new BoxLayout(objectspanel, BoxLayout.Y_AXIS));
        otherpanel.setLayout(new BoxLayout(otherpanel, BoxLayout.Y_AXIS));
        advancedpanel.setLayout(new BoxLayout(advancedpanel, BoxLayout.Y_AXIS));
        
        setContentPane(contents);
        
        // The optional logo panel sits above the tabs in the vertical box.
        if( logo )
            contents.add(new IPSPanel());
        
        contents.add(tabbedpane);
        tabbedpane.addTab("Objects", objectspanel);
        tabbedpane.addTab("Scrambling Options", otherpanel);
        tabbedpane.addTab("Text Options", textpanel);
        tabbedpane.addTab("Advanced Options", advancedpanel);
        
        createTextPanel();
        createObjectsPanel(xioca, xim, gocamode, sbcoca, snop, stle);
        createOtherPanel(cache, seed);
        createAdvancedPanel(exclude);
        
        JPanel buttonpanel = new JPanel();
        buttonpanel.setLayout(new FlowLayout(FlowLayout.CENTER, 4, 4));
        buttonpanel.add(okbutton);
        buttonpanel.add(cancelbutton);
        buttonpanel.add(helpbutton);
        contents.add(buttonpanel);
        
        // OK records acceptance before disposing, so getOK and the Rule getters see true once the
        // modal dialog returns control to the caller.
        okbutton.addActionListener(
            new ActionListener()
                {
                public void actionPerformed(ActionEvent e)
                    {
                    ok = true;
                    dispose();
                    }
                });
        
        cancelbutton.addActionListener(
            new ActionListener()
                {
                public void actionPerformed(ActionEvent e)
                    {
                    ok = false;
                    dispose();
                    }
                });

        helpbutton.addActionListener(
            new ActionListener()
                {
                public void actionPerformed(ActionEvent e)
                    {
                    // The wait cursor is shown while the help dialog is built. The finally block
                    // restores the default cursor even when loading the help page throws
                    // IOException.
                    try
                        {
                        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        HelpDialog help = new HelpDialog(OptionsDialog.this, "Hide Text", "options.html");
                        help.setVisible(true);
                        }
                    catch( IOException x )
                        {
                        x.printStackTrace();
                        }
                    finally
                        {
                        setCursor(Cursor.getDefaultCursor());
                        }
                    }
                });

        // Queues the first preview so the output area is filled before the dialog is shown.
        scrambleSample();
        
        pack();
        // Centres the dialog on the screen after pack has fixed its size. For example, a 1920x1080
        // screen and a 600x500 dialog give the location (660, 290).
        Dimension scrnsize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension dlogsize = getSize();
        setLocation( (scrnsize.width-dlogsize.width)/2, (scrnsize.height-dlogsize.height)/2 );
        }
    
    /**
     * gocamode 0 leaves the GOCA box unchecked. Values 1 to 3 pick GOCAOPTIONS[gocamode-1], which
     * is the inverse of getGOCAMode.
     */
    private void createObjectsPanel(boolean xioca, boolean xim, int gocamode, boolean sbcoca, boolean snop, boolean stle)
        {
        JPanel titlepanel = new JPanel();
        titlepanel.setLayout(new FlowLayout(FlowLayout.CENTER, 4, 4));
        JLabel label = new JLabel("Object Handling");
        Font f = label.getFont();
        // Title font is the default label size plus four points, for example 12 becomes 16.
        label.setFont(f.deriveFont((float) (f.getSize() + 4)));
        titlepanel.add( label );
        objectspanel.add(titlepanel);
        
        JPanel descpanel = new JPanel();
        descpanel.setLayout(new FlowLayout(FlowLayout.LEFT, 4, 4));

        JTextArea area2 = new JTextArea(2,36);
        area2.setText("This panel controls how non-text objects are handled inside an AFP file.");
        area2.setEditable(false);
        area2.setOpaque(false);

        descpanel.add(area2);
        objectspanel.add(descpanel);
        
        objectspanel.add(Box.createVerticalStrut(VGAP));
        objectspanel.add(scramblegoca);
        // A gocamode of 0 leaves the box unchecked; any other value checks it.
        scramblegoca.setSelected( gocamode != 0 );
        // The combo index and the named selection are both set from gocamode-1, but the named
        // selection is set only for modes 1 and 2.
        if( gocamode > 0 ) scramblegoca.setSelectedIndex( gocamode-1 );
        if( gocamode >= 1 && gocamode <= 2 )
            scramblegoca.setSelection( GOCAOPTIONS[gocamode-1] );

        objectspanel.add( scramblebcoca );
        scramblebcoca.setSelected(sbcoca);
        
        objectspanel.add(Box.createVerticalStrut(VGAP));
        objectspanel.add( scrambletle );
        scrambletle.setSelected(stle);

        objectspanel.add(Box.createVerticalStrut(VGAP));
        objectspanel.add( scramblenop );
        scramblenop.setSelected(snop);

        objectspanel.add(Box.createVerticalStrut(VGAP));
        objectspanel.add( deleteioca );
        deleteioca.setSelected(xioca);

        objectspanel.add(Box.createVerticalStrut(VGAP));
        objectspanel.add( deleteim );
        deleteim.setSelected(xim);

        objectspanel.add(Box.createVerticalStrut(VGAP));
        }
    
    /**
     * Builds the scrambling tab: a description, the cache checkbox, then the seed field with its
     * help text below it.
     */
    private void createOtherPanel(boolean cache, long seed)
        {
        JPanel titlepanel = new JPanel();
        titlepanel.setLayout(new FlowLayout(FlowLayout.CENTER, 4, 4));
        JLabel label3 = new JLabel("Other Options");
        Font f = label3.getFont();
        label3.setFont(f.deriveFont((float) (f.getSize() + 4)));
        titlepanel.add( label3 );
        otherpanel.add(titlepanel);
        
        JPanel descpanel = new JPanel();
        descpanel.setLayout(new FlowLayout(FlowLayout.LEFT, 4, 4));

        JTextArea area2 = new JTextArea(6,36);
        area2.setText(
            "Select whether scrambled strings should be remembered.  Snippets of text\n" +
            "(that is, any run of text that contains only letters or digits) will be initially\n" +
            "scrambled as normal; when the same snippet is encountered later, the same\n" +
            "scrambled text will be used.  This will ensure that the same text appearing in\n" +
            "multiple locations on the page (say, in text and a bar code) will be the same.");
        area2.setEditable(false);
        area2.setOpaque(false);

        descpanel.add(area2);
        otherpanel.add(descpanel);

        otherpanel.add(cachebox);
        cachebox.setSelected(cache);
        cachebox.setToolTipText("Re-use strings");
        
        otherpanel.add(Box.createVerticalStrut(32));        
        JPanel p2 = new JPanel();
        p2.setLayout(new FlowLayout(FlowLayout.LEFT));
        p2.add(new JLabel("Random number seed:"));
        p2.add(seedfield);
        // A seed of zero or less leaves the field empty, and the help text then shows the
        // non-repeatable message.
        if( seed > 0 ) seedfield.setText(Long.toString(seed));
        seedfield.setToolTipText("Set to non-zero for repeatable results");
        // Two caret listeners go on the seed field: the shared one reruns the preview, and the one
        // below updates the help text.
        seedfield.addCaretListener(caretlistener);
        seedfield.addCaretListener(
            new CaretListener()
                {
                public void caretUpdate(CaretEvent event)
                    {
                    // Starts from the unset message and switches only when the text parses to a
                    // positive long. So "", "0", "-5" and "12a" all keep entry 0, while "42" shows
                    // entry 1.
                    seedhelp.setText(SEEDHELPS[0]);
                    try
                        {
                        long n = Long.parseLong(seedfield.getText());
                        if( n > 0 )
                            seedhelp.setText(SEEDHELPS[1]);
                        }
                    catch( NumberFormatException e )
                        {
                        }
                    }
                });
        otherpanel.add(p2);

        seedhelp.setText(SEEDHELPS[0]);
        seedhelp.setEditable(false);
        seedhelp.setOpaque(false);
        otherpanel.add(seedhelp);
 
        otherpanel.add(Box.createVerticalStrut(100));        
        }

    /**
     * Builds the text tab: a description of the scrambling choices, a grid of labels and selector
     * panels for the three character classes, and the sample input and output areas used by the
     * preview.
     */
    private void createTextPanel()
        {
        JPanel titlepanel = new JPanel();
        titlepanel.setLayout(new FlowLayout(FlowLayout.CENTER, 4, 4));
        JLabel label = new JLabel("Text Options");
        Font f = label.getFont();
        label.setFont(f.deriveFont((float) (f.getSize() + 4)));
        titlepanel.add( label );
        textpanel.add(titlepanel);
        
        JPanel toppanel = new JPanel();
        toppanel.setLayout(new FlowLayout(FlowLayout.LEFT, 4, 4));

        JTextArea area = new JTextArea(6,36);
        area.setText(
            "Choose how input characters (upper case letters, lower case letters and digits)\n" +
            "get scrambled.  The options are: \n" +
            "     \u2022 \"No change\": characters are not scrambled\n" +
            "     \u2022 \"Fixed from text\": replace characters in sequence\n" +
            "     \u2022 \"Sampled from text\": choose random characters from text\n" +
            "     \u2022 \"Random from\": the selected types of characters\n" );
        area.setEditable(false);
        area.setOpaque(false);

        toppanel.add(area);
        textpanel.add(toppanel);

        JPanel cpanel = new JPanel();
        cpanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));

        JPanel p = new JPanel();
        p.setLayout(new MainPanelLayout());

        p.add(new JLabel("Upper-case letters:"));
        p.add(capitalpanel);

        p.add(new JLabel("Lower-case letters:"));
        p.add(lowercasepanel);

        p.add(new JLabel("Digits:"));
        p.add(digitspanel);

        p.add(Box.createVerticalStrut(16));

        p.add(Box.createVerticalStrut(16));

        p.add(new JLabel("Sample Text:"));
        p.add(new JScrollPane(inputarea));
        
        p.add(new JLabel("Output:"));
        p.add(new JScrollPane(outputarea));

        cpanel.add(p);
        textpanel.add(cpanel);
        
        Font font = new Font("sansserif", Font.PLAIN, 13);
        inputarea.setFont(font);
        inputarea.setLineWrap(true);
        inputarea.setWrapStyleWord(true);
        
        // The balance in the sample text is formatted in the default locale's currency, so the
        // preview sample differs from one locale to another.
        NumberFormat nf = NumberFormat.getCurrencyInstance();
        inputarea.setText(
            "John Philipp Emanuel Doe\n"+
            "2552 Main St., Unit 11-b\n"+
            "Boulder, CO 80301\n"+
            "\n"+
            "Account: 000182991-123-1\n"+
            "Account balance: "+nf.format(123.45) );
        inputarea.setSelectionStart(0);
        
        outputarea.setFont(font);
        outputarea.setLineWrap(true);
        outputarea.setWrapStyleWord(true);
        outputarea.setEditable(false);
        
        // The output area also carries the shared listener, but while the preview is writing to it
        // the isAdjusting flag makes those calls return at once.
        inputarea.addCaretListener(caretlistener);
        outputarea.addCaretListener(caretlistener);

        // Any change in a selector panel reruns the preview and enables OK only when all three
        // panels report valid data. This keeps invalid rules from being accepted.
        ChangeListener changelistener =
            new ChangeListener()
                {
                public void stateChanged(ChangeEvent e)
                    {
                    scrambleSample();
                    
                    okbutton.setEnabled(
                        capitalpanel.isValidData() &&
                        lowercasepanel.isValidData() &&
                        digitspanel.isValidData());
                    }
                };

        capitalpanel.addChangeListener(changelistener);
        lowercasepanel.addChangeListener(changelistener);
        digitspanel.addChangeListener(changelistener);
        
        cachebox.addActionListener(
            new ActionListener()
                {
                public void actionPerformed(ActionEvent e)
                    {
                    scrambleSample();
                    }
                });
        }
    
    /**
     * Builds the advanced tab with the exclusion list, which is filled one entry per line from the
     * exclude argument.
     */
    private void createAdvancedPanel( String[] exclude )
        {
        JPanel titlepanel = new JPanel();
        titlepanel.setLayout(new FlowLayout(FlowLayout.CENTER, 4, 4));
        JLabel label3 = new JLabel("Advanced Options");
        Font f = label3.getFont();
        label3.setFont(f.deriveFont((float) (f.getSize() + 4)));
        titlepanel.add( label3 );
        advancedpanel.add(titlepanel);
        
        JPanel descpanel = new JPanel();
        descpanel.setLayout(new FlowLayout(FlowLayout.LEFT, 4, 4));

        JTextArea area2 = new JTextArea(6,36);
        area2.setText(
            "On occasion it is necessary to preserve certain strings of text (for example, for\n" +
            "indexing purposes).  This panel sets which strings shouldn't be scrambled.");
        area2.setEditable(false);
        area2.setOpaque(false);

        descpanel.add(area2);
        advancedpanel.add(descpanel);
        
        // A null or empty array leaves the area blank. Otherwise each string is followed by a
        // newline, so {"Page", "^Total"} becomes "Page\n^Total\n".
        if( exclude != null && exclude.length > 0 )
            {
            StringBuilder buf = new StringBuilder();
            for( String s : exclude )
                buf.append(s).append('\n');
            excludearea.setText(new String(buf));
            }
        
        JPanel excludepanel = new JPanel();
        excludepanel.setLayout(new BorderLayout());
        excludepanel.setBorder(BorderFactory.createTitledBorder("Strings To Exclude"));
        excludepanel.add(new JScrollPane(excludearea), BorderLayout.CENTER);
        excludearea.setToolTipText("List phrases that should not be scrambled");
        
        MultiLineHelpArea excludehelp = new MultiLineHelpArea(4, 25, true,
            "<html><p>Any run of text that contains these strings will not be scrambled. Note:</p><br>" +
            " \u2022 A \"run\" consists of consecutive code points with no intervening PTOCA controls.<br> " +
            "\u2022 These strings are actually \"regular expressions\".  The string \"<tt>Page</tt>\" matches any run<br>"+
            "that contains the string \"Page\". The string \"<tt>^Page</tt>\" matches any run that starts with the<br>" +
            "string \"Page\". The string \"<tt>^Page 1$</tt>\" matches any run that is exactly the string \"Page 1\"." +
            "<br></html>");
        
        excludehelp.setEditable(false);
        excludehelp.setOpaque(false);
        excludepanel.add(excludehelp, BorderLayout.SOUTH);
        advancedpanel.add(excludepanel);

        advancedpanel.add(Box.createVerticalStrut(100));
        
        // Editing the exclusion list reruns the preview, so the effect of an exclusion on the
        // sample can be seen at once.
        excludearea.addCaretListener(caretlistener);
        }
    
    /**
     * Validity is checked once here so that no task is queued while a panel holds bad data. The
     * scrambling itself runs later on the event thread.
     */
    private void scrambleSample()
        {
        if( isAdjusting )
            return;

        if( !capitalpanel.isValidData() ||
            !lowercasepanel.isValidData() ||
            !digitspanel.isValidData() )
            {
            return;
            }

        // Scramble the sample on the event thread after pending events are handled
        SwingUtilities.invokeLater(
            new Runnable()
                {
                public void run()
                    {
                    // Validity is checked again when the task runs
                    if( !capitalpanel.isValidData() ||
                        !lowercasepanel.isValidData() ||
                        !digitspanel.isValidData() )
                        {
                        return;
                        }
                    
                    // This check and the setting of the flag both happen on the event thread.
                    // Caret events fired by setText and setSelection below therefore find
                    // isAdjusting set and return at once.
                    if( isAdjusting )
                        return;
                    isAdjusting = true;

                    // The preview builds its Rules from the same panel calls as the three public
                    // Rule getters, so the preview matches what the caller receives.
                    ArrayList<Rule> rules = new ArrayList<Rule>();

                    // The first Rule argument here must match the value used in the corresponding
                    // getter (UC, LC and DIGIT) so that the preview uses the same rules the caller
                    // receives.
                    rules.add(
                        new Rule(
                            IHideText.UC,
                            capitalpanel.getRelation(),
                            capitalpanel.getText(),
                            capitalpanel.getOutputClass()));
                    
                    rules.add(
                        new Rule(
                            IHideText.LC,
                            lowercasepanel.getRelation(),
                            lowercasepanel.getText(),
                            lowercasepanel.getOutputClass()));
                    
                    rules.add(
                        new Rule(
                            IHideText.DIGIT,
                            digitspanel.getRelation(),
                            digitspanel.getText(),
                            digitspanel.getOutputClass()));

                    // A new scrambler is made for every preview, so nothing carries over from
                    // earlier previews, and the cache box state is read fresh each time.
                    TextScrambler scrambler = new TextScrambler(cachebox.isSelected());

                    // When the seed field is empty or does not parse, the preview uses this fixed
                    // seed, so the same sample gives the same preview each time. getSeed instead
                    // reports 0 in those cases.
                    final long DEFAULT_SEED = 123456;
                    long seed;
                    if( seedfield.getText().length() > 0 )
                        {
                        try
                            {
                            seed = Long.parseLong(seedfield.getText());
                            }
                        catch( NumberFormatException e )
                            {
                            seed = DEFAULT_SEED;
                            }
                        }
                    else seed = DEFAULT_SEED;
                    
                    scrambler.setSeed(seed);

                    // The exclusions are read from the text area each time, so edits not yet
                    // confirmed with OK still affect the preview.
                    String input = inputarea.getText();
                    String[] exclude = getExclude();

                    String output;
                    // With exclusions set, the sample is handled line by line. Each line is either
                    // kept verbatim, when it matches, or scrambled on its own. All lines use the
                    // one scrambler object. The lines are joined with '\n', so a trailing newline
                    // in the input is dropped; for example, "A\nB\n" yields two lines joined by a
                    // single newline.
                    if( exclude != null )
                        {
                        StringBuilder buffer = new StringBuilder();
                        BufferedReader reader = new BufferedReader(new StringReader(input));
                        try
                            {
                            // first is true only on the first pass, so a separator goes before
                            // every line but the first.
                            for( boolean first = true; ; first = false )
                                {
                                String text = reader.readLine();
                                if( text == null ) break;
                                
                                if( !first )
                                    buffer.append('\n');
                                
                                if( !HideTextUtils.matches(text, exclude) )
                                    buffer.append(scrambler.scramble(text, rules));
                                else
                                    buffer.append(text);
                                }
                            }
                        catch( IOException e )
                            {
                            e.printStackTrace();
                            }

                        output = new String(buffer);
                        }
                    else
                        output = scrambler.scramble(inputarea.getText(), rules);
                    
                    // Resetting both selection ends to 0 puts the caret at the start, so the
                    // output area shows the top of the text. These calls fire the caret events
                    // that isAdjusting suppresses.
                    outputarea.setText(output);
                    outputarea.setSelectionStart(0);
                    outputarea.setSelectionEnd(0);
                    
                    isAdjusting = false;
                    }
                });
        }
    
    public boolean getOK()
        {
        return ok;
        }
    
    /**
     * Returns null unless the dialog was closed with OK. Otherwise it builds a new Rule from the
     * current upper-case panel state.
     */
    public Rule getCapitalRule()
        {
        if( !ok )
            return null;
        
        return
            new Rule(
                IHideText.UC,
                capitalpanel.getRelation(),
                capitalpanel.getText(),
                capitalpanel.getOutputClass());
        }
    
    public Rule getLowerCaseRule()
        {
        if( !ok )
            return null;
        
        return
            new Rule(
                IHideText.LC,
                lowercasepanel.getRelation(),
                lowercasepanel.getText(),
                lowercasepanel.getOutputClass());
        }
    
    public Rule getDigitsRule()
        {
        if( !ok )
            return null;
        
        return
            new Rule(
                IHideText.DIGIT,
                digitspanel.getRelation(),
                digitspanel.getText(),
                digitspanel.getOutputClass());
        }
    
    public boolean getDeleteIOCA()
        {
        return deleteioca.isSelected();
        }

    public boolean getDeleteIM()
        {
        return deleteim.isSelected();
        }

    /**
     * Returns 0 when the GOCA box is unchecked. Otherwise it maps the chosen option text to a
     * mode: the first option gives GOCATEXT, the second gives GOCACOMMANDS, and any other
     * selection gives GOCAEMPTY.
     */
    public int getGOCAMode()
        {
        if( !scramblegoca.isSelected() )
            return 0;
        if( scramblegoca.getSelection().equals(GOCAOPTIONS[0]) )
            return IHideText.GOCATEXT;
        if( scramblegoca.getSelection().equals(GOCAOPTIONS[1]) )
            return IHideText.GOCACOMMANDS;
        return IHideText.GOCAEMPTY;
        }
    
    public boolean getScrambleBCOCA()
        {
        return scramblebcoca.isSelected();
        }
    
    public boolean getScrambleNOP()
        {
        return scramblenop.isSelected();
        }

    public boolean getScrambleTLE()
        {
        return scrambletle.isSelected();
        }
    
    public boolean getCache()
        {
        return cachebox.isSelected();
        }
    
    /**
     * Returns one entry per non-blank line, kept untrimmed, or null when there is none. For
     * example, "Page\n   \n ^Total" gives {"Page", " ^Total"}, while an area holding only spaces
     * and newlines gives null.
     */
    String[] getExclude()
        {
        String s = excludearea.getText();
        BufferedReader reader = new BufferedReader(new StringReader(s));
        ArrayList<String> list = new ArrayList<String>();
        try
            {
            for( ;; )
                {
                String line = reader.readLine();
                if( line == null ) break;
                if( line.trim().length() > 0 )
                    list.add(line);
                }
            }
        catch( IOException e )
            {
            e.printStackTrace();
            }

        if( list.size() > 0 )
            return list.toArray(new String[list.size()]);
        return null;
        }
    
    /**
     * Returns the parsed seed, or 0 when the field is empty or not a valid long. For example, "42"
     * gives 42 and "4x" gives 0. Negative numbers are returned as they are.
     */
    long getSeed()
        {
        if( seedfield.getText().length() > 0 )
            {
            try
                {
                return Long.parseLong(seedfield.getText());
                }
            catch( NumberFormatException e )
                {
                return 0;
                }
            }
        return 0;
        }
    }
