// Stand-in for the IDE platform's JBLabel: a label.
package com.intellij.ui.components;

import javax.swing.JLabel;

public class JBLabel extends JLabel {
}
