/*
 * File-level stub that carries the PHP file's name. One constructor takes the name from a live
 * PhpFile. The other takes a deserialized name and has no PSI attached. getType always reports
 * PhpStubElementTypes.FILE.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.PsiFileStubImpl;
import com.intellij.psi.tree.IStubFileElementType;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;

import org.jetbrains.annotations.NotNull;

public class PhpFileStubImpl extends PsiFileStubImpl<PhpFile> implements PhpFileStub {
  private final String myName;

  public PhpFileStubImpl(@NotNull final PhpFile file) {
    super(file);
    myName = file.getName();
  }

  public PhpFileStubImpl(@NotNull final String name) {
    super((PhpFile)null);
    myName = name;
  }

  @NotNull
  @Override
  public String getName() {
    return myName;
  }

  @NotNull
  public IStubFileElementType getType() {
    return PhpStubElementTypes.FILE;
  }
}
