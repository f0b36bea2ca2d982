// Stand-in for the IDE platform's PsiFile: a parsed source file.
package com.intellij.psi;

public interface PsiFile {
  String getName();
}
