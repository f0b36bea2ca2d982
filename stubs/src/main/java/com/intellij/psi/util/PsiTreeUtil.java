// Stand-in for the IDE platform's PsiTreeUtil: walking up, down and across a PSI tree.
package com.intellij.psi.util;

import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.search.PsiElementProcessor;
import com.intellij.psi.stubs.StubElement;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

public final class PsiTreeUtil {
  private PsiTreeUtil() {
  }

  private static boolean instanceOf(Object o, Class<?>... classes) {
    if (classes == null) return false;
    for (Class<?> c : classes) {
      if (c.isInstance(o)) return true;
    }
    return false;
  }

  public static <T extends PsiElement> T getParentOfType(PsiElement element, Class<T> aClass) {
    return getParentOfType(element, aClass, true);
  }

  public static <T extends PsiElement> T getParentOfType(PsiElement element, Class<T> aClass, boolean strict) {
    return getParentOfType(element, aClass, strict, -1);
  }

  public static <T extends PsiElement> T getParentOfType(PsiElement element, Class<T> aClass, boolean strict,
                                                         int minStartOffset) {
    if (element == null) return null;
    if (strict) element = element.getParent();
    while (element != null && (minStartOffset < 0 || element.getTextRange().getStartOffset() >= minStartOffset)) {
      if (aClass.isInstance(element)) return aClass.cast(element);
      if (element instanceof PsiFile) return null;
      element = element.getParent();
    }
    return null;
  }

  @SafeVarargs
  public static <T extends PsiElement> T getParentOfType(PsiElement element, Class<T> aClass, boolean strict,
                                                         Class<? extends PsiElement>... stopAt) {
    if (element == null) return null;
    if (strict) element = element.getParent();
    while (element != null && !aClass.isInstance(element)) {
      if (instanceOf(element, stopAt) || element instanceof PsiFile) return null;
      element = element.getParent();
    }
    return aClass.cast(element);
  }

  @SafeVarargs
  public static <T extends PsiElement> T getParentOfType(PsiElement element, Class<? extends T>... classes) {
    return getParentOfType(element, true, classes);
  }

  @SafeVarargs
  @SuppressWarnings("unchecked")
  public static <T extends PsiElement> T getParentOfType(PsiElement element, boolean strict,
                                                         Class<? extends T>... classes) {
    if (element == null) return null;
    if (strict) element = element.getParent();
    while (element != null && !instanceOf(element, classes)) {
      if (element instanceof PsiFile) return null;
      element = element.getParent();
    }
    return (T)element;
  }

  @SafeVarargs
  public static <T extends PsiElement> T getNonStrictParentOfType(PsiElement element, Class<? extends T>... classes) {
    return getParentOfType(element, false, classes);
  }

  public static PsiElement findFirstParent(PsiElement element, Condition<? super PsiElement> condition) {
    return findFirstParent(element, false, condition);
  }

  public static PsiElement findFirstParent(PsiElement element, boolean strict, Condition<? super PsiElement> condition) {
    if (element != null && strict) element = element.getParent();
    while (element != null) {
      if (condition.value(element)) return element;
      if (element instanceof PsiFile) return null;
      element = element.getParent();
    }
    return null;
  }

  public static <T extends PsiElement> List<T> collectParents(PsiElement element, Class<? extends T> parent,
                                                              boolean includeMyself,
                                                              Predicate<? super PsiElement> stopCondition) {
    List<T> result = new ArrayList<>();
    PsiElement e = includeMyself ? element : element.getParent();
    while (e != null && !stopCondition.test(e) && !(e instanceof PsiFile)) {
      if (parent.isInstance(e)) result.add(parent.cast(e));
      e = e.getParent();
    }
    return result;
  }

  public static boolean isAncestor(PsiElement ancestor, PsiElement element, boolean strict) {
    if (ancestor == null || element == null) return false;
    PsiElement e = strict ? element.getParent() : element;
    while (e != null) {
      if (e.equals(ancestor)) return true;
      if (e instanceof PsiFile) return false;
      e = e.getParent();
    }
    return false;
  }

  public static PsiElement getStubOrPsiParent(PsiElement element) {
    if (element instanceof StubBasedPsiElement<?> stubBased) {
      StubElement<?> stub = stubBased.getStub();
      if (stub != null) {
        StubElement<?> parentStub = stub.getParentStub();
        return parentStub == null ? null : parentStub.getPsi();
      }
    }
    return element == null ? null : element.getParent();
  }

  public static <E extends PsiElement> E getStubOrPsiParentOfType(PsiElement element, Class<E> parentClass) {
    PsiElement e = getStubOrPsiParent(element);
    while (e != null && !parentClass.isInstance(e)) {
      if (e instanceof PsiFile) return null;
      e = getStubOrPsiParent(e);
    }
    return parentClass.cast(e);
  }

  public static <T extends PsiElement> T getChildOfType(PsiElement element, Class<T> aClass) {
    if (element == null) return null;
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (aClass.isInstance(child)) return aClass.cast(child);
    }
    return null;
  }

  public static <T extends PsiElement> T getStubChildOfType(PsiElement element, Class<T> aClass) {
    // Walks the PSI children even when the element has a stub; the platform reads the stub's
    // children in that case, without loading the tree.
    return getChildOfType(element, aClass);
  }

  @SuppressWarnings("unchecked")
  public static <T extends PsiElement> T[] getChildrenOfType(PsiElement element, Class<T> aClass) {
    if (element == null) return null;
    List<T> result = getChildrenOfTypeAsList(element, aClass);
    return result.isEmpty() ? null : result.toArray((T[])Array.newInstance(aClass, result.size()));
  }

  public static <T extends PsiElement> List<T> getChildrenOfTypeAsList(PsiElement element, Class<? extends T> aClass) {
    if (element == null) return Collections.emptyList();
    List<T> result = new ArrayList<>();
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (aClass.isInstance(child)) result.add(aClass.cast(child));
    }
    return result;
  }

  public static <T extends PsiElement> List<T> getStubChildrenOfTypeAsList(PsiElement element, Class<T> aClass) {
    // As in getStubChildOfType, this reads PSI children, not stub children as the platform does
    // for an element that has a stub.
    return getChildrenOfTypeAsList(element, aClass);
  }

  public static <T extends PsiElement> T findChildOfType(PsiElement element, Class<T> aClass) {
    return findChildOfType(element, aClass, true);
  }

  public static <T extends PsiElement> T findChildOfType(PsiElement element, Class<T> aClass, boolean strict) {
    return findChildOfAnyType(element, strict, aClass);
  }

  @SafeVarargs
  public static <T extends PsiElement> T findChildOfAnyType(PsiElement element, Class<? extends T>... classes) {
    return findChildOfAnyType(element, true, classes);
  }

  @SafeVarargs
  @SuppressWarnings("unchecked")
  public static <T extends PsiElement> T findChildOfAnyType(PsiElement element, boolean strict,
                                                            Class<? extends T>... classes) {
    if (element == null) return null;
    if (!strict && instanceOf(element, classes)) return (T)element;
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      T found = findChildOfAnyType(child, false, classes);
      if (found != null) return found;
    }
    return null;
  }

  public static <T extends PsiElement> Collection<T> findChildrenOfType(PsiElement element, Class<? extends T> aClass) {
    return findChildrenOfAnyType(element, true, aClass);
  }

  @SafeVarargs
  public static <T extends PsiElement> Collection<T> findChildrenOfAnyType(PsiElement element,
                                                                           Class<? extends T>... classes) {
    return findChildrenOfAnyType(element, true, classes);
  }

  @SafeVarargs
  @SuppressWarnings("unchecked")
  public static <T extends PsiElement> Collection<T> findChildrenOfAnyType(PsiElement element, boolean strict,
                                                                           Class<? extends T>... classes) {
    List<T> result = new ArrayList<>();
    if (element != null) {
      processElements(element, e -> {
        if ((!strict || e != element) && instanceOf(e, classes)) result.add((T)e);
        return true;
      });
    }
    return result;
  }

  @SafeVarargs
  public static <T extends PsiElement> Collection<T> collectElementsOfType(PsiElement element,
                                                                           Class<? extends T>... classes) {
    return findChildrenOfAnyType(element, false, classes);
  }

  public static PsiElement[] collectElements(PsiElement element, PsiElementFilter filter) {
    List<PsiElement> result = new ArrayList<>();
    processElements(element, e -> {
      if (filter.isAccepted(e)) result.add(e);
      return true;
    });
    return result.toArray(PsiElement.EMPTY_ARRAY);
  }

  /** Visits the element and its whole subtree, depth first; stops once the processor says false. */
  public static boolean processElements(PsiElement element, PsiElementProcessor<PsiElement> processor) {
    if (element == null) return true;
    if (!processor.execute(element)) return false;
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (!processElements(child, processor)) return false;
    }
    return true;
  }

  public static <T extends PsiElement> boolean processElements(PsiElement element, Class<T> elementClass,
                                                               PsiElementProcessor<? super T> processor) {
    return processElements(element, e -> !elementClass.isInstance(e) || processor.execute(elementClass.cast(e)));
  }

  public static boolean hasErrorElements(PsiElement element) {
    return !processElements(element, e -> !(e instanceof PsiErrorElement));
  }

  public static PsiElement findCommonParent(PsiElement... elements) {
    return findCommonParent(List.of(elements));
  }

  public static PsiElement findCommonParent(List<? extends PsiElement> elements) {
    if (elements.isEmpty()) return null;
    PsiElement common = elements.get(0);
    for (PsiElement element : elements) {
      common = findCommonParent(common, element);
      if (common == null) return null;
    }
    return common;
  }

  public static PsiElement findCommonParent(PsiElement element1, PsiElement element2) {
    if (element1 == null || element2 == null) return null;
    Set<PsiElement> parents = new HashSet<>();
    for (PsiElement e = element1; e != null; e = e instanceof PsiFile ? null : e.getParent()) parents.add(e);
    for (PsiElement e = element2; e != null; e = e instanceof PsiFile ? null : e.getParent()) {
      if (parents.contains(e)) return e;
    }
    return null;
  }

  public static <T extends PsiElement> T findElementOfClassAtOffset(PsiFile file, int offset, Class<T> aClass,
                                                                    boolean strictStart) {
    // Searches only this file's tree; the platform searches every root of the file's view
    // provider, keeps the match whose range ends first, and passes strictStart to getParentOfType
    // as its strict flag.
    PsiElement leaf = file.findElementAt(offset);
    T result = getParentOfType(leaf, aClass, false);
    if (result == null || strictStart && result.getTextRange().getStartOffset() != offset) return null;
    return result;
  }

  public static <T extends PsiElement> T findElementOfClassAtRange(PsiFile file, int startOffset, int endOffset,
                                                                   Class<T> aClass) {
    PsiElement leaf = file.findElementAt(startOffset);
    for (T e = getParentOfType(leaf, aClass, false); e != null; e = getParentOfType(e, aClass, true)) {
      TextRange range = e.getTextRange();
      if (range.getStartOffset() != startOffset) return null;
      if (range.getEndOffset() == endOffset) return e;
      if (range.getEndOffset() > endOffset) return null;
    }
    return null;
  }

  public static <T extends PsiElement> T findSameElementInCopy(T element, PsiFile copy) {
    if (element == null) return null;
    List<Integer> path = new ArrayList<>();
    PsiElement e = element;
    while (!(e instanceof PsiFile)) {
      PsiElement parent = e.getParent();
      if (parent == null) throw new IllegalStateException("Element is not in a file");
      int index = 0;
      for (PsiElement c = parent.getFirstChild(); c != e; c = c.getNextSibling()) index++;
      path.add(index);
      e = parent;
    }
    PsiElement result = copy;
    for (int i = path.size() - 1; i >= 0; i--) {
      result = result.getFirstChild();
      for (int j = path.get(i); j > 0; j--) result = result.getNextSibling();
    }
    @SuppressWarnings("unchecked") T t = (T)result;
    return t;
  }

  public static List<PsiElement> getElementsOfRange(PsiElement start, PsiElement end) {
    List<PsiElement> result = new ArrayList<>();
    for (PsiElement e = start; e != null; e = e.getNextSibling()) {
      result.add(e);
      if (e == end) break;
    }
    return result;
  }

  public static <T extends PsiElement> T getNextSiblingOfType(PsiElement sibling, Class<T> aClass) {
    if (sibling == null) return null;
    for (PsiElement e = sibling.getNextSibling(); e != null; e = e.getNextSibling()) {
      if (aClass.isInstance(e)) return aClass.cast(e);
    }
    return null;
  }

  public static <T extends PsiElement> T getPrevSiblingOfType(PsiElement sibling, Class<T> aClass) {
    if (sibling == null) return null;
    for (PsiElement e = sibling.getPrevSibling(); e != null; e = e.getPrevSibling()) {
      if (aClass.isInstance(e)) return aClass.cast(e);
    }
    return null;
  }

  @SafeVarargs
  public static PsiElement skipSiblingsForward(PsiElement element, Class<? extends PsiElement>... elementClasses) {
    if (element == null) return null;
    for (PsiElement e = element.getNextSibling(); e != null; e = e.getNextSibling()) {
      if (!instanceOf(e, elementClasses)) return e;
    }
    return null;
  }

  @SafeVarargs
  public static PsiElement skipSiblingsBackward(PsiElement element, Class<? extends PsiElement>... elementClasses) {
    if (element == null) return null;
    for (PsiElement e = element.getPrevSibling(); e != null; e = e.getPrevSibling()) {
      if (!instanceOf(e, elementClasses)) return e;
    }
    return null;
  }

  public static PsiElement firstChild(PsiElement element) {
    PsiElement e = element;
    while (e.getFirstChild() != null) e = e.getFirstChild();
    return e;
  }

  public static PsiElement lastChild(PsiElement element) {
    PsiElement e = element;
    while (e.getLastChild() != null) e = e.getLastChild();
    return e;
  }

  public static PsiElement getDeepestFirst(PsiElement element) {
    return firstChild(element);
  }

  public static PsiElement getDeepestLast(PsiElement element) {
    return lastChild(element);
  }

  public static PsiElement nextLeaf(PsiElement element) {
    for (PsiElement e = element; e != null && !(e instanceof PsiFile); e = e.getParent()) {
      PsiElement next = e.getNextSibling();
      if (next != null) return firstChild(next);
    }
    return null;
  }

  public static PsiElement prevLeaf(PsiElement element) {
    for (PsiElement e = element; e != null && !(e instanceof PsiFile); e = e.getParent()) {
      PsiElement prev = e.getPrevSibling();
      if (prev != null) return lastChild(prev);
    }
    return null;
  }

  public static PsiElement nextVisibleLeaf(PsiElement element) {
    PsiElement e = nextLeaf(element);
    while (e != null && (e instanceof PsiWhiteSpace || e.getTextLength() == 0)) e = nextLeaf(e);
    return e;
  }

  public static PsiElement prevVisibleLeaf(PsiElement element) {
    PsiElement e = prevLeaf(element);
    while (e != null && (e instanceof PsiWhiteSpace || e.getTextLength() == 0)) e = prevLeaf(e);
    return e;
  }
}
