// Stand-in for the IDE platform's HighlightUsagesHandlerBase: finds what to highlight for the element at the caret (read and write ranges).
package com.intellij.codeInsight.highlighting;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.Consumer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public abstract class HighlightUsagesHandlerBase<T extends PsiElement> {
  protected final @NotNull Editor myEditor;
  protected final @NotNull PsiFile myFile;
  protected final List<TextRange> myReadUsages = new ArrayList<>();
  protected final List<TextRange> myWriteUsages = new ArrayList<>();
  protected String myStatusText;
  protected String myHintText;

  protected HighlightUsagesHandlerBase(@NotNull Editor editor, @NotNull PsiFile file) {
    myEditor = editor;
    myFile = file;
  }

  /** Finds the targets, lets the user pick among them, then collects and keeps their usages. */
  public void highlightUsages() {
    List<T> targets = getTargets();
    selectTargets(targets, selected -> computeUsages(selected));
  }

  public abstract @NotNull List<T> getTargets();

  protected abstract void selectTargets(@NotNull List<T> targets, @NotNull Consumer<List<T>> selectionConsumer);

  public abstract void computeUsages(@NotNull List<T> targets);

  /** Highlights the element's name (or the whole element) as a read usage. */
  protected void addOccurrence(@NotNull PsiElement element) {
    TextRange range = element.getTextRange();
    if (range != null) myReadUsages.add(range);
  }

  public @NotNull List<TextRange> getReadUsages() {
    return myReadUsages;
  }

  public @NotNull List<TextRange> getWriteUsages() {
    return myWriteUsages;
  }

  public @Nullable String getFeatureId() {
    return null;
  }

  public boolean highlightReferences() {
    return false;
  }
}
