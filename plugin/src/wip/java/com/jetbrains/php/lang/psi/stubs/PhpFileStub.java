package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.PsiFileStub;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.PhpFile;

/**
 * File stub that carries a name as a StringRef.
 */
public interface PhpFileStub extends PsiFileStub<PhpFile> {
  StringRef getName();
}
