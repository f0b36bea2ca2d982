// Stand-in for the IDE platform's SmartPointerManager: makes pointers to elements (here they hold the element itself).
package com.intellij.psi;

import com.intellij.openapi.project.Project;

public class SmartPointerManager {
  private static final SmartPointerManager INSTANCE = new SmartPointerManager();

  public static SmartPointerManager getInstance(Project project) {
    return INSTANCE;
  }

  public static <E extends PsiElement> SmartPsiElementPointer<E> createPointer(E element) {
    return INSTANCE.createSmartPsiElementPointer(element);
  }

  public <E extends PsiElement> SmartPsiElementPointer<E> createSmartPsiElementPointer(E element) {
    return new SmartPsiElementPointer<>() {
      @Override
      public E getElement() {
        return element.isValid() ? element : null;
      }

      @Override
      public Project getProject() {
        return element.getProject();
      }
    };
  }

  /** A pointer to the range in the file (here the range stays as given; edits do not move it). */
  public SmartPsiFileRange createSmartPsiFileRangePointer(PsiFile file, com.intellij.openapi.util.TextRange range) {
    return new SmartPsiFileRange() {
      @Override
      public com.intellij.openapi.util.Segment getRange() {
        return range;
      }

      @Override
      public PsiFile getElement() {
        return file.isValid() ? file : null;
      }

      @Override
      public Project getProject() {
        return file.getProject();
      }
    };
  }

  /** Stops tracking the pointer (these pointers track nothing). */
  public void removePointer(SmartPsiElementPointer<?> pointer) {
  }

  public <E extends PsiElement> SmartPsiElementPointer<E> createSmartPsiElementPointer(E element, PsiFile containingFile) {
    return createSmartPsiElementPointer(element);
  }
}
