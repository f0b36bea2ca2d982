/*
 * Static helpers for navigating and querying PHP PSI trees. They walk up parents by condition,
 * scan children and siblings filtered by conditions or element types, and test element types,
 * preferring stub types where available. Lookups built on these find scope holders, enclosing
 * loops, classes declared in a file and doc comments. The parent-walking lookups (getScopeHolder,
 * getLoopStatement, getOuterParentOfType, getClassReferenceAt) all delegate to the four-argument
 * getParentByCondition, and getUsedVariables combines getChildByCondition with getChildren. The
 * class and doc-comment lookups read already-built stubs first and fall back to the PSI tree, and
 * no mutable state is kept.
 */
package com.jetbrains.php.lang.psi;

import com.intellij.extapi.psi.StubBasedPsiElementBase;
import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.StubBasedPsiElement;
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
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpClass;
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
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpPsiUtil {
  /**
   * Ready-made predicates that can be passed as the ignored conditions of getNextSibling and
   * getPrevSibling, or to appliesAtLeastOne.
   */
  public static final Condition<PsiElement> PSI_COMMENT_INSTANCEOF = e -> e instanceof PsiComment;
  public static final Condition<PsiElement> PSI_WHITE_SPACE_INSTANCEOF = e -> e instanceof PsiWhiteSpace;
  public static final Condition<PsiElement> PSI_ERROR_ELEMENT_INSTANCEOF = e -> e instanceof PsiErrorElement;

  /**
   * Only static members, so no instances are made.
   */
  private PhpPsiUtil() {
  }

  /**
   * Strict walk: the element itself is never tested, only its ancestors, and there is no stop
   * condition.
   */
  public static <T extends PsiElement> @Nullable @Contract(value = "null, _ -> null", pure = true) T getParentByCondition(@Nullable PsiElement element, final @NotNull Condition<PsiElement> condition) {
    return getParentByCondition(element, true, condition, null);
  }

  public static <T extends PsiElement> @Nullable @Contract(value = "null, _, _ -> null", pure = true) T getParentByCondition(@Nullable PsiElement element, boolean strict, final @NotNull Condition<PsiElement> condition) {
    return getParentByCondition(element, strict, condition, null);
  }

  /**
   * With strict true the walk starts at the parent, otherwise the element itself may match. stopAt
   * is tested before condition, so an element matching both yields null. getStubOrPsiParent
   * prefers the stub parent for stub-backed elements, so climbing can avoid building the AST.
   */
  public static <T extends PsiElement> @Nullable @Contract(value = "null, _, _, _ -> null", pure = true) T getParentByCondition(@Nullable PsiElement element, boolean strict, final @NotNull Condition<PsiElement> condition, final @Nullable Condition<PsiElement> stopAt) {
    PsiElement curElement = strict ? PsiTreeUtil.getStubOrPsiParent(element) : element;
    while (curElement != null) {
      if (stopAt != null && stopAt.value(curElement)) {
        return null;
      }
      if (condition.value(curElement)) {
        return (T) curElement;
      }
      // This check follows the condition test, so a PsiFile can itself be returned when it
      // matches, but nothing above it is visited.
      if (curElement instanceof PsiFile) {
        // don't go over psi file boundaries
        return null;
      }
      curElement = PsiTreeUtil.getStubOrPsiParent(curElement);
    }

    return null;
  }

  @Contract(pure = true)
  public static @NotNull <T extends PsiElement> List<T> getChildren(final @Nullable PsiElement element, final @NotNull Condition<PsiElement> condition) {
    if (element == null) {
      return Collections.emptyList();
    }
    // The list is allocated only on the first match; with no match the shared immutable empty list
    // is returned, so callers must not add to the result.
    List<T> result = null;
    //noinspection rawtypes,unchecked
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      // Only composite nodes are offered to the condition; leaf tokens such as whitespace are
      // skipped without being tested.
      if (child.getNode() instanceof CompositeElement && condition.value(child)) {
        if (result == null) {
          result = new SmartList<>();
        }
        result.add((T) child);
      }
    }

    return result != null ? result : Collections.emptyList();
  }

  @Contract(value = "null, _ -> null", pure = true)
  public static @Nullable <T extends PsiElement> T getChildByCondition(final @Nullable PsiElement element, final @NotNull Condition<PsiElement> condition) {
    if (element == null) {
      return null;
    }
    // Same composite-only filter as getChildren, but stops at the first match in document order.
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNode() instanceof CompositeElement && condition.value(child)) {
        //noinspection unchecked
        return (T) child;
      }
    }

    return null;
  }

  @Contract(pure = true)
  public static @Nullable PsiElement getChildOfType(final @NotNull PsiElement element, final @NotNull IElementType type) {
    // Looks only at direct AST children, leaves included, and returns the first with exactly this
    // type; a node-less element yields null.
    final ASTNode elementNode = element.getNode();
    if (elementNode != null) {
      ASTNode childNode = elementNode.findChildByType(type);
      if (childNode != null) {
        return childNode.getPsi();
      }
    }

    return null;
  }

  @Contract(pure = true)
  public static @Nullable PsiElement getChildOfType(final @NotNull PsiElement element, final @NotNull TokenSet typesSet) {
    final ASTNode elementNode = element.getNode();
    if (elementNode != null) {
      ASTNode childNode = elementNode.findChildByType(typesSet);
      if (childNode != null) {
        return childNode.getPsi();
      }
    }

    return null;
  }

  @Contract(pure = true)
  public static @Nullable PsiElement getChildOfType(final @NotNull PsiElement element,
                                                    final @NotNull IElementType type,
                                                    final @NotNull PsiElement anchor) {
    // Returns the first direct child of the given type located after anchor, anchor itself
    // excluded.
    final ASTNode elementNode = element.getNode();
    ASTNode anchorNode = anchor.getNode();
    if (anchorNode == null) {
      return null;
    }
    // The search starts at the node after anchor; if anchor is the last child there is nothing to
    // search and the result is null.
    anchorNode = anchorNode.getTreeNext();
    if (elementNode != null && anchorNode != null) {
      ASTNode childNode = elementNode.findChildByType(TokenSet.create(type), anchorNode);
      if (childNode != null) {
        return childNode.getPsi();
      }
    }

    return null;
  }

  /**
   * Collects the PhpPsiElement siblings strictly between the two bounds, both excluded. If
   * endRange is never reached as a later sibling, the scan runs to the end of the sibling list.
   */
  @Contract(pure = true)
  public static PhpPsiElement @NotNull [] getPhpPsiElementsInRange(final @NotNull PsiElement beginRange, final @NotNull PsiElement endRange) {
    final List<PhpPsiElement> elements = new ArrayList<>();
    if (beginRange == endRange) {
      return PhpPsiElement.EMPTY_ARRAY;
    }
    PsiElement curChild = beginRange.getNextSibling();
    while (curChild != null && curChild != endRange) {
      if (curChild instanceof PhpPsiElement) {
        elements.add((PhpPsiElement) curChild);
      }
      curChild = curChild.getNextSibling();
    }

    if (elements.size() == 0) {
      return PhpPsiElement.EMPTY_ARRAY;
    }

    return elements.toArray(PhpPsiElement.EMPTY_ARRAY);
  }

  /**
   * Returns the nearest enclosing scope holder, but never a PHPDoc method, for which null is
   * returned instead.
   */
  @Contract(pure = true)
  public static @Nullable PhpScopeHolder getScopeHolder(final @NotNull PsiElement variable) {
    // special case use list statements
    final PsiElement parent = variable.getParent();
    // A variable in a closure's use list names a value captured from the surrounding scope, so the
    // search starts above the function and its parent, which keeps the function itself from being
    // returned.
    if (parent instanceof PhpUseList) {
      PsiElement parentParent = parent.getParent();
      if (parentParent instanceof Function) {
        PsiElement parentParentParent = parentParent.getParent();
        if (parentParentParent != null) {
          final PhpScopeHolder parentOfType = getParentByCondition(parentParentParent, PhpScopeHolder.INSTANCE_OF);

          // PHPDoc method can't have real scope
          return parentOfType instanceof PhpDocMethod ? null : parentOfType;
        }
      }
    }

    // The two-argument overload is strict, so a variable that was itself a scope holder would not
    // be returned.
    PhpScopeHolder parentOfType = getParentByCondition(variable, PhpScopeHolder.INSTANCE_OF);

    // PHPDoc method can't have real scope
    return parentOfType instanceof PhpDocMethod ? null : parentOfType;
  }

  /**
   * Returns the Variable children of the function's use list; without a use list, or with no
   * variables in it, an immutable empty set is returned.
   */
  @Contract(pure = true)
  public static @NotNull Collection<Variable> getUsedVariables(final @NotNull Function function) {
    final PhpUseList useList = getChildByCondition(function, PhpUseList.INSTANCEOF);
    if (useList != null) {
      final List<Variable> children = getChildren(useList, Variable.INSTANCEOF);
      if (!children.isEmpty()) {
        return children;
      }
    }

    return Collections.emptySet();
  }

  /**
   * argument counts enclosing loops outward, like the level of PHP break and continue, and values
   * below 1 are treated as 1. Each step stops at a scope holder, so loops outside the enclosing
   * function are never returned, and null comes back when there are fewer loops than requested.
   */
  @Contract(pure = true)
  public static @Nullable Statement getLoopStatement(final @NotNull PhpPsiElement element, int argument) {
    if (argument < 1) {
      argument = 1;
    }

    Statement loopStatement = getParentByCondition(element, true, PhpCodeInsightUtil.LOOP_STATEMENTS, PhpScopeHolder.INSTANCE_OF);
    // Pre-decrement trace: with argument 2 the first loop is found, then 2 becomes 1 and one more
    // loop is fetched, then 1 becomes 0 and the loop ends. With argument 1 no extra step is taken.
    while (loopStatement != null && --argument > 0) {
      loopStatement = getParentByCondition(loopStatement, true, PhpCodeInsightUtil.LOOP_STATEMENTS, PhpScopeHolder.INSTANCE_OF);
    }

    return loopStatement;
  }

  @Contract(pure = true)
  public static @Nullable PsiElement getPrevSiblingIgnoreWhitespace(final @NotNull PsiElement element, final boolean strict) {
    // With strict false the element itself is the start and is returned if it is not whitespace.
    // Only PsiWhiteSpace is skipped; comments are returned.
    PsiElement prevSibling = strict ? element.getPrevSibling() : element;
    while (prevSibling instanceof PsiWhiteSpace) {
      prevSibling = prevSibling.getPrevSibling();
    }

    return prevSibling;
  }

  @Contract(pure = true)
  public static @Nullable PsiElement getNextSiblingIgnoreWhitespace(final @NotNull PsiElement element, final boolean strict) {
    // Mirror of getPrevSiblingIgnoreWhitespace in the forward direction.
    PsiElement nextSibling = strict ? element.getNextSibling() : element;
    while (nextSibling instanceof PsiWhiteSpace) {
      nextSibling = nextSibling.getNextSibling();
    }

    return nextSibling;
  }

  /**
   * Skips following siblings that satisfy any ignored condition, leaves included. With no
   * conditions the immediate next sibling is returned.
   */
  @Contract(pure = true)
  public static @Nullable PsiElement getNextSibling(final @NotNull PsiElement element, final @NotNull Condition<PsiElement>... ignored) {
    PsiElement nextSibling = element.getNextSibling();
    while (nextSibling != null && appliesAtLeastOne(nextSibling, ignored)) {
      nextSibling = nextSibling.getNextSibling();
    }

    return nextSibling;
  }

  @Contract(pure = true)
  public static @Nullable PsiElement getPrevSibling(final @NotNull PsiElement element, final @NotNull Condition<PsiElement>... ignored) {
    PsiElement prevSibling = element.getPrevSibling();
    while (prevSibling != null && appliesAtLeastOne(prevSibling, ignored)) {
      prevSibling = prevSibling.getPrevSibling();
    }

    return prevSibling;
  }

  /**
   * Returns false for an empty condition list, so nothing is skipped by the sibling helpers in
   * that case.
   */
  @Contract(pure = true)
  public static boolean appliesAtLeastOne(final @NotNull PsiElement child, final @NotNull Condition<PsiElement>... conditions) {
    for (Condition<PsiElement> condition : conditions) {
      if (condition.value(child)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Unlike getNextSibling, leaf siblings are never returned, even when they satisfy the condition.
   */
  @Contract(pure = true)
  public static @Nullable <T extends PsiElement> T getNextSiblingByCondition(final @NotNull PsiElement element, final @NotNull Condition<PsiElement> condition) {
    PsiElement nextSibling = element.getNextSibling();
    while (nextSibling != null) {
      if (nextSibling.getNode() instanceof CompositeElement && condition.value(nextSibling)) {
        //noinspection unchecked
        return (T) nextSibling;
      }
      nextSibling = nextSibling.getNextSibling();
    }

    return null;
  }

  @Contract(pure = true)
  public static @Nullable <T extends PsiElement> T getPrevSiblingByCondition(final @NotNull PsiElement element, final @NotNull Condition<PsiElement> condition) {
    PsiElement prevSibling = element.getPrevSibling();
    while (prevSibling != null) {
      if (prevSibling.getNode() instanceof CompositeElement && condition.value(prevSibling)) {
        //noinspection unchecked
        return (T) prevSibling;
      }
      prevSibling = prevSibling.getPrevSibling();
    }

    return null;
  }

  /**
   * Walks AST tree siblings, leaves included, and returns the first whose type equals any of
   * types. Empty types scans to the end and yields null.
   */
  @Contract(pure = true)
  public static @Nullable PsiElement findNextSiblingOfAnyType(final @NotNull PsiElement element, final @NotNull IElementType... types) {
    final ASTNode elementNode = element.getNode();
    if (elementNode == null) {
      return null;
    }

    ASTNode curNext = elementNode.getTreeNext();
    while (curNext != null) {
      final IElementType curType = curNext.getElementType();
      for (IElementType type : types) {
        if (curType.equals(type)) {
          return curNext.getPsi();
        }
      }
      curNext = curNext.getTreeNext();
    }

    return null;
  }

  /**
   * Mirror of findNextSiblingOfAnyType walking backward through AST siblings.
   */
  @Contract(pure = true)
  public static @Nullable PsiElement findPrevSiblingOfAnyType(final @NotNull PsiElement element, final IElementType... types) {
    final ASTNode elementNode = element.getNode();
    if (elementNode == null) {
      return null;
    }

    ASTNode curPrev = elementNode.getTreePrev();
    while (curPrev != null) {
      final IElementType curType = curPrev.getElementType();
      for (IElementType type : types) {
        if (curType.equals(type)) {
          return curPrev.getPsi();
        }
      }
      curPrev = curPrev.getTreePrev();
    }

    return null;
  }

  /**
   * A call with one IElementType argument resolves to the single-type overload, which has a stub
   * shortcut; this varargs form always goes through getNode.
   */
  @Contract(value = "null, _ -> false", pure = true)
  public static boolean isOfType(@Nullable PsiElement element, final @NotNull IElementType... aType) {
    if (element == null) {
      return false;
    }

    ASTNode node = element.getNode();
    return isOfType(node, aType);
  }

  @Contract(value = "null, _ -> false", pure = true)
  public static boolean isOfType(@Nullable ASTNode node, final @NotNull IElementType... aType) {
    if (node == null) {
      return false;
    }

    // Types are compared by identity; an empty aType list yields false.
    IElementType elementType = node.getElementType();
    for (IElementType type : aType) {
      if (elementType == type) {
        return true;
      }
    }

    return false;
  }

  @Contract(value = "null, _ -> false", pure = true)
  public static boolean isOfType(@Nullable PsiElement element, final @NotNull IElementType type) {
    if (element == null) {
      return false;
    }

    // Stub-backed elements report their element type directly, so the check avoids going through
    // the AST node.
    if (element instanceof StubBasedPsiElement) {
      return type == ((StubBasedPsiElement) element).getElementType();
    }

    ASTNode node = element.getNode();
    return isOfType(node, type);
  }

  @Contract(value = "null, _ -> false", pure = true)
  public static boolean isOfType(@Nullable ASTNode node, final @NotNull IElementType type) {
    if (node == null) {
      return false;
    }

    IElementType elementType = node.getElementType();
    return elementType == type;
  }

  @Contract(value = "null, _ -> false", pure = true)
  public static boolean isOfType(@Nullable PsiElement element, final @NotNull TokenSet types) {
    if (element == null) {
      return false;
    }

    // Same stub shortcut as the single-type overload, checking membership in the set instead.
    if (element instanceof StubBasedPsiElement) {
      return types.contains(((StubBasedPsiElement) element).getElementType());
    }

    ASTNode node = element.getNode();
    return isOfType(node, types);
  }

  @Contract(value = "null, _ -> false", pure = true)
  public static boolean isOfType(@Nullable ASTNode node, final @NotNull TokenSet types) {
    if (node == null) {
      return false;
    }

    IElementType elementType = node.getElementType();
    return types.contains(elementType);
  }

  /**
   * Climbs from the element itself and returns the first element whose parent is not a parentType.
   * If the element's parent, and that parent's parent, are both parentType, the second of those is
   * returned. If the direct parent is not parentType, the element itself is returned.
   */
  @Contract(pure = true)
  public static @NotNull <T extends PsiElement> T getOuterParentOfType(final @NotNull T element, final @NotNull Class<T> parentType) {
    return getParentByCondition(element, false, e -> !parentType.isInstance(e.getParent()));
  }

  @Contract(pure = true)
  public static boolean hasReferences(final @NotNull Project project, final @NotNull PsiElement psiElement) {
    // Searches the whole project scope and stops at the first reference found, because
    // FindFirstProcessor rejects further items once it has one.
    final GlobalSearchScope scope = GlobalSearchScope.projectScope(project);
    final ReferencesSearch.SearchParameters searchParameters = new ReferencesSearch.SearchParameters(psiElement, scope, false);
    final CommonProcessors.FindProcessor<PsiReference> processor = new CommonProcessors.FindFirstProcessor<>();

    ReferencesSearch.search(searchParameters).forEach(processor);

    return processor.isFound();
  }

  @Contract(pure = true)
  public static boolean hasReferencesInSearchScope(final @NotNull SearchScope scope, final @NotNull PsiElement psiElement,
                                                   final @NotNull CommonProcessors.FindProcessor<PsiReference> finder) {
    // Passes true for ignoreAccessScope, unlike hasReferences. A finder that has already found
    // something reports true without any new search result.
    final ReferencesSearch.SearchParameters searchParameters = new ReferencesSearch.SearchParameters(psiElement, scope, true);

    ReferencesSearch.search(searchParameters).forEach(finder);

    return finder.isFound();
  }

  /**
   * Finds an element of the provided class that starts at startOffset and ends no later than endOffset
   */
  @Contract(pure = true)
  public static @Nullable <T extends PsiElement> T findElementOfClassAtRange(
    final @NotNull PsiFile file, int startOffset, final int endOffset, final @NotNull Class<T> clazz,
    final boolean first, final boolean strictEnd) {

    // Each language of the view provider is searched separately, because a multi-language file has
    // one tree per language, and the longest match across languages wins.
    final FileViewProvider viewProvider = file.getViewProvider();
    T result = null;
    for (Language lang : viewProvider.getLanguages()) {
      final PsiElement elementAt = viewProvider.findElementAt(startOffset, lang);
      T run = PsiTreeUtil.getParentOfType(elementAt, clazz, false);
      // prev starts as the innermost candidate even if it fails the loop test; the offset checks
      // further down reject such a candidate.
      T prev = run;
      while (run != null && run.getTextRange().getStartOffset() == startOffset && run.getTextRange().getEndOffset() <= endOffset) {
        prev = run;
        // Example: startOffset 10, endOffset 20, candidates [10,14], [10,20], [10,25]. With first
        // and not strictEnd, the walk stops at [10,14]. Without first, it runs until [10,25]
        // breaks the loop and keeps [10,20]. With strictEnd and first, it skips [10,14] and stops
        // at [10,20].
        if (strictEnd ? (run.getTextRange().getEndOffset() == endOffset && first) : first) {
          break;
        }
        // Strict lookup, so the next candidate is a proper ancestor of run.
        run = PsiTreeUtil.getParentOfType(run, clazz);
      }

      // With strictEnd, only a candidate ending exactly at endOffset is accepted.
      if (prev != null && (!strictEnd || prev.getTextRange().getEndOffset() == endOffset)) {
        int elementStartOffset = prev.getTextRange().getStartOffset();
        int elementEndOffset = prev.getTextRange().getEndOffset();
        if (elementStartOffset == startOffset && elementEndOffset <= endOffset &&
            (result == null || result.getTextRange().getEndOffset() < elementEndOffset)) {

          result = prev;
        }
      }
    }

    return result;
  }

  /**
   * Finds first matching class. Note that returned class is not guaranteed to be first in file
   *
   * @param file      file to search in
   * @param condition to be met
   * @return first matching class or null
   */
  @Contract(pure = true)
  public static @Nullable PhpClass findClass(final @NotNull PhpFile file, final @NotNull Condition<PhpClass> condition) {
    return ContainerUtil.getFirstItem(findClasses(file, condition));
  }

  /**
   * @param file      file to search in
   * @param condition to be met
   * @return all matching classes or empty collection
   */
  @Contract(pure = true)
  public static @NotNull Collection<PhpClass> findClasses(final @NotNull PhpFile file, final @NotNull Condition<PhpClass> condition) {
    // A HashSet holds the results, so their order does not follow the file, which is why findClass
    // is not guaranteed to return the first class.
    Set<PhpClass> classes = new HashSet<>();
    // The cast requires a PhpFileImpl; another PhpFile implementation throws ClassCastException. A
    // non-null green stub means a stub tree already exists and can be read without parsing.
    final StubElement fileStub = ((PhpFileImpl) file).getGreenStub();
    if (fileStub != null){
      for (Object fileChildStub : fileStub.getChildrenStubs()) {
        if (fileChildStub instanceof PhpClassStub) {
          final PhpClass phpClass = (PhpClass) ((PhpClassStub) fileChildStub).getPsi();
          if (condition.value(phpClass)) {
            classes.add(phpClass);
          }
        }
        else if (fileChildStub instanceof PhpNamespaceStub) {
          // Only classes directly under the file or directly under a namespace stub are collected;
          // deeper stubs are not visited.
          for (StubElement namespaceChildStub : ((PhpNamespaceStub) fileChildStub).getChildrenStubs()) {
            if (namespaceChildStub instanceof PhpClassStub) {
              final PhpClass phpClass = (PhpClass) ((PhpClassStub) namespaceChildStub).getPsi();
              if (condition.value(phpClass)) {
                classes.add(phpClass);
              }
            }
          }
        }
      }
    } else {
      // Without a stub, the file's top-level definitions are filtered for classes instead.
      for (PhpNamedElement element : file.getTopLevelDefs().values()) {
        if (element instanceof PhpClass && condition.value((PhpClass) element)) {
          classes.add((PhpClass) element);
        }
      }
    }
    // An empty result becomes the shared immutable empty set.
    return classes.size() > 0 ? classes : Collections.emptySet();
  }

  /**
   * @return all classes declared in file
   */
  @Contract(pure = true)
  public static @NotNull Collection<PhpClass> findAllClasses(final @NotNull PhpFile file) {
    return findClasses(file, Conditions.alwaysTrue());
  }

  @Contract(value = "null -> null", pure = true)
  public static @Nullable PhpReference getClassReferenceAt(@Nullable final PsiElement element) {
    if (element != null) {
      // Non-strict, so the element itself may be the reference. Only the nearest enclosing
      // PhpReference is checked, and it is returned only if it has a PhpNamespaceReference
      // descendant; otherwise the result is null.
      final PhpReference aClass = getParentByCondition(element, false, PhpReference.INSTANCEOF);
      if (aClass != null && PsiTreeUtil.findChildOfType(aClass, PhpNamespaceReference.class, true) != null) {
        return aClass;
      }
    }

    return null;
  }

  @Contract(pure = true)
  public static @Nullable PhpDocComment getDocCommentFor(@NotNull PhpPsiElement element) {
    // Identity extractor, so the element itself serves as the doc holder.
    return getDocCommentFor(element, e -> e);
  }

  @Contract(pure = true)
  public static @Nullable PhpDocComment getDocCommentFor(@NotNull PhpPsiElement element, @NotNull NullableFunction<PhpPsiElement, PhpPsiElement> docHolderExtractor) {
    // When a stub exists, the doc comment must be the stub sibling just before the element's stub.
    // Index 0 or -1 gives null, and this path returns without using docHolderExtractor or the
    // group-statement fallback.
    if (element instanceof StubBasedPsiElementBase) {
      StubElement<?> greenStub = ((StubBasedPsiElementBase<?>)element).getGreenStub();
      if (greenStub != null) {
        StubElement<?> parentStub = greenStub.getParentStub();
        if (parentStub != null) {
          List<? extends StubElement<?>> childrenStubs = parentStub.getChildrenStubs();
          int i = childrenStubs.indexOf(greenStub);
          return i > 0 ? ObjectUtils.tryCast(childrenStubs.get(i - 1).getPsi(), PhpDocComment.class) : null;
        }
      }
    }
    // The extractor may redirect to another element or return null, which ends the lookup with
    // null.
    PhpPsiElement docHolder = docHolderExtractor.fun(element);
    if (docHolder != null) {
      final PhpPsiElement innerDocComment = docHolder.getPrevPsiSibling();
      if (innerDocComment instanceof PhpDocComment) {
        return (PhpDocComment)innerDocComment;
      }
      // When no doc comment precedes the holder, a comment placed before its enclosing group
      // statement is tried.
      return findDocCommentBeforeParentGroupStatement(docHolder);
    }
    return null;
  }

  /**
   * A doc comment before a GroupStatement counts only for the group's first PSI child; later
   * children, and elements outside a group statement, get null.
   */
  private static @Nullable PhpDocComment findDocCommentBeforeParentGroupStatement(final PsiElement element) {
    PsiElement parent = element.getParent();
    if (parent instanceof GroupStatement) {
      if (((GroupStatement)parent).getFirstPsiChild() != element) {
        return null;
      }

      final PhpPsiElement groupPrevSibling = ((GroupStatement)parent).getPrevPsiSibling();
      if (groupPrevSibling instanceof PhpDocComment) {
        return (PhpDocComment)groupPrevSibling;
      }
    }
    return null;
  }
}
