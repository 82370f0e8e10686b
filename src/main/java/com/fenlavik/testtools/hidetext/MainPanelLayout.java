/*
 * Lays out components in two columns filled row by row in add order: entries 2i and 2i+1 form row
 * i. In each row the left entry is right-aligned, the right entry is left-aligned, and both are
 * centred vertically. Sizes are recomputed from preferred sizes on every call, so nothing is
 * cached, and the minimum, preferred and maximum sizes are the same.
 */
package com.fenlavik.testtools.hidetext;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.ArrayList;

/**
 * A LayoutManager2 for laying out the MainDialog's panel.
 * This is sort of like a 2-column GridBagLayout, but it only
 * allows components to be added in row/column order.
 *
 */
class MainPanelLayout implements LayoutManager2
{
    /**
     * Margins surround the grid inside the container insets; the gaps separate the two columns and
     * consecutive rows.
     */
    private static final int HMARGIN = 2;
    private static final int VMARGIN = 2;
    private static final int HGAP = 4;
    private static final int VGAP = 3;
    /**
     * The order of this list defines the grid; removing a component shifts every later one back by
     * one slot.
     */
    private ArrayList<Component> comps = new ArrayList<Component>();


    /**
     * The name is ignored; both add methods only append.
     */
    public void addLayoutComponent (final String name, final Component comp)
    {
        addLayoutComponent(comp,name);
    }


    public void addLayoutComponent (final Component comp,
                                    final Object constraints)
    {
        comps.add(comp);
    }


    public void removeLayoutComponent (final Component comp)
    {
        comps.remove(comp);
    }


    /**
     * A row's height is the taller preferred height of its two cells.
     */
    private int getRowHeight (final int irow)
    {
        final Component c1 = comps.get(2*irow);
        final Component c2 = comps.get(2*irow+1);
        final Dimension d1 = c1.getPreferredSize();
        final Dimension d2 = c2.getPreferredSize();
        return Math.max(d1.height,d2.height);
    }


    /**
     * Returns the widest preferred width among the cells of that column. With an odd count, the
     * last component falls in no row and is never sized.
     */
    private int getColumnWidth (final int icol)
    {
        final int ncomp = comps.size();
        final int nrows = ncomp/2;
        int width = 0;
        for (int i=0;i<nrows;i++)
        {
            final Component c = comps.get(2*i+icol);
            final Dimension d = c.getPreferredSize();
            if (d.width>width)
            {
                width = d.width;
            }
        }
        return width;
    }


    /**
     * Example with no insets, rows 20, 24 and 20 high and columns 80 and 120 wide: height is 2*3
     * gaps + 2*2 margin + 64 = 74, and width is 80 + 4 + 120 + 4 = 208. With no components the gap
     * term becomes -3, so height is the insets plus 1.
     */
    public Dimension preferredLayoutSize (final Container parent)
    {
        final int ncomp = comps.size();
        final int nrows = ncomp/2;
        final Insets insets = parent.getInsets();
        int height = insets.top+
                     insets.bottom+
                     (nrows-1)*VGAP+
                     2*VMARGIN;
        for (int i=0;i<nrows;i++)
        {
            height += getRowHeight(i);
        }
        int width = insets.left+
                    getColumnWidth(0)+
                    HGAP+
                    getColumnWidth(1)+
                    insets.right+
                    2*HMARGIN;
        return new Dimension(width,height);
    }


    public Dimension minimumLayoutSize (final Container parent)
    {
        return preferredLayoutSize(parent);
    }


    public Dimension maximumLayoutSize (final Container parent)
    {
        return preferredLayoutSize(parent);
    }


    public void layoutContainer (final Container parent)
    {
        // Holds the AWT tree lock while setting bounds, so the component tree does not change
        // during layout.
        synchronized (parent.getTreeLock())
        {
            final int ncomp = comps.size();
            final int nrows = ncomp/2;
            final Insets insets = parent.getInsets();
            int top = insets.top+VMARGIN;
            for (int irow=0;irow<nrows;irow++)
            {
                final int rowheight = getRowHeight(irow);
                int x = insets.left+HMARGIN;
                for (int i=0;i<2;i++)
                {
                    final Component c = comps.get(2*irow+i);
                    final Dimension d = c.getPreferredSize();
                    final int y;
                    if (d.height<rowheight)
                    {
                        // A shorter cell is centred: a 20-pixel cell in a 24-pixel row starts 2
                        // pixels below the row top.
                        y = top+(rowheight-d.height)/2;
                    }
                    else
                    {
                        y = top;
                    }
                    final int colwidth = getColumnWidth(i);
                    if (i==0)
                    {
                        // The left column is right-aligned: a 60-wide label in an 80-wide column
                        // starts 20 pixels in.
                        c.setBounds(x+colwidth-d.width,y,d.width,d.height);
                    }
                    else
                    {
                        c.setBounds(x,y,d.width,d.height);
                    }
                    // Advancing by the full column width plus the gap makes the second column
                    // start at the same x in every row.
                    x += HGAP+colwidth;
                }
                top += VGAP+rowheight;
            }
        }
    }


    public float getLayoutAlignmentX (final Container target)
    {
        return 0;
    }


    public float getLayoutAlignmentY (final Container target)
    {
        return 0;
    }


    /**
     * There is nothing to clear, because no sizes are cached.
     */
    public void invalidateLayout (final Container target)
    {
    }
}
