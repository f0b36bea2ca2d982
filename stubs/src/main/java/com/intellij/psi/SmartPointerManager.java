// Stand-in for the IDE platform's SmartPointerManager: makes pointers to elements (here they hold the element and follow it to
// what replaced it, and an injected one into the file injected into what replaced its host).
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
        // As the IDE's pointer follows its element through edits: an element that was replaced is followed to what replaced it,
        // where that is of the same kind.
        PsiElement current = latest(element);
        // In a file injected into a host that was replaced since, it is the element of its kind over the same range of the file
        // injected into what replaced the host.
        PsiFile file = current.getContainingFile();
        var injections = file == null ? null : com.intellij.lang.injection.InjectedLanguageManager.getInstance(file.getProject());
        PsiElement host = injections == null ? null : injections.getInjectionHost(current);
        var injected = host == null || latest(host) == host ? null : injections.getInjectedPsiFiles(latest(host));
        if (injected != null) {
          current = com.intellij.psi.util.PsiTreeUtil.findElementOfClassAtRange((PsiFile)injected.get(0).first, current.getTextRange().getStartOffset(),
                                                                                 current.getTextRange().getEndOffset(), current.getClass());
        }
        @SuppressWarnings("unchecked") E found = element.getClass().isInstance(current) ? (E)current : null;
        return found != null && found.isValid() ? found : null;
      }

      @Override
      public Project getProject() {
        return element.getProject();
      }
    };
  }

  /** What replaced the element (and what replaced that), or the element. */
  private static PsiElement latest(PsiElement element) {
    return element.getNode() instanceof com.intellij.psi.impl.source.tree.TreeElement node ? node.getLatest().getPsi() : element;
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
