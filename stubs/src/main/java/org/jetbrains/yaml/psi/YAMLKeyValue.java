// Stand-in for the YAML plugin's YAMLKeyValue: one "key: value" pair of a YAML mapping.
package org.jetbrains.yaml.psi;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface YAMLKeyValue extends PsiElement {
  @NotNull String getKeyText();

  @Nullable YAMLValue getValue();

  @NotNull String getValueText();
}
