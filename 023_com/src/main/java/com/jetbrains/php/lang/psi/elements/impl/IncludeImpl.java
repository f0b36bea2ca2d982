/*
 * PSI element for a PHP include expression, built either from an AST node or from a stub. Its
 * first PSI child is the path argument, which is handed to PhpFilePathUtils to get the file name,
 * the static and dynamic parts of the path, and the references. getFileName stores any
 * UnsupportedOperationException message in a field that getError returns, so getError describes
 * only the most recent getFileName call. getIncludedFile takes that name, looks it up first
 * relative to the including file and then as a URL, and returns the result only when it is a
 * PhpFile.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.util.indexing.IndexingDataKeys;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Include;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.PhpIncludeStub;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IncludeImpl extends PhpPsiElementImpl<PhpIncludeStub> implements Include, StubBasedPsiElement<PhpIncludeStub> {
  public IncludeImpl(ASTNode astNode) {
    super(astNode);
  }

  public IncludeImpl(PhpIncludeStub stub) {
    super(stub, PhpStubElementTypes.INCLUDE_EXPRESSION);
  }

  @Override
  @Nullable
  public PhpPsiElement getArgument() {
    return getFirstPsiChild();
  }

  /**
   * Each getFileName call overwrites this field: it holds null after a successful evaluation,
   * otherwise the exception message.
   */
  private String myError;
  
  @Override
  @Nullable
  public String getFileName() {
    try {
      myError = null;
      return PhpFilePathUtils.evaluate(getArgument());
    } catch (UnsupportedOperationException e) {
      myError = e.getMessage();
      return null;
    }
  }

  @Override
  public String getError() {
    return myError;
  }

  @Override
  @NotNull
  public PhpType getType() {
    @NotNull PhpType result = PhpType.MIXED;
    return result;
  }

  @Override
  @Nullable
  public PsiFile getIncludedFile() {
    // The original file is used. When it has no virtual file, the one stored under
    // IndexingDataKeys.VIRTUAL_FILE is used instead, and the assert requires that one of the two
    // exists.
    VirtualFile file = getContainingFile().getOriginalFile().getVirtualFile();
    if (file == null) {
      file = getContainingFile().getOriginalFile().getUserData(IndexingDataKeys.VIRTUAL_FILE);
      assert file != null;
    }

    // Calling getFileName here also resets or sets myError as a side effect.
    String fileName = getFileName();
    // The path is resolved relative to the including file's directory: "../" steps from the file
    // up to its parent. When the name is null nothing is looked up.
    VirtualFile f = fileName != null ? file.findFileByRelativePath("../" + fileName) : null;
    // This is the fallback when the relative lookup finds nothing: the raw name is tried as a
    // VirtualFileManager URL.
    if (f == null && fileName != null) {
      f = VirtualFileManager.getInstance().findFileByUrl(fileName);
    }

    PsiFile phpFile = f != null ? PsiManager.getInstance(getProject()).findFile(f) : null;
    // A file that resolves to something other than a PhpFile, such as a non-PHP file, gives null.
    return phpFile instanceof PhpFile ? ((PhpFile) phpFile) : null;
  }

  @Override
  public void accept(@NotNull PsiElementVisitor psiElementVisitor) {
    // PHP visitors get the include-specific callback; any other visitor gets the generic handling
    // from the superclass.
    if (psiElementVisitor instanceof PhpElementVisitor) {
      ((PhpElementVisitor) psiElementVisitor).visitPhpInclude(this);
    } else {
      super.accept(psiElementVisitor);
    }
  }

  @Override
  @Nullable
  public PhpPsiElement getStaticElement() {
    return PhpFilePathUtils.getStaticElement(getArgument());
  }

  @Nullable
  public String getDynamicPath() {
    return PhpFilePathUtils.getDynamicPath(getArgument());
  }

  @Override
  @NotNull
  public PsiReference[] getReferences() {
    PsiReference[] references = PhpFilePathUtils.getReferences(this, getArgument());
    return references;
  }

  @Override
  public Icon getIcon() {
    return PhpIcons.INCLUDE;
  }
}
