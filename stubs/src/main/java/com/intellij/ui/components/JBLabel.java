// Stand-in for the IDE platform's JBLabel: a Swing label.
package com.intellij.ui.components;

import javax.swing.JLabel;

public class JBLabel extends JLabel {
}
