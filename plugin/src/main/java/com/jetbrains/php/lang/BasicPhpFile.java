package com.jetbrains.php.lang;

import com.intellij.psi.PsiFile;

/**
 * A file whose tree is built by the PHP parser; the editor handlers act only inside such files.
 */
public interface BasicPhpFile extends PsiFile {
}
