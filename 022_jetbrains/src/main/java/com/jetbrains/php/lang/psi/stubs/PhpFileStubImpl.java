/*
 * File stub built either from a parsed PhpFile, which leaves the name null, or from a bare name
 * with no file attached.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.PsiFileStubImpl;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.PhpFile;

public class PhpFileStubImpl extends PsiFileStubImpl<PhpFile> implements PhpFileStub {
  private StringRef myName;

  public PhpFileStubImpl(PhpFile file) {
    super(file);
  }

  public PhpFileStubImpl(StringRef name) {
    super(null);
    myName = name;
  }

  @Override
  public StringRef getName() {
    return myName;
  }
}
