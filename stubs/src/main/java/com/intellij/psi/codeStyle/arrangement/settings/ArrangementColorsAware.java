// Stand-in for the IDE platform's ArrangementColorsAware: colours of rule conditions in the settings view.
package com.intellij.psi.codeStyle.arrangement.settings;

import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.psi.codeStyle.arrangement.model.ArrangementSettingType;

import java.awt.Color;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ArrangementColorsAware {
  @Nullable TextAttributes getTextAttributes(@NotNull EditorColorsScheme scheme, @NotNull ArrangementSettingType type, boolean selected);

  @Nullable Color getBorderColor(@NotNull EditorColorsScheme scheme, boolean selected);
}
