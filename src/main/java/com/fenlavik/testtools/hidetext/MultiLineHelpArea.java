/*
 * Read-only, transparent editor pane that shows help text as HTML or plain text in a fixed
 * 11-point sans-serif font.
 */
package com.fenlavik.testtools.hidetext;

import java.awt.Font;

import javax.swing.JEditorPane;

/**
 * A class for displaying multiple lines of help information.
 *
 */
class MultiLineHelpArea extends JEditorPane
{
    private static final Font FONT = new Font("sansserif",Font.PLAIN,11);


    MultiLineHelpArea (final int rows, final int cols, final boolean html, final String text)
    {
    	// The content type is set before setText so the text is parsed in that format; null text
    	// leaves the pane empty.
    	if (html)
    		setContentType("text/html");
    	else
    		setContentType("text/plain");
    	if (text != null)
    		setText(text);
        setEditable(false);
        setOpaque(false);
        // Makes the pane render its text in the font set below rather than in the document's own
        // default.
        putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES,Boolean.TRUE);
        setFont(FONT);
    }
}
