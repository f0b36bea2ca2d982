// Stand-in for the YAML plug-in's YAMLSequenceItem: one item of a list.
package org.jetbrains.yaml.psi;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

public interface YAMLSequenceItem extends PsiElement {
  @Nullable YAMLValue getValue();
}
