/*
 * Wraps a text label in a Swing tree node and keeps an icon beside it, which callers read back
 * through getIcon; the icon is fixed when the node is built.
 */
package com.quatetec.resultJ;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A tree node with a label and an icon, for the trees that list settings.
 */
public class IconNode extends DefaultMutableTreeNode {

    private final Icon icon;
    private static final long serialVersionUID = 1L;

    public IconNode(String label, Icon icon) {
        super(label);
        this.icon = icon;
    }

    public Icon getIcon() {
        return icon;
    }
}
