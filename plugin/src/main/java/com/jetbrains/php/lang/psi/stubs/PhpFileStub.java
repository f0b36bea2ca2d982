package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.PsiFileStub;
import com.jetbrains.php.lang.psi.PhpFile;

/**
 * File stub that carries the file's name.
 */
public interface PhpFileStub extends PsiFileStub<PhpFile> {
  String getName();
}
