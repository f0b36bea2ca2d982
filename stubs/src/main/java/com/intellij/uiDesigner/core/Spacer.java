// Stand-in for the form designer's Spacer: an empty filler in a grid form.
package com.intellij.uiDesigner.core;

import javax.swing.JComponent;

public class Spacer extends JComponent {
}
