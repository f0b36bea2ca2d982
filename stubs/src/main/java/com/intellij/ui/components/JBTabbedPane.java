// Stand-in for the IDE platform's JBTabbedPane: a Swing tabbed pane.
package com.intellij.ui.components;

import javax.swing.JTabbedPane;

public class JBTabbedPane extends JTabbedPane {
}
