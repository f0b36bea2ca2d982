// Stand-in for the IDE platform's SyntaxTraverser: walks a PSI tree depth-first, descending only where allowed.
package com.intellij.psi;

import com.intellij.openapi.util.Condition;
import com.intellij.util.containers.JBIterable;

import java.util.ArrayList;
import java.util.List;

public class SyntaxTraverser<T> {
  private final PsiElement myRoot;
  private final Condition<? super PsiElement> myExpand;

  private SyntaxTraverser(PsiElement root, Condition<? super PsiElement> expand) {
    myRoot = root;
    myExpand = expand;
  }

  /** Tree queries over PSI. */
  public static final class Api {
    public JBIterable<PsiElement> parents(PsiElement element) {
      List<PsiElement> result = new ArrayList<>();
      for (PsiElement e = element; e != null && !(e instanceof PsiDirectory); e = e.getParent()) result.add(e);
      return JBIterable.from(result);
    }
  }

  public static Api psiApi() {
    return new Api();
  }

  public static SyntaxTraverser<PsiElement> psiTraverser(PsiElement root) {
    return new SyntaxTraverser<>(root, e -> true);
  }

  public SyntaxTraverser<T> expand(Condition<? super PsiElement> condition) {
    return new SyntaxTraverser<>(myRoot, condition);
  }

  @SuppressWarnings("unchecked")
  public JBIterable<T> traverse() {
    List<PsiElement> result = new ArrayList<>();
    walk(myRoot, result);
    return JBIterable.from((List<T>)result);
  }

  private void walk(PsiElement e, List<PsiElement> into) {
    into.add(e);
    if (e != myRoot && !myExpand.value(e)) return;
    for (PsiElement child : e.getChildren()) walk(child, into);
  }
}
