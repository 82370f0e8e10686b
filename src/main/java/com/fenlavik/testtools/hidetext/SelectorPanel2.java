/*
 * Lets the user choose how one input character class maps to output, and reports each edit to
 * registered change listeners. The type combo's index doubles as the Rule relation value: it
 * switches a card panel between an empty card, a text field for fixed or sampled text, and an
 * output-class combo for the two random relations. The constructor preloads the controls from an
 * existing rule. Callers read the result back through getRelation, getText and getOutputClass, and
 * should check isValidData first.
 */
package com.fenlavik.testtools.hidetext;

import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

//======================================================================
//  A panel for selecting a relationship between 
//  an input character class and output text.
//======================================================================
class SelectorPanel2 extends JPanel {

    //  The different relationships
    private final static String[] TYPELABELS = {
                                       "No change",
                                       "Fixed from text:",
                                       "Sampled from text:",
                                       "Random from:",
                                       "Random (first-order):",
                                   };
    /**
     * Entry order must stay the same as Rule.NOCHANGE through Rule.RANDOM1 (0 to 4), because the
     * selected index is used directly as the relation.
     */
    private final JComboBox typecombo = new JComboBox(TYPELABELS);

    //  Swap slides when the type combo changes
    private final CardLayout cardlayout = new CardLayout();
    private final JPanel cardpanel = new JPanel();
    private final JTextField textfield = new JTextField();
    private final static String[] OUTPUTCLASSES = {
                                        "Letters",
                                        "Digits",
                                        "Upper-case letters",
                                        "Lower-case letters",
                                    };
    /**
     * The displayed names are passed unchanged to AbstractHideText.getClassIndex in
     * getOutputClass, so they must be names that method accepts.
     */
    private final JComboBox outputbox = new JComboBox(OUTPUTCLASSES);

    //========================================================
    //  Constructor
    //========================================================
    SelectorPanel2 (Rule rule) {

        //  Setup the panel
        setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        add(typecombo);
        add(cardpanel);
        cardpanel.setLayout(cardlayout);
        // Card names reuse the first three labels: the "Sampled from text:" card holds the
        // output-class combo and is shown for both random relations, not for sampling.
        cardpanel.add(new JPanel(), TYPELABELS[0]);
        cardpanel.add(textfield, TYPELABELS[1]);
        cardpanel.add(outputbox, TYPELABELS[2]);
        // Caret events come on every keystroke and on caret moves alone, so listeners may get
        // several events with no real change.
        textfield.addCaretListener(new CaretListener () {
           public void caretUpdate (CaretEvent e) {fireChangeEvent();}
        });
        outputbox.setMaximumRowCount(16);
        outputbox.addItemListener(new ItemListener () {
           public void itemStateChanged (ItemEvent e) {fireChangeEvent();}
        });

        //  Change the slides when the type combo changes
        typecombo.addItemListener(new ItemListener () {
           public void itemStateChanged (ItemEvent e) {
               int index = typecombo.getSelectedIndex();
               // Maps five relations onto three cards; for example, index 2 (sampled) shows the
               // text field card, and index 4 shows the output-class card.
               if (index == 0)
                   cardlayout.show(cardpanel, TYPELABELS[0]);
               else if ((index == 1) || (index == 2))
                   cardlayout.show(cardpanel, TYPELABELS[1]);
               else
                   cardlayout.show(cardpanel, TYPELABELS[2]);
               fireChangeEvent();

               //  Set tool tip text for this item
               if (index==0) typecombo.setToolTipText("Don't change the text");
               else if (index==1) typecombo.setToolTipText("Replace with text, in sequence");
               else if (index==2) typecombo.setToolTipText("Replace with text, randomly");
               else if (index==3) typecombo.setToolTipText("Pure random replacement");
               else if (index==4) typecombo.setToolTipText("Randomly replace letters based on letter frequencies");
            }
        });

        //  Set the initial starting value
        if (rule != null) {
            // Setting the index triggers the item listener above only when the index actually
            // changes. A NOCHANGE rule leaves index 0 selected, and the empty card shows because
            // it was added first.
            typecombo.setSelectedIndex(rule.getRelation());
            // Random rules have null text, so the field keeps its empty default for them.
            if (rule.getText() != null) textfield.setText(rule.getText());
            // On this uneditable combo, a class name missing from OUTPUTCLASSES leaves the first
            // entry selected.
            if (rule.getOClass() != 0) outputbox.setSelectedItem(AbstractHideText.getClassName(rule.getOClass()));
        }
    }

    //========================================================
    //  Manage change listeners so we can tell when anything
    //  in this panel changes
    //========================================================
    private ArrayList<ChangeListener> listeners = new ArrayList<ChangeListener> (1);

    void addChangeListener (ChangeListener listener) {
        listeners.add(listener);
    }

    void removeChangeListener (ChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * All listeners receive one shared event whose source is this panel. No event object is built
     * when nobody is listening.
     */
    private void fireChangeEvent () {
        if (listeners.size() > 0) {
            ChangeEvent ce = new ChangeEvent (this);
            for (int i = 0; i < listeners.size(); i++) {
                ChangeListener listener = listeners.get(i);
                listener.stateChanged(ce);
            }
        }
    }

    //========================================================
    //  Accessors to get out the relationship
    //========================================================
    int getRelation () {return typecombo.getSelectedIndex();}
    String getText () {
        // Returns null for the no-change and random relations, even if the hidden text field still
        // holds text from an earlier choice.
        return ((typecombo.getSelectedIndex() == Rule.FIXED) || (typecombo.getSelectedIndex() == Rule.SAMPLED)) ? textfield.getText() : null;
        }
    /**
     * The combo always has a selection, so this reads whichever class name is current, even when a
     * non-random relation is chosen.
     */
    int getOutputClass () {return AbstractHideText.getClassIndex((String)outputbox.getSelectedItem());}

    //========================================================
    //  Has the user provided us something meaningful?
    //========================================================
    boolean isValidData () {
        int index = typecombo.getSelectedIndex();
        // Only fixed and sampled need input. For example, index 1 with an empty field gives false,
        // while index 3 gives true whatever the field holds.
        return ((index == Rule.NOCHANGE) || (index == Rule.RANDOM0) || (index == Rule.RANDOM1)) ? true : (textfield.getText().length() > 0);
    }
}
