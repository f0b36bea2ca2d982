// Stand-in for the IDE platform's SyntaxTraverser: walks a PSI tree depth-first, descending only where allowed and yielding what the filter lets through.
package com.intellij.psi;

import com.intellij.openapi.util.Condition;
import com.intellij.util.containers.JBIterable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Walks a PSI tree depth-first from the root, and each expand or filter call gives a new
 * traverser, leaving this one as it was; in this stub, traverse collects every match into a list
 * at once, unlike the platform's traverser, which yields elements lazily, so edits to the tree
 * after the call are not seen by the result.
 */
public class SyntaxTraverser<T> implements Iterable<T> {
  private final PsiElement myRoot;
  private final Condition<? super PsiElement> myExpand;
  private final Condition<? super T> myFilter;

  private SyntaxTraverser(PsiElement root, Condition<? super PsiElement> expand, Condition<? super T> filter) {
    myRoot = root;
    myExpand = expand;
    myFilter = filter;
  }

  /** Tree queries over PSI. */
  public static final class Api {
    public JBIterable<PsiElement> parents(PsiElement element) {
      List<PsiElement> result = new ArrayList<>();
      for (PsiElement e = element; e != null && !(e instanceof PsiDirectory); e = e.getParent()) result.add(e);
      return JBIterable.from(result);
    }

    /** The element's direct children, tokens included. */
    public JBIterable<PsiElement> children(PsiElement element) {
      List<PsiElement> result = new ArrayList<>();
      for (PsiElement child = element == null ? null : element.getFirstChild(); child != null; child = child.getNextSibling()) {
        result.add(child);
      }
      return JBIterable.from(result);
    }
  }

  public static Api psiApi() {
    return new Api();
  }

  public static SyntaxTraverser<PsiElement> psiTraverser(PsiElement root) {
    return new SyntaxTraverser<>(root, e -> true, e -> true);
  }

  public SyntaxTraverser<T> expand(Condition<? super PsiElement> condition) {
    return new SyntaxTraverser<>(myRoot, condition, myFilter);
  }

  public SyntaxTraverser<T> filter(Condition<? super T> condition) {
    Condition<? super T> previous = myFilter;
    return new SyntaxTraverser<T>(myRoot, myExpand, t -> previous.value(t) && condition.value(t));
  }

  /** Only the elements of the class, as that class. */
  @SuppressWarnings("unchecked")
  public <U> SyntaxTraverser<U> filter(Class<U> type) {
    Condition<? super T> previous = myFilter;
    return new SyntaxTraverser<U>(myRoot, myExpand, u -> type.isInstance(u) && previous.value((T)u));
  }

  public boolean isNotEmpty() {
    return traverse().isNotEmpty();
  }

  @SuppressWarnings("unchecked")
  public JBIterable<T> traverse() {
    List<T> result = new ArrayList<>();
    walk(myRoot, result);
    return JBIterable.from(result);
  }

  @Override
  public Iterator<T> iterator() {
    return traverse().iterator();
  }

  @SuppressWarnings("unchecked")
  private void walk(PsiElement e, List<T> into) {
    if (myFilter.value((T)e)) into.add((T)e);
    if (e != myRoot && !myExpand.value(e)) return;
    PsiElement[] children = e.getChildren();
    if (children != null) for (PsiElement child : children) walk(child, into);
  }

  /** The elements in the given order (expand conditions apply; the filter too). */
  @SuppressWarnings("unchecked")
  public JBIterable<T> traverse(com.intellij.util.containers.TreeTraversal traversal) {
    return traversal.<PsiElement>traversal(myRoot, e -> e != myRoot && !myExpand.value(e) || e.getChildren() == null
                                                        ? List.of() : List.of(e.getChildren()))
      .filter(e -> myFilter.value((T)e)).map(e -> (T)e);
  }

  /** Walks a syntax tree of AST nodes. */
  public static com.intellij.util.containers.JBTreeTraverser<com.intellij.lang.ASTNode> astTraverser(com.intellij.lang.ASTNode root) {
    return com.intellij.util.containers.JBTreeTraverser.<com.intellij.lang.ASTNode>from(node -> {
      List<com.intellij.lang.ASTNode> children = new ArrayList<>();
      for (com.intellij.lang.ASTNode child = node.getFirstChildNode(); child != null; child = child.getTreeNext()) children.add(child);
      return children;
    }).withRoot(root);
  }
}
