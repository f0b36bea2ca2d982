// Stand-in for the IDE platform's EnumComboBoxModel: a combo box model listing an enum's constants,
// the first one selected.
package com.intellij.ui;

import org.jetbrains.annotations.NotNull;

import javax.swing.DefaultComboBoxModel;

public class EnumComboBoxModel<E extends Enum<E>> extends DefaultComboBoxModel<E> {
  public EnumComboBoxModel(@NotNull Class<E> enumClass) {
    super(enumClass.getEnumConstants());
  }
}
