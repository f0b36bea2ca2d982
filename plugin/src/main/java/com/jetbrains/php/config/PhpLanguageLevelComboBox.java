/*
 * Provides a combo box offering every PhpLanguageLevel constant through an EnumComboBoxModel. Each
 * entry is drawn as the presentable name followed by the short description in gray.
 * setLanguageLevel and getLanguageLevel read and write the model's selected item.
 */
package com.jetbrains.php.config;

import com.intellij.openapi.ui.ComboBox;
import com.intellij.ui.ColoredListCellRenderer;
import com.intellij.ui.EnumComboBoxModel;
import com.intellij.ui.SimpleTextAttributes;

import javax.swing.JList;

import org.jetbrains.annotations.NotNull;

public class PhpLanguageLevelComboBox extends ComboBox {
  public PhpLanguageLevelComboBox() {
    setRenderer(new ColoredListCellRenderer() {
      protected void customizeCellRenderer(JList list, Object value, int index, boolean selected, boolean hasFocus) {
        // Values that are not language levels are given no text, so such a cell renders empty.
        if (value instanceof PhpLanguageLevel) {
          final PhpLanguageLevel languageLevel = (PhpLanguageLevel) value;
          append(languageLevel.getPresentableName());
          append(" ");
          // For example, an entry shows as the presentable name, a space, then "(short
          // description)" in gray.
          append("(" + languageLevel.getShortDescription() + ")", SimpleTextAttributes.GRAY_ATTRIBUTES);
        }
      }
    });
    setModel(new EnumComboBoxModel(PhpLanguageLevel.class));
  }

  public void setLanguageLevel(@NotNull final PhpLanguageLevel languageLevel) {
    //noinspection unchecked
    getModel().setSelectedItem(languageLevel);
  }

  @NotNull
  public PhpLanguageLevel getLanguageLevel() {
    // The selected item is cast back to PhpLanguageLevel, which relies on the model holding only
    // enum constants.
    return (PhpLanguageLevel)getModel().getSelectedItem();
  }
}
