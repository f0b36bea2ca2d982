// Stand-in for the YAML plugin's YAMLValue: a value in a YAML document.
package org.jetbrains.yaml.psi;

import com.intellij.psi.PsiElement;

public interface YAMLValue extends PsiElement {
}
