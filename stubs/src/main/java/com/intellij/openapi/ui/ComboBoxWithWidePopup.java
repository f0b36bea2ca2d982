// Stand-in for the IDE platform's ComboBoxWithWidePopup: a combo box whose popup may be wider than the box (a plain one here).
package com.intellij.openapi.ui;

import javax.swing.JComboBox;

public class ComboBoxWithWidePopup<E> extends JComboBox<E> {
}
