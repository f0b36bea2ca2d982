// Stand-in for the IDE platform's RefactoringElementListenerComposite: passes each event on to several listeners.
package com.intellij.refactoring.listeners;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Forwards each event to the added listeners in the order added; undo goes only to listeners that
 * also handle undo.
 */
public class RefactoringElementListenerComposite implements RefactoringElementListener, UndoRefactoringElementListener {
  private final List<RefactoringElementListener> myListeners = new ArrayList<>();

  public void addListener(RefactoringElementListener listener) {
    myListeners.add(listener);
  }

  @Override
  public void elementMoved(PsiElement newElement) {
    for (RefactoringElementListener listener : myListeners) listener.elementMoved(newElement);
  }

  @Override
  public void elementRenamed(PsiElement newElement) {
    for (RefactoringElementListener listener : myListeners) listener.elementRenamed(newElement);
  }

  @Override
  public void undoElementMovedOrRenamed(@NotNull PsiElement newElement, @NotNull String oldQualifiedName) {
    for (RefactoringElementListener listener : myListeners) {
      if (listener instanceof UndoRefactoringElementListener) {
        ((UndoRefactoringElementListener)listener).undoElementMovedOrRenamed(newElement, oldQualifiedName);
      }
    }
  }
}
