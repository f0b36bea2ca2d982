/*
 * Static helpers for walking and querying the PHP PSI tree. They cover upward searches by class or
 * predicate with optional stop predicates, child and sibling scans over PSI or AST nodes,
 * element-type tests, doc comment lookup that prefers stubs over the parsed tree, class
 * enumeration in a file, reference existence checks, and deletion of fields and methods. Most
 * lookups are thin overloads that delegate to one general form: every getParentByCondition and
 * getParentOfClass variant ends in the four-argument getParentByCondition. Several child scans
 * match only composite nodes, so leaf tokens are never returned by them. Apart from three shared
 * predicates and a shared empty array the class holds no state; getScopeHolder caches its answer
 * on the element it is given.
 */
package com.jetbrains.php.lang.psi;

import com.intellij.codeInsight.PsiEquivalenceUtil;
import com.intellij.extapi.psi.StubBasedPsiElementBase;
import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ArrayUtil;
import com.intellij.util.CommonProcessors;
import com.intellij.util.NullableFunction;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ReflectionCache;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpReferenceBase;
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocCommentStub;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpAttributesList;
import com.jetbrains.php.lang.psi.elements.PhpAttributesOwner;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.PhpPsiElementImpl;
import com.jetbrains.php.lang.psi.stubs.PhpAttributeStub;
import com.jetbrains.php.lang.psi.stubs.PhpClassStub;
import com.jetbrains.php.lang.psi.stubs.PhpNamedStubBase;
import com.jetbrains.php.lang.psi.stubs.PhpNamespaceStub;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Final with a private constructor, so it is only a holder of static helpers.
 */
public final class PhpPsiUtil {
  /**
   * Shared predicates for comments, whitespace and error elements; they can be passed as the
   * ignored conditions of getNextSibling and getPrevSibling.
   */
  public static final Condition<PsiElement> PSI_COMMENT_INSTANCEOF = e -> e instanceof PsiComment;
  public static final Condition<PsiElement> PSI_WHITE_SPACE_INSTANCEOF = e -> e instanceof PsiWhiteSpace;
  public static final Condition<PsiElement> PSI_ERROR_ELEMENT_INSTANCEOF = e -> e instanceof PsiErrorElement;

  private PhpPsiUtil() {
  }

  /**
   * Strict search without a stop predicate: the element itself is never a candidate, and the walk
   * goes up to the file.
   */
  @Deprecated
  @Nullable
  @Contract(value = "null, _ -> null", pure = true)
  public static <T extends PsiElement> T getParentByCondition(@Nullable PsiElement element, @NotNull Condition<? super PsiElement> condition) {
    return getParentByCondition(element, true, condition, null);
  }

  @Deprecated
  @Nullable
  @Contract(value = "null, _, _ -> null", pure = true)
  public static <T extends PsiElement> T getParentByCondition(@Nullable PsiElement element,
                                                              boolean strict,
                                                              @NotNull Condition<? super PsiElement> condition) {
    return getParentByCondition(element, strict, condition, null);
  }

  /**
   * @see  PsiTreeUtil#getParentOfType(PsiElement, Class)
   */
  @Contract(value = "null, _ -> null", pure = true)
  @Nullable
  public static <T extends PsiElement> T getParentOfClass(@Nullable PsiElement element,
                                                          @NotNull Class<T> aClass) {
    // Strict, so the element itself is never returned even when it is an instance of aClass.
    return getParentOfClass(element, true, aClass);
  }

  /**
   * @see  PsiTreeUtil#getParentOfType(PsiElement, Class, boolean)
   * @see  PhpPsiUtil#getParentOfClass(PsiElement, Class)
   */
  @Contract(value = "null, _, _ -> null", pure = true)
  @Nullable
  /** The nearest parent (or the element itself unless strict) of one of the classes. */
  @SafeVarargs
  public static <T extends PsiElement> T getParentByClasses(@Nullable PsiElement element, boolean strict, Class<? extends T> @NotNull ... classes) {
    // Follows plain PSI parents and stops before any PsiFile, so a file is never returned. At each
    // level the classes are tried in the given order, so the nearest ancestor wins; if several
    // classes match that ancestor, the first one listed is used for the cast.
    for (PsiElement e = strict && element != null ? element.getParent() : element; e != null && !(e instanceof PsiFile); e = e.getParent()) {
      for (Class<? extends T> aClass : classes) {
        if (aClass.isInstance(e)) return aClass.cast(e);
      }
    }
    return null;
  }

  public static <T extends PsiElement> T getParentOfClass(@Nullable PsiElement element, boolean strict, @NotNull Class<T> aClass) {
    // For expression classes the walk halts at the first enclosing Statement, so an expression
    // lookup never escapes its statement. Because stopAt is tested before the match, a class that
    // is both an expression and a Statement yields null rather than that statement.
    Condition<? super PsiElement> stopAt = PhpExpression.class.isAssignableFrom(aClass) ? Statement.class::isInstance : null;
    return getParentByCondition(element, strict, aClass::isInstance, stopAt);
  }

  @Contract(value = "null, _, _ -> null", pure = true)
  @Nullable
  public static <T extends PsiElement> T getParentByCondition(@Nullable PsiElement element,
                                                              @NotNull Condition<? super PsiElement> condition,
                                                              @Nullable Condition<? super PsiElement> stopAt) {
    return getParentByCondition(element, true, condition, stopAt);
  }

  @SuppressWarnings("unchecked")
  @Contract(value = "null, _, _, _ -> null", pure = true)
  @Nullable
  public static <T extends PsiElement> T getParentByCondition(@Nullable PsiElement element,
                                                              boolean strict,
                                                              @NotNull Condition<? super PsiElement> condition,
                                                              @Nullable Condition<? super PsiElement> stopAt) {
    // getStubOrPsiParent follows the stub parent when the element has a stub and the plain parent
    // otherwise, so the walk can run without loading the AST; a null element gives null here.
    PsiElement curElement = strict ? PsiTreeUtil.getStubOrPsiParent(element) : element;
    while (curElement != null) {
      // The stop predicate is checked first, so an element satisfying both predicates ends the
      // search with null.
      if (stopAt != null && stopAt.value(curElement)) {
        return null;
      }
      if (condition.value(curElement)) {
        return (T)curElement;
      }
      // A file is still tested against the condition and may be returned, but the walk never
      // continues above it.
      if (curElement instanceof PsiFile) {
        return null;
      }
      curElement = PsiTreeUtil.getStubOrPsiParent(curElement);
    }
    return null;
  }

  /**
   * @param condition has to be true to include an element
   * @param stopAt if it returns true iterating will stop. This element will NOT be considered
   */
  @Contract(pure = true)
  @NotNull
  public static <T extends PsiElement> List<T> getChildren(@Nullable PsiElement element,
                                                           @NotNull Condition<? super PsiElement> condition,
                                                           @NotNull Condition<? super PsiElement> stopAt) {
    // Null input gives the shared immutable empty list, which callers must not modify.
    if (element == null) return Collections.emptyList();
    List<T> result = null;
    // Only composite children are tested against the condition, so tokens are skipped. stopAt is
    // consulted only for children that were not collected, which means a matching child can never
    // end the loop.
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNode() instanceof CompositeElement && condition.value(child)) {
        if (result == null) {
          // Created lazily so the common no-match case allocates nothing.
          result = new SmartList<>();
        }
        //noinspection unchecked
        result.add((T)child);
      }
      else if (stopAt.value(child)) {
        break;
      }
    }
    return result != null ? result : Collections.emptyList();
  }

  /**
   * @see PsiTreeUtil#getChildrenOfType(PsiElement, Class)
   */
  @Contract(pure = true)
  @NotNull
  public static <T extends PsiElement> List<T> getChildren(@Nullable PsiElement element,
                                                           @NotNull Condition<? super PsiElement> condition) {
    // A stop predicate that never fires, so every direct composite child is tested.
    return getChildren(element, condition, e -> false);
  }

  /**
   * @see PsiTreeUtil#getChildrenOfType(PsiElement, Class)
   */
  @Contract(pure = true)
  @NotNull
  public static List<PsiElement> getChildrenOfType(@Nullable PsiElement element, @NotNull IElementType type) {
    // Every direct child of the given type is returned, in order.
    if (element == null) return Collections.emptyList();
    List<PsiElement> res = new ArrayList<>();
    // Works on AST nodes, so unlike getChildren leaf tokens of the type are included as well; an
    // element without a node yields a fresh empty list.
    ASTNode elementNode = element.getNode();
    if (elementNode != null) {
      for (ASTNode childNode : elementNode.getChildren(TokenSet.create(type))) {
        res.add(childNode.getPsi());
      }
    }
    return res;
  }

  @Contract(pure = true)
  @NotNull
  public static List<PsiElement> getChildrenOfType(@Nullable PsiElement element, @NotNull TokenSet types) {
    // Returns the immutable empty list here, but a fresh mutable list on the normal path even when
    // nothing matched.
    if (element == null || element.getNode() == null) return Collections.emptyList();
    List<PsiElement> res = new ArrayList<>();
    for (ASTNode child : element.getNode().getChildren(types)) {
      res.add(child.getPsi());
    }
    return res;
  }

  @Contract(value = "null, _ -> null", pure = true)
  @Nullable
  public static <T extends PsiElement> T getChildByCondition(@Nullable PsiElement element,
                                                             @NotNull Condition<? super PsiElement> condition) {
    if (element == null) return null;
    // Leaf children are skipped before the condition is applied, so only composite children can be
    // returned, and only the first one in document order.
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNode() instanceof CompositeElement && condition.value(child)) {
        //noinspection unchecked
        return (T)child;
      }
    }
    return null;
  }

  /**
   * @see PsiTreeUtil#findChildOfType(PsiElement, Class)
   */
  @Contract(pure = true)
  @Nullable
  public static PsiElement getChildOfType(@Nullable PsiElement element, @NotNull IElementType type) {
    if (element == null) return null;
    ASTNode elementNode = element.getNode();
    if (elementNode != null) {
      // findChildByType looks only at direct children, not deeper descendants, and returns the
      // first match.
      ASTNode childNode = elementNode.findChildByType(type);
      if (childNode != null) {
        return childNode.getPsi();
      }
    }
    return null;
  }

  /**
   * @see PsiTreeUtil#findChildOfType(PsiElement, Class)
   */
  @Contract(pure = true)
  @Nullable
  public static PsiElement getChildOfType(@Nullable PsiElement element, @NotNull TokenSet typesSet) {
    if (element == null) return null;
    ASTNode elementNode = element.getNode();
    if (elementNode != null) {
      ASTNode childNode = elementNode.findChildByType(typesSet);
      if (childNode != null) {
        return childNode.getPsi();
      }
    }
    return null;
  }

  @Contract(pure = true)
  @Nullable
  public static PsiElement getChildOfType(@NotNull PsiElement element, @NotNull IElementType type, @NotNull PsiElement anchor) {
    // Searches the direct children of element that come after anchor; anchor is expected to be one
    // of those children. Example: with children "a , b , c", the first comma as anchor and the
    // comma type, the second comma is returned.
    ASTNode elementNode = element.getNode();
    ASTNode anchorNode = anchor.getNode();
    // An anchor without an AST node, or one with no following node, gives null.
    if (anchorNode == null) return null;
    anchorNode = anchorNode.getTreeNext();// start searching after the anchor
    if (elementNode != null && anchorNode != null) {
      ASTNode childNode = elementNode.findChildByType(TokenSet.create(type), anchorNode);
      if (childNode != null) {
        return childNode.getPsi();
      }
    }
    return null;
  }

  @Contract(pure = true)
  public static PhpPsiElement @NotNull [] getPhpPsiElementsInRange(@NotNull PsiElement beginRange, @NotNull PsiElement endRange) {
    // Collects PhpPsiElement siblings strictly between the two bounds, both excluded. If endRange
    // is not a later sibling of beginRange, the scan runs to the last sibling.
    List<PhpPsiElement> elements = new ArrayList<>();
    // Equal bounds enclose nothing, so the empty array is returned.
    if (beginRange == endRange) return PhpPsiElement.EMPTY_ARRAY;
    PsiElement curChild = beginRange.getNextSibling();
    while (curChild != null && curChild != endRange) {
      if (curChild instanceof PhpPsiElement) {
        elements.add((PhpPsiElement)curChild);
      }
      curChild = curChild.getNextSibling();
    }
    if (elements.size() == 0) {
      return PhpPsiElement.EMPTY_ARRAY;
    }
    return elements.toArray(PhpPsiElement.EMPTY_ARRAY);
  }

  @Contract(pure = true)
  public static @Nullable PhpScopeHolder getScopeHolder(@Nullable PsiElement variable) {
    if (variable == null) {
      return null;
    }
    else {
      // The result is cached on the element and dropped on any PSI modification in the project,
      // because MODIFICATION_COUNT is its only dependency.
      return CachedValuesManager.getCachedValue(variable, () -> CachedValueProvider.Result.create(
        doGetScopeHolder(variable), PsiModificationTracker.MODIFICATION_COUNT
      ));
    }
  }

  private static @Nullable PhpScopeHolder doGetScopeHolder(@NotNull PsiElement variable) {
    // in case of anonymous function's use list the correct scope holder is the anonymous function's parent
    PsiElement parent = variable.getParent();
    if (parent instanceof PhpUseList) {
      PsiElement parentParent = parent.getParent();
      // For a variable in a closure's use clause, such as $x in "function () use ($x) {}", the
      // strict search starts from the closure's parent. That means neither the closure nor its
      // direct parent is a candidate.
      if (parentParent instanceof Function && parentParent.getParent() != null) {
        PhpScopeHolder parentOfType = getParentByCondition(parentParent.getParent(), PhpScopeHolder.INSTANCE_OF);
        return parentOfType instanceof PhpDocMethod ? null : parentOfType;
      }
    }

    // Strict search: when the element passed is itself a scope holder, an enclosing one is
    // returned instead.
    PhpScopeHolder parentOfType = getParentByCondition(variable, PhpScopeHolder.INSTANCE_OF);
    // PhpDocMethod has no body at all
    return parentOfType instanceof PhpDocMethod ? null : parentOfType;
  }

  @Contract(pure = true)
  @NotNull
  public static Collection<Variable> getUsedVariables(final @NotNull Function function) {
    // Only the first use clause among the function's composite children is read. Its composite
    // Variable children are returned in order.
    final PhpUseList useList = getChildByCondition(function, PhpUseList.INSTANCEOF);
    if (useList != null) {
      final List<Variable> children = getChildren(useList, Variable.INSTANCEOF);
      if (!children.isEmpty()) {
        return children;
      }
    }

    // No use clause, or an empty one, gives an immutable empty set rather than a list.
    return Collections.emptySet();
  }

  /**
   * @param depth the nesting level of the enclosing loop to find, 1 for the innermost one
   * @return null if there's no such loop at the given depth
   */
  @Contract(pure = true)
  public static @Nullable Statement getLoopStatement(@NotNull PhpPsiElement element, int depth) {
    // A depth of 0 or less is treated as 1, the innermost loop.
    if (depth < 1) depth = 1;

    // The search stops at the nearest scope holder, so a loop outside the enclosing function or
    // closure is never found. Trace for depth 2 inside "foreach { while { ... } }": the while is
    // found and depth drops to 1. The recursion then starts from the while and finds the foreach,
    // depth drops to 0, and the foreach is returned.
    final Statement loopStatement = getParentByCondition(element, PhpCodeInsightUtil.LOOP_STATEMENTS, PhpScopeHolder.INSTANCE_OF);
    if (loopStatement != null && --depth > 0) {
      //noinspection ConstantConditions
      return getLoopStatement(loopStatement, depth);
    }
    return loopStatement;
  }

  @Contract(value = "null, _ -> null", pure = true)
  public static @Nullable PsiElement getPrevSiblingIgnoreWhitespace(@Nullable PsiElement element, boolean strict) {
    if (element == null) return null;
    // Without strict the element itself is the first candidate and is returned when it is not
    // whitespace. Only PsiWhiteSpace is skipped; comments stop the walk.
    PsiElement prevSibling = strict ? element.getPrevSibling() : element;
    while (prevSibling instanceof PsiWhiteSpace) {
      prevSibling = prevSibling.getPrevSibling();
    }
    return prevSibling;
  }

  @Contract(value = "null, _ -> null", pure = true)
  @Nullable
  public static PsiElement getNextSiblingIgnoreWhitespace(@Nullable PsiElement element, boolean strict) {
    if (element == null) return null;
    // Mirrors getPrevSiblingIgnoreWhitespace going right: only whitespace is skipped, and without
    // strict the element itself can be returned.
    PsiElement nextSibling = strict ? element.getNextSibling() : element;
    while (nextSibling instanceof PsiWhiteSpace) {
      nextSibling = nextSibling.getNextSibling();
    }
    return nextSibling;
  }

  @SafeVarargs
  @Contract(pure = true)
  public static @Nullable PsiElement getNextSibling(@NotNull PsiElement element, Condition<PsiElement> @NotNull ... ignored) {
    // A sibling is skipped when any of the ignored conditions holds; with no conditions the
    // immediate next sibling is returned.
    PsiElement nextSibling = element.getNextSibling();
    while (nextSibling != null && appliesAtLeastOne(nextSibling, ignored)) {
      nextSibling = nextSibling.getNextSibling();
    }
    return nextSibling;
  }

  @SafeVarargs
  @Contract(pure = true)
  public static @Nullable PsiElement getPrevSibling(@Nullable PsiElement element, Condition<PsiElement> @NotNull ... ignored) {
    // Unlike getNextSibling this accepts null and returns null for it.
    if (element == null) return null;
    PsiElement prevSibling = element.getPrevSibling();
    while (prevSibling != null && appliesAtLeastOne(prevSibling, ignored)) {
      prevSibling = prevSibling.getPrevSibling();
    }
    return prevSibling;
  }

  @Contract(pure = true)
  public static boolean appliesAtLeastOne(@NotNull PsiElement child, Condition<PsiElement> @NotNull ... conditions) {
    // An empty condition array never applies, so the result is false.
    for (Condition<PsiElement> condition : conditions) {
      if (condition.value(child)) {
        return true;
      }
    }
    return false;
  }

  /**
   * @see PsiTreeUtil#getNextSiblingOfType(PsiElement, Class)
   */
  @Contract(pure = true)
  @Nullable
  public static <T extends PsiElement> T getNextSiblingByCondition(@Nullable PsiElement element,
                                                                   @NotNull Condition<? super PsiElement> condition) {
    if (element == null) return null;
    // Scans siblings to the right, excluding element itself, and tests leaves and composites
    // alike; the first sibling accepted by the condition is returned.
    PsiElement nextSibling = element.getNextSibling();
    while (nextSibling != null) {
      if (condition.value(nextSibling)) {
        //noinspection unchecked
        return (T)nextSibling;
      }
      nextSibling = nextSibling.getNextSibling();
    }
    return null;
  }

  /**
   * @see PsiTreeUtil#getPrevSiblingOfType(PsiElement, Class)
   */
  @Contract(pure = true)
  @Nullable
  public static <T extends PsiElement> T getPrevSiblingByCondition(@NotNull PsiElement element,
                                                                   @NotNull Condition<? super PsiElement> condition) {
    // Same scan to the left, except that a null element is not accepted here.
    PsiElement prevSibling = element.getPrevSibling();
    while (prevSibling != null) {
      if (condition.value(prevSibling)) {
        //noinspection unchecked
        return (T)prevSibling;
      }
      prevSibling = prevSibling.getPrevSibling();
    }
    return null;
  }

  @Contract(pure = true)
  public static @Nullable PsiElement findNextSiblingOfAnyType(@NotNull PsiElement element, IElementType @NotNull ... types) {
    // Walks AST nodes to the right of element, including tokens, and returns the first one whose
    // type equals any of the given types; an element without a node gives null.
    ASTNode elementNode = element.getNode();
    if (elementNode == null) return null;
    ASTNode curNext = elementNode.getTreeNext();
    while (curNext != null) {
      IElementType curType = curNext.getElementType();
      for (IElementType type : types) {
        if (curType.equals(type)) {
          return curNext.getPsi();
        }
      }
      curNext = curNext.getTreeNext();
    }
    return null;
  }

  @Contract(pure = true)
  public static @Nullable PsiElement findPrevSiblingOfAnyType(@Nullable PsiElement element, IElementType... types) {
    // Null element or missing node gives null; otherwise the walk goes left over AST nodes the
    // same way.
    ASTNode elementNode = element != null ? element.getNode() : null;
    if (elementNode == null) return null;
    ASTNode curPrev = elementNode.getTreePrev();
    while (curPrev != null) {
      IElementType curType = curPrev.getElementType();
      for (IElementType type : types) {
        if (curType.equals(type)) {
          return curPrev.getPsi();
        }
      }
      curPrev = curPrev.getTreePrev();
    }
    return null;
  }

  @Contract(value = "null, _ -> false", pure = true)
  public static boolean isOfType(@Nullable PsiElement element, IElementType @NotNull ... aType) {
    // A null element has no type and yields false; an empty type array also yields false.
    IElementType elementType = PsiUtilCore.getElementType(element);
    return elementType != null && ArrayUtil.contains(elementType, aType);
  }

  /**
   * @see PsiUtilCore#getElementType(ASTNode)
   */
  @Contract(value = "null, _ -> false", pure = true)
  public static boolean isOfType(@Nullable ASTNode node, IElementType @NotNull ... aType) {
    IElementType elementType = PsiUtilCore.getElementType(node);
    return elementType != null && ArrayUtil.contains(elementType, aType);
  }

  @Contract(value = "null, _ -> false", pure = true)
  public static boolean isOfType(@Nullable PsiElement element, @NotNull IElementType type) {
    // Compares by identity, so a null element never equals the non-null type.
    return PsiUtilCore.getElementType(element) == type;
  }

  @Contract(value = "null, _ -> false", pure = true)
  public static boolean isOfType(@Nullable ASTNode node, @NotNull IElementType type) {
    return PsiUtilCore.getElementType(node) == type;
  }

  @Contract(value = "null, _ -> false", pure = true)
  public static boolean isOfType(@Nullable PsiElement element, @NotNull TokenSet types) {
    // A null element gives a null type, which the contract treats as not contained, so the result
    // is false.
    return types.contains(PsiUtilCore.getElementType(element));
  }

  @Contract(value = "null, _ -> false", pure = true)
  public static boolean isOfType(@Nullable ASTNode node, @NotNull TokenSet types) {
    return types.contains(PsiUtilCore.getElementType(node));
  }

  @Contract(pure = true)
  @NotNull
  public static <T extends PsiElement> T getOuterParentOfType(@NotNull T element, @NotNull Class<T> parentType) {
    // Non-strict climb that returns the first element, starting with element itself, whose parent
    // is not a parentType. With the same type nested three deep, called on the innermost, the
    // outermost one is returned; if the parent is not of that type, element itself is returned.
    return getParentByCondition(element, false, e -> !parentType.isInstance(e.getParent()));
  }

  @Contract(pure = true)
  public static boolean hasReferences(@NotNull Project project, @NotNull PsiElement psiElement) {
    // The search covers project files only. FindFirstProcessor stops the search at the first
    // reference, so the result only tells whether any reference exists.
    GlobalSearchScope scope = GlobalSearchScope.projectScope(project);
    ReferencesSearch.SearchParameters searchParameters = new ReferencesSearch.SearchParameters(psiElement, scope, false);
    //noinspection unchecked
    CommonProcessors.FindProcessor<PsiReference> finder = new CommonProcessors.FindFirstProcessor();
    ReferencesSearch.search(searchParameters).forEach(finder);
    return finder.isFound();
  }

  @Contract(pure = true)
  public static boolean hasReferencesInSearchScope(@NotNull SearchScope scope,
                                                   @NotNull PsiElement psiElement,
                                                   @NotNull CommonProcessors.FindProcessor<? super PsiReference> finder) {
    // The caller's processor is used, so it can keep the reference it found. Its found state also
    // persists across calls, so a processor reused from an earlier search may report true before
    // this one matches anything.
    ReferencesSearch.search(new ReferencesSearch.SearchParameters(psiElement, scope, true)).forEach(finder);
    return finder.isFound();
  }

  /**
   * Find PSI element of particular class starting at startOffset and ending not after endOffset
   *
   * @param file         file to search in
   * @param startOffset  range start offset
   * @param endOffset    range end offset
   * @param clazz        element class
   * @param first        find first element
   * @param strictEnd    element should end at endOffset
   */
  @Contract(pure = true)
  public static @Nullable <T extends PsiElement> T findElementOfClassAtRange(@NotNull PsiFile file,
                                                                             int startOffset,
                                                                             int endOffset,
                                                                             @NotNull Class<T> clazz,
                                                                             boolean first,
                                                                             boolean strictEnd) {
    // Each language tree of the file is searched separately, and the candidate with the largest
    // end offset across languages wins.
    FileViewProvider viewProvider = file.getViewProvider();

    T result = null;
    for (Language lang : viewProvider.getLanguages()) {
      PsiElement elementAt = viewProvider.findElementAt(startOffset, lang);
      T parentOfClass;
      // Non-strict start: the innermost clazz instance around the leaf at startOffset, which may
      // be the leaf itself.
      T run = getParentOfClass(elementAt, false, clazz);
      T first_ = run;

      // Climbs through enclosing clazz instances while they start exactly at startOffset and end
      // no later than endOffset, keeping the last one that fit. The next step uses the strict
      // getParentOfClass, so for expression classes the climb stops at the enclosing statement.
      while (run != null) {
        if (run.getTextRange().getStartOffset() != startOffset || run.getTextRange().getEndOffset() > endOffset) break;

        first_ = run;

        // With first and no strictEnd the innermost fitting element stops the climb. With both
        // flags the climb stops at the first element ending exactly at endOffset. Example: nested
        // candidates spanning 10..15 and 10..20, range 10..20. With first=false the climb ends on
        // 10..20; with first=true and strictEnd=false it stops on 10..15.
        boolean foundFirst = strictEnd
                             ? run.getTextRange().getEndOffset() == endOffset && first
                             : first;
        if (foundFirst) break;

        run = getParentOfClass(run, clazz);
      }

      parentOfClass = first_;

      // A tree with no candidate, or whose candidate misses an exact end under strictEnd, is
      // skipped.
      if (parentOfClass == null || (strictEnd && parentOfClass.getTextRange().getEndOffset() != endOffset)) {
        continue;
      }

      int elementStartOffset = parentOfClass.getTextRange().getStartOffset();
      int elementEndOffset = parentOfClass.getTextRange().getEndOffset();

      // first_ starts as the innermost instance even when that one failed the range test, so the
      // range is checked again before accepting it; a later language replaces the result only if
      // its candidate ends further right.
      if (elementStartOffset == startOffset && elementEndOffset <= endOffset &&
        (result == null || result.getTextRange().getEndOffset() < elementEndOffset)) {
        result = parentOfClass;
      }
    }
    return result;
  }

  @Contract(pure = true)
  public static @Nullable PhpClass findClass(@NotNull PhpFile file, @NotNull final Condition<? super PhpClass> condition) {
    // Because findClasses collects into a HashSet, the class returned is not tied to any order
    // when several classes match.
    return ContainerUtil.getFirstItem(findClasses(file, condition));
  }

  @Contract(pure = true)
  public static @NotNull Collection<PhpClass> findClasses(@NotNull PhpFile file,
                                                          @NotNull Condition<? super PhpClass> condition) {
    Set<PhpClass> classes = new HashSet<>();

    // A green stub lets classes be found without parsing. The stub path sees classes at file top
    // level and those directly inside a namespace block; without a stub the file's top-level
    // definitions are scanned instead.
    StubElement<?> fileStub = file instanceof PhpFileImpl ? ((PhpFileImpl)file).getGreenStub() : null;
    if (fileStub != null) {
      for (Object fileChildStub : fileStub.getChildrenStubs()) {
        if (fileChildStub instanceof PhpClassStub) {
          PhpClass phpClass = ((PhpClassStub)fileChildStub).getPsi();
          if (condition.value(phpClass)) {
            classes.add(phpClass);
          }
        }
        else if (fileChildStub instanceof PhpNamespaceStub) {
          for (StubElement<?> namespaceChildStub : ((PhpNamespaceStub)fileChildStub).getChildrenStubs()) {
            if (namespaceChildStub instanceof PhpClassStub) {
              PhpClass phpClass = ((PhpClassStub)namespaceChildStub).getPsi();
              if (condition.value(phpClass)) {
                classes.add(phpClass);
              }
            }
          }
        }
      }
    }
    else {
      for (PhpNamedElement element : file.getTopLevelDefs().values()) {
        if (element instanceof PhpClass && condition.value((PhpClass)element)) {
          classes.add((PhpClass)element);
        }
      }
    }

    // Nothing matched gives the shared immutable empty set.
    return classes.size() > 0 ? classes : Collections.emptySet();
  }

  @Contract(pure = true)
  public static @NotNull Collection<PhpClass> findAllClasses(@NotNull PhpFile file) {
    return findClasses(file, Conditions.alwaysTrue());
  }

  @Contract(pure = true)
  public static @NotNull Collection<PhpClass> findAllClasses(@NotNull PsiFile file) {
    // A non-PHP file gives an immutable empty list.
    return file instanceof PhpFile ?
           findAllClasses((PhpFile)file) :
           Collections.emptyList();
  }

  /**
   * @return the reference found by {@link #getClassBaseReferenceAt(PsiElement)} if it is a PhpReference
   */
  @Contract(value = "null -> null", pure = true)
  public static @Nullable PhpReference getClassReferenceAt(@Nullable PsiElement element) {
    //noinspection ConstantConditions
    return ObjectUtils.tryCast(getClassBaseReferenceAt(element), PhpReference.class);
  }

  /**
   * @return the element itself or its closest parent reference, if that reference contains a PhpNamespaceReference child
   */
  @Contract(value = "null -> null", pure = true)
  public static @Nullable PhpReferenceBase getClassBaseReferenceAt(@Nullable PsiElement element) {
    if (element == null) return null;
    // Non-strict, so element itself is returned when it is a PhpReferenceBase.
    PhpReferenceBase classReference = getParentOfClass(element, false, PhpReferenceBase.class);
    if (classReference == null) return null;

    // The namespace reference is searched among all descendants, not only direct children,
    // excluding the reference itself.
    if (PsiTreeUtil.findChildOfType(classReference, PhpNamespaceReference.class, true) != null) {
      return classReference;
    }

    return null;
  }

  @Contract(pure = true)
  public static @Nullable PhpDocComment getDocCommentFor(@NotNull PhpPsiElement element) {
    return getDocCommentFor(element, e -> e);
  }

  @Contract(pure = true)
  public static @Nullable PhpDocComment getDocCommentFor(@NotNull PhpPsiElement element,
                                                         @NotNull NullableFunction<? super PhpPsiElement, ? extends PhpPsiElement> docHolderExtractor) {
    // Doc comments never belong to files.
    if (element instanceof PsiFile) return null;

    // With a stub loaded, the answer comes from stubs alone and docHolderExtractor is not
    // consulted.
    if (element instanceof StubBasedPsiElementBase) {
      StubElement elementStub = ((StubBasedPsiElementBase<?>)element).getGreenStub();
      if (elementStub != null) {
        // The named stub records whether a doc comment exists, so a negative answer needs no
        // further search.
        if (elementStub instanceof PhpNamedStubBase && !((PhpNamedStubBase)elementStub).hasDocComment()) {
          return null;
        }

        StubElement parent = elementStub.getParentStub();
        if (parent != null) {
          List<StubElement> children = parent.getChildrenStubs();
          // The doc comment is normally the stub right before the element under the same parent;
          // index 0 has no predecessor.
          int i = children.indexOf(elementStub);
          PhpDocComment comment = i > 0 ? ObjectUtils.tryCast(children.get(i - 1).getPsi(), PhpDocComment.class) : null;
          if (comment != null) return comment;
        }

        List<StubElement> childrenStubs = elementStub.getChildrenStubs();
        // When the element carries attribute stubs, the doc comment may sit among its own
        // children, after the attributes, as in a doc comment placed between an attribute and the
        // declaration.
        if (ContainerUtil.exists(childrenStubs, PhpAttributeStub.class::isInstance)) {
          StubElement docCommentStub = ContainerUtil.find(childrenStubs, PhpDocCommentStub.class::isInstance);
          return docCommentStub != null ? ObjectUtils.tryCast(docCommentStub.getPsi(), PhpDocComment.class) : null;
        }

        return null;
      }
    }

    // The extractor picks which element's preceding siblings are searched; the default passes
    // element through unchanged.
    PhpPsiElement docHolder = docHolderExtractor.fun(element);

    PhpDocComment comment = getPrevPsiSiblingSkippingCommentsWithOnlyNoInspectionTag(docHolder);
    if (comment != null) return comment;

    // For an owner with attributes, the first child after its attribute lists and whitespace is
    // taken, and it is returned only if it is a doc comment.
    if (docHolder instanceof PhpAttributesOwner &&
        !((PhpAttributesOwner)docHolder).getAttributes().isEmpty()) {
      return ObjectUtils.tryCast(getNextSibling(docHolder.getFirstChild(),
                                                e -> e instanceof PsiWhiteSpace || e instanceof PhpAttributesList), PhpDocComment.class);
    }

    return null;
  }

  private static @Nullable PhpDocComment getPrevPsiSiblingSkippingCommentsWithOnlyNoInspectionTag(@Nullable PsiElement searchFrom) {
    // Starts from the sibling just before searchFrom; null input gives null.
    PhpPsiElement prevPsiSibling = searchFrom != null
                           ? PhpPsiElementImpl.findPrevPhpPsiElement(searchFrom.getPrevSibling())
                           : null;
    while (prevPsiSibling instanceof PhpAttributesList ||
           prevPsiSibling instanceof PhpDocComment && PhpDocUtil.hasOnlyNoInspectionTag((PhpDocComment)prevPsiSibling)) {
      prevPsiSibling = prevPsiSibling.getPrevPsiSibling();
    }
    return ObjectUtils.tryCast(prevPsiSibling, PhpDocComment.class);
  }

  /**
   * Numeric literal's text (also under a unary expression) may contain underscores, which are removed to figure out the original value.
   */
  public static @NotNull String getLiteralText(@NotNull PsiElement element) {
    // Runs of underscores are removed only from number literals, directly or under a unary
    // expression: "1_000_000" becomes "1000000" and "-1_000" becomes "-1000". Every other element
    // returns its text unchanged.
    String s = isOfType(element, PhpElementTypes.NUMBER) || 
               element instanceof UnaryExpression &&
               isOfType(((UnaryExpression)element).getValue(), PhpElementTypes.NUMBER)
               ? element.getText().replaceAll("_+", "") : element.getText();
    return s;
  }

  public static @Nullable PsiElement unparenthesize(@Nullable PsiElement element) {
    // Only a ParenthesizedExpression is passed to extract; anything else, null included, is
    // returned unchanged.
    return element instanceof ParenthesizedExpression ? ((ParenthesizedExpression)element).extract() : element;
  }

  /**
   * Retrieves the n-th direct child of an {@code element} among the children of the given class.
   * Counting starts from zero; a negative {@code index} gives null.
   */
  public static @Nullable <T extends PsiElement> T getNthChildOfClass(@Nullable PsiElement element, int index, Class<? extends T> aClass) {
    if (index < 0) return null;
    if (element == null) return null;

    // Only children of aClass advance the counter, and the post-increment compares before
    // counting. Example: children A, B, A with class A and index 1 return the third child.
    int counter = 0;
    PsiElement cur = element.getFirstChild();
    while (cur != null) {
      if (aClass.isInstance(cur)) {
        if (counter++ == index) {
          return aClass.cast(cur);
        }
      }
      cur = cur.getNextSibling();
    }
    return null;
  }

  public static boolean classConstantReferenceViaVariable(@Nullable FieldReference fieldReference) {
    ASTNode nameNode = fieldReference != null ? fieldReference.getNameNode() : null;
    // True for a static access whose name text does not begin with '$'; a missing name node or a
    // null reference gives false.
    return nameNode != null && fieldReference.isStatic() && !StringUtil.startsWithChar(nameNode.getText(), '$');
  }

  public static boolean isArgumentUnpacking(@Nullable PsiElement argument) {
    // Only the token directly before the argument is checked, with no whitespace skipping, and it
    // must be the variadic operator token.
    return argument != null && isOfType(argument.getPrevSibling(), PhpTokenTypes.opVARIADIC);
  }

  /**
   * Get last child with given element type for a parent node
   *
   * @param astNode parent node
   * @param type searching element type
   * @return the rightmost direct child of that type, or null
   */
  public static @Nullable ASTNode getLastChildByType(@NotNull ASTNode astNode, IElementType type) {
    // Walks direct children from the right, leaves included, so the rightmost child of the type is
    // found first.
    for (ASTNode element = astNode.getLastChildNode(); element != null; element = element.getTreePrev()) {
      if (element.getElementType() == type) {
        return element;
      }
    }
    return null;
  }

  public static @NotNull <T extends PsiElement> Collection<T> findChildrenNonStrict(PsiElement element, Class<? extends T> aClass) {
    // Descendants of aClass at any depth, with element itself added when it is an instance as
    // well.
    Collection<T> children = PsiTreeUtil.findChildrenOfType(element, aClass);
    Collection<T> collection =
            aClass.isInstance(element)
            ? ContainerUtil.union(Collections.singleton(aClass.cast(element)), children)
            : children;
    return collection;
  }

  public static boolean areElementsEquivalent(@Nullable PsiElement first, @Nullable PsiElement second) {
    // Either side null gives false; otherwise the structural comparison is delegated to
    // PsiEquivalenceUtil with a callback that accepts every pair passed to it.
    return first != null && second != null && PsiEquivalenceUtil.areEquivalent(first, second, (psiElement, psiElement1) -> true, null, null, false);
  }

  public static @Nullable <T extends PsiElement> T getOnlyPsiChild(@Nullable Statement statement, Class<T> childClass) {
    // Matches a statement consisting of exactly one child plus its terminator: the first PSI child
    // must be of childClass, and the next non-whitespace sibling must be a semicolon that is the
    // statement's last child. "$a = 1;" yields the assignment; a statement without that final
    // semicolon yields null.
    if (statement != null) {
      PhpPsiElement child = statement.getFirstPsiChild();
      if (childClass.isInstance(child)) {
        PsiElement semicolon = getNextSiblingIgnoreWhitespace(child, true);
        if (isOfType(semicolon, PhpTokenTypes.opSEMICOLON) && semicolon == statement.getLastChild()) {
          return childClass.cast(child);
        }
      }
    }
    return null;
  }

  @Nullable
  @Contract(value = "null, _ -> null", pure = true)
  public static <T extends PsiElement> T getChildOfClass(@Nullable PsiElement element, @NotNull Class<T> aClass) {
    // Only composite direct children are tested, and the first instance is returned.
    return getChildByCondition(element, aClass::isInstance);
  }

  public static PhpPsiElement[] PHP_PSI_ELEMENT_EMPTY_ARRAY = new PhpPsiElement[0];

  @Nullable
  public static <T extends PsiElement> T[] getChildrenByCondition(@Nullable PsiElement element, @NotNull Class<T> aClass,
                                @NotNull Condition<PsiElement> condition) {
    // Unlike getChildren, null input or no match gives null, not an empty result, so callers must
    // check for null.
    if (element == null) {
      return null;
    }
    List<T> result = null;
    for(PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      // Only composite children are tested. The condition must accept only instances of aClass,
      // since matches are stored into an array of that class.
      if (child.getNode() instanceof CompositeElement && condition.value(child)) {
        if (result == null) {
          result = new SmartList<T>();
        }
        result.add((T) child);
      }
    }
    return result == null ? null : ArrayUtil.toObjectArray(result, aClass);
  }

  @Nullable
  public static <T extends PsiElement> T findStrictChildOfClass(@NotNull final PsiElement element, @NotNull final Class<T> aClass) {
    // Tests direct children, leaves included, and returns the first instance of aClass.
    for(PsiElement cur = element.getFirstChild(); cur != null; cur = cur.getNextSibling()) {
      if (ReflectionCache.isInstance(cur, aClass)) {
        return (T) cur;
      }
    }
    return null;
  }

  @NotNull
  public static <T extends PsiElement> T[] findChildrenByClass(@NotNull final PsiElement element, @NotNull final Class<T> aClass) {
    // Collects every direct child of aClass in order into an array typed by aClass; with none, the
    // array is empty.
    List<T> result = new ArrayList<T>();
    for(PsiElement cur = element.getFirstChild(); cur != null; cur = cur.getNextSibling()) {
      if (ReflectionCache.isInstance(cur, aClass)) {
        result.add((T) cur);
      }
    }

    T[] elements = result.toArray((T[])Array.newInstance(aClass, result.size()));
    assert elements != null;
    return elements;
  }

  @NotNull
  public static <T extends PsiElement> T[] findChildrenByClass(@NotNull final PsiElement element, @NotNull final Class<T> aClass, @Nullable final PsiElement stopAt) {
    List<T> result = new ArrayList<T>();
    // Collection ends just before stopAt, which is excluded; a null stopAt or one that is not a
    // child lets every child be scanned.
    for(PsiElement cur = element.getFirstChild(); cur != stopAt && cur != null; cur = cur.getNextSibling()) {
      if (ReflectionCache.isInstance(cur, aClass)) {
        result.add((T) cur);
      }
    }

    T[] elements = result.toArray((T[])Array.newInstance(aClass, result.size()));
    assert elements != null;
    return elements;
  }

  @Nullable
  public static PsiElement getFirstChildMatchedText(@NotNull PsiElement element, @NotNull String text, boolean ignoreCase) {
    // Compares the whole text of each direct child, leaves included, and returns the first equal
    // one.
    for(PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (ignoreCase) {
        if (child.getText().equalsIgnoreCase(text)) {
          return child;
        }
      } else if (child.getText().equals(text)) {
        return child;
      }
    }
    return null;
  }

  @Nullable
  public static <T extends PsiElement> T findNextSiblingOfClass(@Nullable PsiElement element, Class<T> aClass) {
    // Inclusive: element itself is returned when it is an instance, and a null element gives null.
    for(PsiElement curNext = element; curNext != null; curNext = curNext.getNextSibling()) {
      if (aClass.isInstance(curNext)) {
        return (T) curNext;
      }
    }
    return null;
  }

  @Nullable
  public static PhpPsiElement nextPhpPsiElement(@NotNull PsiElement psiElement) {
    // Starts at psiElement itself and skips leaf nodes. The first composite node reached decides
    // the result: it is returned if it is a PhpPsiElement, and otherwise null is returned without
    // scanning further.
    PsiElement cur = psiElement;
    while (cur != null) {
      if(cur.getNode() instanceof CompositeElement) {
        return cur instanceof PhpPsiElement ? (PhpPsiElement) cur : null;
      }
      cur = cur.getNextSibling();
    }
    return null;
  }

  @Nullable
  public static PsiElement getNamePsiElement(@NotNull PhpNamedElement namedElement) {
    // Elements without a name node give null.
    ASTNode nameNode = namedElement.getNameNode();
    if (nameNode == null) {
      return null;
    }
    return nameNode.getPsi();
  }

  public static <T extends PsiElement> T findCleanElementAt(@NotNull PsiElement element, @NotNull Class<T> aClass) {
    // Inclusive search for the nearest aClass ancestor. If that ancestor contains any error
    // element the result is null, and outer ancestors are not tried.
    T parent = PsiTreeUtil.getParentOfType(element, aClass, false);
    return parent != null && !PsiTreeUtil.hasErrorElements(parent) ? parent : null;
  }

  /**
   * Deletes the fields (or class constants). A field alone in its declaration takes the whole
   * declaration and the doc comment before it along; otherwise it goes with one adjacent comma.
   */
  public static void removeFields(@NotNull List<com.jetbrains.php.lang.psi.elements.Field> fields) {
    // Fields are handled one at a time, so sibling counts reflect earlier deletions. For "public
    // $a, $b;" with both fields passed, $a goes with one adjacent comma first; $b is then alone,
    // and the whole declaration goes.
    for (com.jetbrains.php.lang.psi.elements.Field field : fields) {
      PsiElement list = field.getParent();
      List<com.jetbrains.php.lang.psi.elements.Field> siblings = getChildren(list, com.jetbrains.php.lang.psi.elements.Field.INSTANCEOF);
      if (list != null && (siblings == null || siblings.size() <= 1)) {
        com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment comment = field.getDocComment();
        // The range starts at the doc comment only when it shares the declaration's parent;
        // otherwise only the declaration is deleted.
        list.getParent().deleteChildRange(comment != null && comment.getParent() == list.getParent() ? comment : list, list);
      }
      else {
        com.jetbrains.php.lang.psi.PhpCodeEditUtil.removeStatementWithDelivery(field, com.jetbrains.php.lang.lexer.PhpTokenTypes.opCOMMA);
      }
    }
  }

  /** Deletes the methods, each with the doc comment before it. */
  public static void removeMethods(@NotNull List<com.jetbrains.php.lang.psi.elements.Method> methods) {
    for (com.jetbrains.php.lang.psi.elements.Method method : methods) {
      com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment comment = method.getDocComment();
      // A doc comment under a different parent is left in place and only the method is deleted.
      method.getParent().deleteChildRange(comment != null && comment.getParent() == method.getParent() ? comment : method, method);
    }
  }
}
