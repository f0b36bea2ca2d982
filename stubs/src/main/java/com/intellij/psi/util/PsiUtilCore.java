// Stand-in for the IDE platform's PsiUtilCore: small helpers over PSI elements.
package com.intellij.psi.util;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.tree.IElementType;

import java.util.Collection;

public class PsiUtilCore {
  public static IElementType getElementType(PsiElement element) {
    return element == null ? null : getElementType(element.getNode());
  }

  public static IElementType getElementType(ASTNode node) {
    return node == null ? null : node.getElementType();
  }

  public static VirtualFile getVirtualFile(PsiElement element) {
    if (element == null || !element.isValid()) return null;
    if (element instanceof PsiFileSystemItem item) return item.getVirtualFile();
    PsiFile file = element.getContainingFile();
    if (file == null) return null;
    VirtualFile virtualFile = file.getVirtualFile();
    return virtualFile != null ? virtualFile : file.getOriginalFile().getVirtualFile();
  }

  public static PsiElement[] toPsiElementArray(Collection<? extends PsiElement> elements) {
    return elements.isEmpty() ? PsiElement.EMPTY_ARRAY : elements.toArray(PsiElement.EMPTY_ARRAY);
  }

  /**
   * The leaf at the offset; at the very end of the file, the last leaf.
   */
  public static PsiElement getElementAtOffset(PsiFile file, int offset) {
    PsiElement element = file.findElementAt(offset);
    if (element == null && offset > 0) element = file.findElementAt(offset - 1);
    return element != null ? element : file;
  }

  /**
   * This stub returns the containing file itself, while the platform returns the PSI that the
   * containing file's view provider holds for its base language.
   */
  public static PsiFile getTemplateLanguageFile(PsiElement element) {
    return element == null ? null : element.getContainingFile();
  }

  public static Language getLanguageAtOffset(PsiFile file, int offset) {
    PsiElement element = file.findElementAt(offset);
    return element != null ? element.getLanguage() : file.getLanguage();
  }

}
