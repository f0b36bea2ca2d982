/*
 * Static helpers for navigating and querying PHP PSI trees. They climb ancestors under a match
 * condition and an optional stop condition, and scan direct children and siblings by
 * composite-node status, element type, class or text. They also find classes in a PHP file through
 * its stub tree or a PSI walk, look up references and fetch doc comments. The class holds no state
 * apart from two constant function/condition objects, and it cannot be instantiated. Several
 * helpers build on others: getParentByCondition drives getLoopStatement and getClassReferenceAt,
 * getChildByCondition and getChildren feed getUsedVariables, and findAllClasses delegates to
 * findClasses with an always-true condition.
 */
package com.jetbrains.php.lang.psi;

import com.google.common.collect.AbstractIterator;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterators;
import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.CommonProcessors;
import com.intellij.util.NullableFunction;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.stubs.PhpClassStub;
import com.jetbrains.php.lang.psi.stubs.PhpNamespaceStub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpPsiUtil {
  /**
   * Maps a named element to its name, for utilities that take a NullableFunction.
   */
  public static final NullableFunction<PhpNamedElement, String> GET_NAME_FUNCTION = new NullableFunction<PhpNamedElement, String>() {
    @Override
    public String fun(final PhpNamedElement element) {
      return element.getName();
    }
  };

  /**
   * Private so the holder of static helpers is never instantiated.
   */
  private PhpPsiUtil() {

  }

  /**
   * Searches for an element satisfying a condition going up the tree, starting from the parent
   *
   * @param condition what to search for
   * @return the found element or <code>null</code>
   */
  @Nullable
  public static <T extends PsiElement> T getParentByCondition(final @NotNull PsiElement element, @NotNull final Condition<PsiElement> condition) {
    // Strict form with no stop condition: the element itself is never tested, and the climb starts
    // at its stub-or-PSI parent.
    return getParentByCondition(element, true, condition, null);
  }

  /**
   * Searches for an element satisfying a condition going up the tree
   *
   * @param strict    whether to skip the element itself and start from its parent
   * @param condition what to search for
   * @return the found element or <code>null</code>
   */
  @Nullable
  public static <T extends PsiElement> T getParentByCondition(final @NotNull PsiElement element, final boolean strict,
                                                              @NotNull final Condition<PsiElement> condition) {
    return getParentByCondition(element, strict, condition, null);
  }

  /**
   * Searches for an element satisfying a condition going up the tree
   *
   * @param strict    whether to skip the element itself and start from its parent
   * @param condition what to search for
   * @param stopAt    the search is stopped and <code>null</code> returned when this condition is satisfied
   * @return the found element or <code>null</code>
   */
  @Nullable
  public static <T extends PsiElement> T getParentByCondition(final @NotNull PsiElement element,
                                                              boolean strict,
                                                              @NotNull final Condition<PsiElement> condition,
                                                              @Nullable final Condition<PsiElement> stopAt) {
    // getStubOrPsiParent follows the stub parent where a stub is present and the PSI parent
    // otherwise, so the same climb works for stub-backed elements.
    PsiElement curElement = strict ? PsiTreeUtil.getStubOrPsiParent(element) : element;
    while (curElement != null) {
      // stopAt is checked before condition, so an element satisfying both yields null. In
      // getLoopStatement this means the stop condition ends the search even on an element the loop
      // condition would accept.
      if (stopAt != null && stopAt.value(curElement)) {
        return null;
      }

      if (condition.value(curElement)) {
        return (T)curElement;
      }

      // A PHP file is tested like any other element, but the climb never goes past it into
      // whatever holds it.
      if (curElement instanceof PhpFile) {
        return null;
      }

      curElement = PsiTreeUtil.getStubOrPsiParent(curElement);
    }
    return null;
  }

  @Nullable
  public static <T extends PsiElement> List<T> getChildren(final @Nullable PsiElement element, @NotNull final Condition<PsiElement> condition) {
    if (element == null) {
      return null;
    }
    List<T> result = null;
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNode() instanceof CompositeElement && condition.value(child)) {
        // The list is created only on the first match, which is why the no-match case returns
        // null.
        if (result == null) result = new SmartList<>();
        result.add((T) child);
      }
    }
    return result;
  }

  /**
   * Lazy view over all direct children, leaves included. Each iterator() call starts again from
   * the first child, so the iterable can be traversed many times and sees the tree as it is at
   * iteration time.
   */
  public static @NotNull FluentIterable<PsiElement> children(final @NotNull PsiElement element) {
    return new FluentIterable<PsiElement>() {
      @Override
      public Iterator<PsiElement> iterator() {
        // A one-element array gives the anonymous iterator a mutable cursor, since captured locals
        // must be effectively final.
        final PsiElement[] child = new PsiElement[]{element.getFirstChild()};
        if (child[0] == null) {
          // With no children, an empty iterator is returned and no AbstractIterator is built.
          return Iterators.emptyIterator();
        }
        return new AbstractIterator<PsiElement>() {
          @Override
          protected PsiElement computeNext() {
            // Guava's AbstractIterator calls computeNext only when the previous child has been
            // consumed; child[0] holds the next child to hand out, starting at getFirstChild,
            // and is advanced only after that child has been taken.
            final PsiElement current = child[0];
            if (current == null) {
              // endOfData ends the iteration; the null returned with it is ignored by
              // AbstractIterator.
              endOfData();
            }
            else {
              child[0] = current.getNextSibling();
            }
            return current;
          }
        };
      }
    };
  }

  @Nullable
  public static <T extends PsiElement> T getChildByCondition(final @Nullable PsiElement element, @NotNull final Condition<PsiElement> condition) {
    if (element == null) {
      return null;
    }
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNode() instanceof CompositeElement && condition.value(child)) {
        return (T)child;
      }
    }
    return null;
  }

  @Nullable
  public static PsiElement getChildOfType(final @NotNull PsiElement element, final @NotNull IElementType type) {
    // findChildByType returns the first direct child node of the type, and leaf tokens count here,
    // unlike in getChildByCondition.
    final ASTNode elementNode = element.getNode();
    if (elementNode != null) {
      final ASTNode childNode = elementNode.findChildByType(type);
      if (childNode != null) {
        return childNode.getPsi();
      }
    }
    return null;
  }

  @Nullable
  public static PsiElement getChildOfType(final @NotNull PsiElement element, final @NotNull IElementType type,
                                          final @NotNull PsiElement anchor) {
    // Anchor form: the search begins at the node right after anchor, so the anchor and every node
    // before it are excluded. Anchor is expected to be a child of element.
    final ASTNode elementNode = element.getNode();
    final ASTNode anchorNode = anchor.getNode();

    if (anchorNode == null) {
      return null;
    }

    // next is null when anchor is the last node; then nothing can follow it and the method returns
    // null.
    ASTNode next = anchorNode.getTreeNext();

    if (elementNode != null && next != null) {
      final ASTNode childNode = elementNode.findChildByType(TokenSet.create(type), next);
      if (childNode != null) {
        return childNode.getPsi();
      }
    }
    return null;
  }

  /**
   * Returns the PhpPsiElement siblings strictly between beginRange and endRange, both ends
   * excluded. For siblings a, whitespace, b, c with begin a and end c, the result is [b] if b is a
   * PhpPsiElement. If endRange is not a later sibling, the walk runs to the end of the sibling
   * list.
   */
  public static @NotNull PhpPsiElement[] getPhpPsiElementsInRange(@NotNull PsiElement beginRange,
                                                                  @NotNull PsiElement endRange) {

    List<PhpPsiElement> elements = new ArrayList<>();
    PsiElement curChild;

    // The same element on both ends is an empty range.
    if (beginRange == endRange) {
      return PhpPsiElement.EMPTY_ARRAY;
    }

    curChild = beginRange.getNextSibling();
    while (curChild != null && curChild != endRange) {
      if (curChild instanceof PhpPsiElement) elements.add((PhpPsiElement)curChild);
      curChild = curChild.getNextSibling();
    }

    // Returns the shared empty-array constant rather than allocating a zero-length array.
    if (elements.size() == 0) {
      return PhpPsiElement.EMPTY_ARRAY;
    }

    return elements.toArray(new PhpPsiElement[elements.size()]);
  }

  @Nullable
  public static PsiElement getFirstChildMatchedText(@NotNull PsiElement element, @NotNull String text, boolean ignoreCase) {
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (ignoreCase) {
        if (child.getText().equalsIgnoreCase(text)) {
          return child;
        }
      }
      else {
        if (child.getText().equals(text)) {
          return child;
        }
      }
    }
    return null;
  }

  /**
   * Used with nullizeByCondition, so a PhpDocMethod found as scope holder is turned into null and
   * getScopeHolder never returns one.
   */
  public static final Condition<PhpScopeHolder> SCOPE_HOLDER_FILTER_CONDITION = new Condition<PhpScopeHolder>() {
    @Override
    public boolean value(PhpScopeHolder phpScopeHolder) {
      return phpScopeHolder instanceof PhpDocMethod;
    }
  };

  @Nullable
  public static PhpScopeHolder getScopeHolder(@NotNull final PsiElement variable) {
    final PhpScopeHolder scopeHolder;
    PsiElement parent = variable.getParent();
    if (parent instanceof PhpUseList) {
      PsiElement parentParent = parent.getParent();
      if (parentParent instanceof Function) {
        PsiElement parentParentParent = parentParent.getParent();
        // Without a parent above the function, the special case is dropped and the ordinary lookup
        // from the variable runs.
        if (parentParentParent != null) {
          scopeHolder = PsiTreeUtil
            .getParentOfType(parentParentParent, PhpCodeInsightUtil.SCOPE_HOLDERS);

          return ObjectUtils.nullizeByCondition(scopeHolder, SCOPE_HOLDER_FILTER_CONDITION);
        }
      }
    }

    scopeHolder = PsiTreeUtil.getParentOfType(variable, PhpCodeInsightUtil.SCOPE_HOLDERS);
    return ObjectUtils.nullizeByCondition(scopeHolder, SCOPE_HOLDER_FILTER_CONDITION);
  }

  @NotNull
  public static Collection<Variable> getUsedVariables(final @NotNull Function function) {
    // Takes the first composite PhpUseList child of the function, then its Variable children. The
    // result is an empty set when there is no use list or it holds no variables, because
    // getChildren returns null in that case.
    final PhpUseList useList = getChildByCondition(function, PhpUseList.INSTANCEOF);
    Collection<Variable> result;

    return useList != null && (result = getChildren(useList, Variable.INSTANCEOF)) != null ? result : Collections.<Variable>emptySet();
  }

  @Nullable
  public static Statement getLoopStatement(@NotNull PhpPsiElement element, int n) {
    if (n < 1) {
      n = 1;
    }
    Statement statement = getParentByCondition(element, true,
                                               PhpCodeInsightUtil.LOOP_STATEMENTS,
                                               PhpCodeInsightUtil.SCOPE_HOLDERS_);

    // If fewer than n matching statements are found before the stop condition, statement becomes
    // null and null is returned.
    while (statement != null) {
      n--;
      if (n <= 0) {
        break;
      }
      statement = getParentByCondition(statement, true,
                                       PhpCodeInsightUtil.LOOP_STATEMENTS,
                                       PhpCodeInsightUtil.SCOPE_HOLDERS_);
    }

    return statement;
  }

  @Nullable
  public static PsiElement getPrevSiblingIgnoreWhitespace(@NotNull PsiElement element, boolean strict) {
    PsiElement next = strict ? element.getPrevSibling() : element;
    while (next instanceof PsiWhiteSpace) {
      next = next.getPrevSibling();
    }
    return next;
  }

  @Nullable
  public static PsiElement getNextSiblingIgnoreWhitespace(@NotNull PsiElement element, boolean strict) {
    PsiElement next = strict ? element.getNextSibling() : element;
    while (next instanceof PsiWhiteSpace) {
      next = next.getNextSibling();
    }
    return next;
  }

  @Nullable
  public static PsiElement getNextSibling(@NotNull PsiElement element, final @NotNull Class<?>... classes) {
    PsiElement next = element.getNextSibling();
    while (next != null && instanceOf(next, classes)) {
      next = next.getNextSibling();
    }
    return next;
  }

  @Nullable
  public static PsiElement getPrevSibling(@NotNull PsiElement element, final @NotNull Class<?>... classes) {
    PsiElement prev = element.getPrevSibling();
    while (prev != null && instanceOf(prev, classes)) {
      prev = prev.getPrevSibling();
    }
    return prev;
  }

  /**
   * True if child is an instance of at least one class; an empty classes array gives false.
   */
  public static boolean instanceOf(@NotNull PsiElement child, @NotNull Class<?>... classes) {
    for (Class<?> each : classes) {
      if (each.isInstance(child)) {
        return true;
      }
    }
    return false;
  }

  @Nullable
  public static PsiElement findNextSiblingOfAnyType(@NotNull PsiElement element, @NotNull IElementType... types) {
    final ASTNode elementNode = element.getNode();
    if (elementNode == null) {
      return null;
    }
    ASTNode curNext = elementNode.getTreeNext();
    while (curNext != null) {
      final IElementType curType = curNext.getElementType();
      for (final IElementType type : types) {
        if (curType.equals(type)) {
          return curNext.getPsi();
        }
      }
      curNext = curNext.getTreeNext();
    }
    return null;
  }

  @Nullable
  public static PsiElement findPrevSiblingOfAnyType(@NotNull PsiElement element, IElementType... types) {
    final ASTNode elementNode = element.getNode();
    if (elementNode == null) {
      return null;
    }
    ASTNode curPrev = elementNode.getTreePrev();
    while (curPrev != null) {
      final IElementType curType = curPrev.getElementType();
      for (final IElementType type : types) {
        if (curType.equals(type)) {
          return curPrev.getPsi();
        }
      }
      curPrev = curPrev.getTreePrev();
    }
    return null;
  }

  @Nullable
  public static <T extends PsiElement> T findNextSiblingOfClass(@Nullable PsiElement element, Class<T> aClass) {
    PsiElement curNext;
    curNext = element;
    while (curNext != null) {
      if (aClass.isInstance(curNext)) return (T)curNext;
      curNext = curNext.getNextSibling();
    }
    return null;
  }

  @Nullable
  public static Statement getStatement(@NotNull GroupStatement groupStatement, @NotNull PsiElement point) {
    for (PsiElement next : groupStatement.getStatements()) {
      if (PsiTreeUtil.isAncestor(next, point, false)) {
        return next instanceof Statement ? (Statement)next : null;
      }
    }
    return null;
  }

  @Nullable
  public static PhpPsiElement nextPhpPsiElement(@NotNull PsiElement current) {
    for (PsiElement psiElement = current; psiElement != null; psiElement = psiElement.getNextSibling()) {
      if (psiElement.getNode() instanceof CompositeElement) {
        return psiElement instanceof PhpPsiElement ? (PhpPsiElement)psiElement : null;
      }
    }
    return null;
  }

  /**
   * Compares element types by identity, as each IElementType is a single registered instance. An
   * element without an AST node is never of any type.
   */
  public static boolean isOfType(@NotNull final PsiElement element, final @NotNull IElementType aType) {
    ASTNode node = element.getNode();
    if (node == null) return false;
    return node.getElementType() == aType;
  }

  @NotNull
  public static <T extends PsiElement> T getOuterParentOfType(final @NotNull T element, @NotNull Class<T> parentType) {
    T curElement = element;
    PsiElement curParent = element.getParent();
    while ((curParent != null) && parentType.isInstance(curParent)) {
      curElement = (T)curParent;
      curParent = curElement.getParent();
    }
    //noinspection ConstantConditions
    return curElement;
  }

  @Nullable
  public static PsiElement getNamePsiElement(@NotNull PhpNamedElement namedElement) {
    final ASTNode nameNode = namedElement.getNameNode();
    return nameNode == null ? null : nameNode.getPsi();
  }

  public static boolean hasReferences(@NotNull Project project, @NotNull PsiElement psiElement) {
    // Searches only the project scope. FindFirstProcessor stops the search at the first reference
    // found, so the answer does not need all references.
    GlobalSearchScope scope = GlobalSearchScope.projectScope(project);
    ReferencesSearch.SearchParameters searchParameters = new ReferencesSearch.SearchParameters(psiElement, scope, false);
    CommonProcessors.FindProcessor<PsiReference> finder = new CommonProcessors.FindFirstProcessor<>();
    ReferencesSearch.search(searchParameters).forEach(finder);

    return finder.isFound();
  }

  /**
   * The caller supplies the finder and so decides which references count. The result is whatever
   * the finder reports after the search.
   */
  public static boolean hasReferencesInSearchScope(@NotNull SearchScope searchScope, @NotNull PsiElement psiElement, @NotNull CommonProcessors.FindProcessor<PsiReference> finder) {
    ReferencesSearch.SearchParameters searchParameters = new ReferencesSearch.SearchParameters(psiElement, searchScope, false);
    ReferencesSearch.search(searchParameters).forEach(finder);
    return finder.isFound();
  }

  @NotNull
  public static PsiElement findChildAncestor(@NotNull PsiElement outerElement, @NotNull PsiElement innerElement) {
    // Precondition: innerElement lies strictly inside outerElement. The result is the direct child
    // of outerElement on the path down to innerElement, for example the second statement of a
    // block when innerElement is a variable in that statement.
    assert PsiTreeUtil.isAncestor(outerElement, innerElement, true);

    PsiElement curElement = outerElement.getFirstChild();
    while (curElement != null) {
      if (PsiTreeUtil.isAncestor(curElement, innerElement, false)) {
        return curElement;
      }
      curElement = curElement.getNextSibling();
    }

    assert false;
    return null;
  }

  /**
   * Searches for the nearest ancestor of a given type, the element itself included.
   *
   * @param element element to search from
   * @param aClass  ancestor class
   * @return the ancestor, or null if there is none or it contains error elements
   */
  @Nullable
  public static <T extends PsiElement> T findCleanElementAt(@NotNull PsiElement element, @NotNull Class<T> aClass) {
    // The element itself counts as an ancestor. When the nearest match contains error elements,
    // the search does not go on to a higher clean one.
    T parent = PsiTreeUtil.getParentOfType(element, aClass, false);
    return parent != null && !PsiTreeUtil.hasErrorElements(parent) ? parent : null;
  }

  @Nullable
  public static <T extends PsiElement> T findElementOfClassAtRange(final @NotNull PsiFile file, final int startOffset, final int endOffset,
                                                                   final @NotNull Class<T> clazz, boolean first, boolean strictEnd) {
    final FileViewProvider viewProvider = file.getViewProvider();
    T result = null;
    for (Language lang : viewProvider.getLanguages()) {
      PsiElement elementAt = viewProvider.findElementAt(startOffset, lang);
      T last = null;
      // Non-strict lookup, so the leaf at startOffset can itself be the match.
      T run = PsiTreeUtil.getParentOfType(elementAt, clazz, false);

      while (run != null && run.getTextRange().getStartOffset() == startOffset && run.getTextRange().getEndOffset() <= endOffset) {
        last = run;

        if (strictEnd ? run.getTextRange().getEndOffset() == endOffset && first : first) {
          break;
        }

        // Moves to the next clazz element strictly above run; the loop ends once one starts
        // elsewhere or runs past endOffset.
        run = PsiTreeUtil.getParentOfType(run, clazz);
      }

      // With strictEnd, a candidate that stopped short of endOffset is dropped for this language.
      if (last != null && (!strictEnd || last.getTextRange().getEndOffset() == endOffset)) {
        int elementStartOffset = last.getTextRange().getStartOffset();
        int elementEndOffset = last.getTextRange().getEndOffset();
        if (elementStartOffset == startOffset && elementEndOffset <= endOffset) {
          // Across languages the candidate ending furthest wins; on a tie the earlier language's
          // element is kept.
          if (result == null || result.getTextRange().getEndOffset() < elementEndOffset) {
            result = last;
          }
        }
      }
    }
    return result;
  }

  @Nullable
  public static PhpClass findClass(final @NotNull PhpFile file, final @NotNull Condition<PhpClass> condition) {
    StubElement stub = ((PhpFileImpl)file).getStub();
    if (stub != null) {
      for (Object child : stub.getChildrenStubs()) {
        if (child instanceof PhpClassStub) {
          PhpClass aClass = (PhpClass)((PhpClassStub)child).getPsi();
          if (condition.value(aClass)) return aClass;
        }
        else if (child instanceof PhpNamespaceStub) {

          PhpNamespaceStub namespaceStub = (PhpNamespaceStub)child;
          for (StubElement namespaceItemStub : namespaceStub.getChildrenStubs()) {
            if (namespaceItemStub instanceof PhpClassStub) {
              PhpClass aClass = (PhpClass)((PhpClassStub)namespaceItemStub).getPsi();

              if (condition.value(aClass)) return aClass;
            }
          }

        }
      }
    }
    else {
      final Ref<PhpClass> phpClassRef = new Ref<>();
      file
        .accept(new PsiRecursiveElementWalkingVisitor() {
          @Override
          public void visitElement(final PsiElement element) {
            if (element instanceof PhpClass && condition.value((PhpClass)element)) {
              phpClassRef.set((PhpClass)element);
            }
            // Pruning happens after the class test, so a class is tested but its members are not.
            // Functions and expressions are neither tested nor descended into, and classes nested
            // in them are not found.
            if (element instanceof PhpClass || element instanceof Function || element instanceof PhpExpression) {
              return;
            }
            super.visitElement(element);
          }
        });
      return phpClassRef.get();
    }

    return null;
  }

  public static @NotNull Collection<PhpClass> findClasses(final @NotNull PhpFile file, final @NotNull Condition<PhpClass> condition) {
    // A HashSet, so duplicates collapse and stub or tree order is not kept.
    final Set<PhpClass> classes = new HashSet<>();

    StubElement stub = ((PhpFileImpl)file).getStub();
    if (stub != null) {
      for (Object child : stub.getChildrenStubs()) {
        if (child instanceof PhpClassStub) {
          PhpClass aClass = (PhpClass)((PhpClassStub)child).getPsi();
          if (condition.value(aClass)) classes.add(aClass);
        }
        else if (child instanceof PhpNamespaceStub) {
          for (StubElement namespaceItemStub : ((PhpNamespaceStub)child).getChildrenStubs()) {
            if (namespaceItemStub instanceof PhpClassStub) {
              PhpClass aClass = (PhpClass)((PhpClassStub)namespaceItemStub).getPsi();

              if (condition.value(aClass)) classes.add(aClass);
            }
          }
        }
      }
    }
    else {
      file
        .accept(new PsiRecursiveElementWalkingVisitor() {
          @Override
          public void visitElement(final PsiElement element) {
            if (element instanceof PhpClass && condition.value((PhpClass)element)) {
              classes.add((PhpClass)element);
            }
            if (element instanceof PhpClass || element instanceof Function || element instanceof PhpExpression) {
              return;
            }
            super.visitElement(element);
          }
        });
    }

    // An empty result comes back as the shared immutable empty set, not the HashSet.
    return classes.size() > 0 ? classes : Collections.<PhpClass>emptySet();
  }

  public static @NotNull Collection<PhpClass> findAllClasses(final @NotNull PhpFile file) {
    // Condition.TRUE accepts every class, so every class that findClasses reaches is returned.
    return findClasses(file, Condition.TRUE);
  }

  @Nullable
  public static PhpReference getClassReferenceAt(@Nullable PsiElement element) {
    PhpReference refElement;
    if (element == null) {
      return null;
    }
    refElement = getParentByCondition(element, false, PhpReference.INSTANCEOF);
    if (refElement != null && (PsiTreeUtil.findChildOfType(refElement, PhpNamespaceReference.class, true) != null)) {
      return refElement;
    }
    return null;
  }

  @Nullable
  public static String getPath(PsiElement e) {
    final PsiFile file = e.getContainingFile();

    if (file == null) {
      return null;
    }

    VirtualFile virtualFile = file.getVirtualFile();
    if (virtualFile == null) {
      return null;
    }
    return virtualFile.getPath();
  }

  /**
   * @return doc comment for a given PhpPsiElement
   */
  public static @Nullable PhpDocComment getDocCommentFor(@NotNull PhpPsiElement element) {
    // The previous PHP sibling is tried first. Only if it is not a doc comment does the
    // group-statement fallback run.
    PhpPsiElement currentElement = element.getPrevPsiSibling();
    if (currentElement instanceof PhpDocComment) {
      return (PhpDocComment) currentElement;
    }
    return findDocCommentBeforeParentGroupStatement(element);
  }

  @Nullable
  private static PhpDocComment findDocCommentBeforeParentGroupStatement(PsiElement element) {
    final PsiElement parent = element.getParent();
    if (!(parent instanceof GroupStatement)) {
      return null;
    }

    // Any other child, even one with only whitespace before it, gets null here.
    if (parent.getFirstChild() != element) {
      return null;
    }

    PhpPsiElement prevPsiSibling = ((GroupStatement) parent).getPrevPsiSibling();
    if (prevPsiSibling instanceof PhpDocComment) {
      return (PhpDocComment) prevPsiSibling;
    }

    return null;
  }

}
