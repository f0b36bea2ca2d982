// Stand-in for the IDE platform's PsiPlainTextFile: a file's PSI that is plain text.
package com.intellij.psi;

public interface PsiPlainTextFile extends PsiFile {
}
