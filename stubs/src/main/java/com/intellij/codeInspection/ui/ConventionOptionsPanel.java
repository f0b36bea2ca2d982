// Stand-in for the IDE platform's ConventionOptionsPanel: options of a naming convention inspection (pattern, minimum and maximum length) and extra options.
package com.intellij.codeInspection.ui;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class ConventionOptionsPanel extends JPanel {
  public ConventionOptionsPanel(Object owner, String minLengthProperty, String maxLengthProperty, String regexProperty,
                                String regexPatternProperty, JComponent... extraOptions) {
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    add(new SingleIntegerFieldOptionsPanel("Min length:", owner, minLengthProperty));
    add(new SingleIntegerFieldOptionsPanel("Max length:", owner, maxLengthProperty));
    for (JComponent option : extraOptions) add(option);
  }
}
