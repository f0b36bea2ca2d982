/*
 * Helpers for settings forms: each isModified compares a Swing control's current state with the
 * stored value, and the path pair converts between the slash form kept in stored settings and the
 * separator form of the running system.
 */
package com.jetbrains.php.util;

import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpConfigurationUtil {

  private PhpConfigurationUtil() {
  }

  public static boolean isModified(@NotNull JTextField textField, @Nullable String initialValue) {
    // An empty field counts as null, so an empty field against a null initial value is unmodified,
    // but against an initial "" it reports a change.
    String settingsValue = StringUtil.nullize(textField.getText());
    return settingsValue == null ? initialValue != null : !settingsValue.equals(initialValue);
  }

  public static boolean isModified(@NotNull TextFieldWithBrowseButton textFieldWithBrowseButton, @Nullable String initialValue) {
    return isModified(textFieldWithBrowseButton.getTextField(), initialValue);
  }

  public static boolean isModified(@NotNull JCheckBox checkBox, boolean initialSelected) {
    return checkBox.isSelected() != initialSelected;
  }

  @Nullable
  public static String serializePath(@Nullable String path) {
    // A null path stays null; otherwise backslashes become forward slashes, so C:\php\php.exe is
    // stored as C:/php/php.exe.
    return path != null ? FileUtil.toSystemIndependentName(path) : null;
  }

  @Nullable
  public static String deserializePath(@Nullable String path) {
    return path != null ? FileUtil.toSystemDependentName(path) : null;
  }
}
