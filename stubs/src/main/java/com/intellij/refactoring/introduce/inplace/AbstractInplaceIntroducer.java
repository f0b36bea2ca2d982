// Stand-in for the IDE platform's AbstractInplaceIntroducer: introduces a variable and lets the user rename it in the
// editor through a live template (no template runs here).
package com.intellij.refactoring.introduce.inplace;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.psi.PsiReference;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import java.util.Collection;
import java.util.List;

/**
 * Passes the variable, occurrences and expression to InplaceVariableIntroducer and keeps the title
 * and file type; naming, creating and introducing the variable are left to subclasses.
 */
public abstract class AbstractInplaceIntroducer<V extends PsiNameIdentifierOwner, E extends PsiElement> extends InplaceVariableIntroducer<E> {
  protected final String myTitle;
  protected final FileType myLanguageFileType;

  public AbstractInplaceIntroducer(Project project, Editor editor, @Nullable E expr, @Nullable V localVariable, E[] occurrences,
                                   String title, FileType languageFileType) {
    super(localVariable, editor, project, title, occurrences, expr);
    myTitle = title;
    myLanguageFileType = languageFileType;
  }

  protected abstract @Nullable V createFieldToStartTemplateOn(boolean replaceAll, String @NotNull [] names);

  protected abstract String @NotNull [] suggestNames(boolean replaceAll, @Nullable V variable);

  protected abstract void performIntroduce();

  public abstract boolean isReplaceAllOccurrences();

  public abstract void setReplaceAllOccurrences(boolean allOccurrences);

  @Override
  protected abstract @Nullable JComponent getComponent();

  protected abstract void saveSettings(@NotNull V variable);

  protected abstract @Nullable V getVariable();

  public abstract E restoreExpression(@NotNull PsiFile containingFile, @NotNull V variable, @NotNull RangeMarker marker,
                                      @Nullable String exprText);

  protected @NotNull TextRange getRangeToRename(@NotNull PsiReference reference) {
    return reference.getRangeInElement();
  }

  protected int adjustHighlightsStartOffset(int startOffset) {
    return startOffset;
  }

  protected void addReferenceAtCaret(Collection<PsiReference> refs) {
  }

  protected void collectAdditionalElementsToRename(@NotNull List<Pair<PsiElement, TextRange>> stringUsages) {
  }

  protected int getCaretOffset() {
    return myEditor.getCaretModel().getOffset();
  }

  protected void restoreState(@NotNull V psiField) {
  }
}
