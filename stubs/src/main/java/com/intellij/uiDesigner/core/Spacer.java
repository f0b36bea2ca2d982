// Stand-in for the GUI designer runtime's Spacer: an empty component that fills space in a form.
package com.intellij.uiDesigner.core;

import javax.swing.JComponent;

public class Spacer extends JComponent {
}
