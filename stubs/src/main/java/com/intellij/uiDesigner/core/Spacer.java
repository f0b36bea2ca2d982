// Stand-in for the GUI designer's Spacer: an empty component that takes up free room.
package com.intellij.uiDesigner.core;

import javax.swing.JComponent;

public class Spacer extends JComponent {
}
