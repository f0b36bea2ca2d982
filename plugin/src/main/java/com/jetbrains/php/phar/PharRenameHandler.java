/*
 * Handles renaming of phar archives that appear as directories. The handler applies only when the
 * element in the data context is a PsiDirectory whose file has the phar file type. In that case it
 * renames the local archive file behind the directory, found through PharFileSystem, instead of
 * the directory itself.
 */
package com.jetbrains.php.phar;

import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.source.tree.injected.InjectedLanguageUtil;
import com.intellij.refactoring.rename.PsiElementRenameHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PharRenameHandler extends PsiElementRenameHandler {
  @Override
  public boolean isAvailableOnDataContext(DataContext dataContext) {
    return super.isAvailableOnDataContext(dataContext) && getPharFile(dataContext) != null;
  }

  @Override
  public boolean isRenaming(DataContext dataContext) {
    return super.isRenaming(dataContext) && getPharFile(dataContext) != null;
  }

  @Nullable
  private static VirtualFile getPharFile(DataContext dataContext) {
    PsiElement psiElement = getElement(dataContext);
    if (!(psiElement instanceof PsiDirectory)) {
      return null;
    }
    VirtualFile file = ((PsiDirectory)psiElement).getVirtualFile();
    if (file.getFileType() != PharFileType.INSTANCE) {
      return null;
    }
    return file;
  }

  /**
   * Each lookup (phar, local file, PSI file) can fail, and any failure ends the action silently.
   * The caret is scrolled into view, and the element at the caret is passed as the context for
   * name suggestions.
   */
  public void invoke(@NotNull Project project, Editor editor, PsiFile file, DataContext dataContext) {
    VirtualFile phar = getPharFile(dataContext);
    if (phar == null) {
      return;
    }
    VirtualFile localFile = PharFileSystem.getInstance().getLocalVirtualFileFor(phar);
    if (localFile == null) {
      return;
    }
    PsiFile localPsiFile = PsiManager.getInstance(project).findFile(localFile);
    if (localPsiFile == null) {
      return;
    }

    editor.getScrollingModel().scrollToCaret(ScrollType.MAKE_VISIBLE);
    PsiElement nameSuggestionContext = InjectedLanguageUtil.findElementAtNoCommit(file, editor.getCaretModel().getOffset());
    invoke(localPsiFile, project, nameSuggestionContext, editor);
  }

  /**
   * Uses the single selected element when exactly one is given; otherwise it takes the element
   * from the data context. The editor may be absent. A phar directory is redirected to its local
   * archive file, and any other element is renamed as it is, serving as its own suggestion
   * context.
   */
  public void invoke(@NotNull Project project, @NotNull PsiElement[] elements, DataContext dataContext) {
    PsiElement element = elements.length == 1 ? elements[0] : null;
    if (element == null) {
      element = getElement(dataContext);
    }
    Editor editor = CommonDataKeys.EDITOR.getData(dataContext);

    if (element instanceof PsiDirectory && ((PsiDirectory)element).getVirtualFile().getFileType() == PharFileType.INSTANCE) {
      VirtualFile localFile = PharFileSystem.getInstance().getLocalVirtualFileFor(((PsiDirectory)element).getVirtualFile());
      PsiFile localPsiFile = localFile == null ? null : PsiManager.getInstance(project).findFile(localFile);
      if (localPsiFile == null) {
        return;
      }
      invoke(localPsiFile, project, element, editor);
      return;
    }
    invoke(element, project, element, editor);
  }
}
