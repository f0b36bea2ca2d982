package com.jetbrains.php.lang.psi;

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
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ArrayUtil;
import com.intellij.util.CommonProcessors;
import com.intellij.util.NullableFunction;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocCommentStub;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpAttributesList;
import com.jetbrains.php.lang.psi.elements.PhpAttributesOwner;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.PhpPsiElementImpl;
import com.jetbrains.php.lang.psi.stubs.PhpAttributeStub;
import com.jetbrains.php.lang.psi.stubs.PhpClassStub;
import com.jetbrains.php.lang.psi.stubs.PhpNamedStubBase;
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

/**
 * Util class.
 */
public final class PhpPsiUtil {
  /**
   * These conditions are meant to be passed as the ignored arguments of getNextSibling and
   * getPrevSibling.
   */
  public static final Condition<PsiElement> PSI_COMMENT_INSTANCEOF = e -> e instanceof PsiComment;
  public static final Condition<PsiElement> PSI_WHITE_SPACE_INSTANCEOF = e -> e instanceof PsiWhiteSpace;
  public static final Condition<PsiElement> PSI_ERROR_ELEMENT_INSTANCEOF = e -> e instanceof PsiErrorElement;

  private PhpPsiUtil() { }

  /**
   * A variation of {@link PsiTreeUtil#getParentOfType(PsiElement,Class)} method that walks up the stub or PSI parents
   * and checks the given condition.<p>
   * This method will stop (and return <code>null</code>) at the file's end, it will never get outside that file.
   *
   * @param element an element to search for parent elements
   * @param condition a condition to satisfy
   * @return an element that complies with the given condition, or <code>null</code>
   */
  @Contract(value = "null, _ -> null", pure = true)
  public static @Nullable <T extends PsiElement> T getParentByCondition(@Nullable PsiElement element, final @NotNull Condition<? super PsiElement> condition) {
    return getParentByCondition(element, true, condition, (Condition<PsiElement>)null);
  }

  @Contract(value = "null, _, _ -> null", pure = true)
  public static @Nullable <T extends PsiElement> T getParentByCondition(@Nullable PsiElement element, boolean strict, final @NotNull Condition<? super PsiElement> condition) {
    return getParentByCondition(element, strict, condition, (Condition<PsiElement>)null);
  }

  /**
   * The stopAt test runs before the condition, so an element that satisfies both gives null. The
   * file itself is still tested against the condition before the walk stops there. Stub parents
   * are used where possible, so the walk does not force the AST to load.
   */
  @Contract(value = "null, _, _, _ -> null", pure = true)
  public static @Nullable <T extends PsiElement> T getParentByCondition(@Nullable PsiElement element, boolean strict, final @NotNull Condition<? super PsiElement> condition,
                                                               final @Nullable Condition<? super PsiElement> stopAt) {
    PsiElement curElement;

    if (strict) {
      curElement = PsiTreeUtil.getStubOrPsiParent(element);
    }
    else {
      curElement = element;
    }

    while (curElement != null) {
      if (stopAt != null && stopAt.value(curElement)) {
        return null;
      }

      if (condition.value(curElement)) {
        //noinspection unchecked
        return (T)curElement;
      }

      if (curElement instanceof PsiFile) {
        return null;
      }

      curElement = PsiTreeUtil.getStubOrPsiParent(curElement);
    }

    return null;
  }

  /**
   * Only children backed by composite AST nodes are tested. Leaf tokens such as whitespace,
   * comments and keywords never match. The list is allocated only on the first match, and when
   * nothing matches the shared empty list is returned.
   */
  @Contract(pure = true)
  public static @NotNull <T extends PsiElement> List<T> getChildren(@Nullable PsiElement element, final @NotNull Condition<? super PsiElement> condition) {
    if (element == null) {
      return Collections.emptyList();
    }

    List<T> result = null;
    PsiElement child = element.getFirstChild();
    while (child != null) {
      if (child.getNode() instanceof CompositeElement) {
        if (condition.value(child)) {
          if (result == null) {
            result = new SmartList<>();
          }
          //noinspection unchecked
          result.add((T)child);
        }
      }
      child = child.getNextSibling();
    }

    return result != null ? result : Collections.emptyList();
  }

  @Contract(value = "null, _ -> null", pure = true)
  public static @Nullable <T extends PsiElement> T getChildByCondition(@Nullable PsiElement element, final @NotNull Condition<? super PsiElement> condition) {
    if (element == null) {
      return null;
    }
    PsiElement child = element.getFirstChild();
    while (child != null) {
      // Leaf tokens are skipped here as well, just as in getChildren.
      if (child.getNode() instanceof CompositeElement) {
        if (condition.value(child)) {
          //noinspection unchecked
          return (T)child;
        }
      }

      child = child.getNextSibling();
    }

    return null;
  }

  @Contract(pure = true)
  public static @Nullable PsiElement getChildOfType(@Nullable PsiElement element, @NotNull IElementType type) {
    if (element == null) {
      return null;
    }
    final ASTNode elementNode = element.getNode();
    if (elementNode != null) {
      final ASTNode childNode = elementNode.findChildByType(type);
      if (childNode != null) {
        return childNode.getPsi();
      }
    }
    return null;
  }

  @Contract(pure = true)
  public static @Nullable PsiElement getChildOfType(@NotNull PsiElement element, @NotNull TokenSet typesSet) {
    final ASTNode elementNode = element.getNode();
    if (elementNode != null) {
      final ASTNode childNode = elementNode.findChildByType(typesSet);
      if (childNode != null) {
        return childNode.getPsi();
      }
    }
    return null;
  }

  /**
   * The search starts at the node right after the anchor, so the anchor itself never matches. If
   * the anchor is the last child, the result is null.
   */
  @Contract(pure = true)
  public static @Nullable PsiElement getChildOfType(@NotNull PsiElement element, @NotNull IElementType type, @NotNull PsiElement anchor) {
    final ASTNode elementNode = element.getNode();
    ASTNode anchorNode = anchor.getNode();
    if (anchorNode == null) {
      return null;
    }
    anchorNode = anchorNode.getTreeNext();
    if (elementNode != null && anchorNode != null) {
      final ASTNode childNode = elementNode.findChildByType(TokenSet.create(type), anchorNode);
      if (childNode != null) {
        return childNode.getPsi();
      }
    }
    return null;
  }

  /**
   * Returns array of {@link PhpPsiElement} siblings between two elements (both excluded).
   *
   * @param beginRange an element that begins range
   * @param endRange   an element that completes range
   * @return array of sibling elements, may be empty but never <code>null</code>
   */
  @Contract(pure = true)
  public static PhpPsiElement @NotNull [] getPhpPsiElementsInRange(@NotNull PsiElement beginRange, @NotNull PsiElement endRange) {
    // If endRange is not a later sibling of beginRange, the walk runs to the end of the parent's
    // children.
    List<PhpPsiElement> elements = new ArrayList<>();

    if (beginRange == endRange) {
      return PhpPsiElement.EMPTY_ARRAY;
    }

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

    final PsiElement parent = variable.getParent();

    //A function can contain <use> clause at first line, so we catch it as a function's parameter, it does like a parameter for closure
    if (parent instanceof PhpUseList && parent.getParent() instanceof Function && parent.getParent().getParent() != null) {
      final PhpScopeHolder parentOfType = getParentByCondition(parent.getParent().getParent(), PhpScopeHolder.INSTANCE_OF);

      // A PhpDocMethod also counts as a scope holder, but it is not a real code scope, so it is
      // reported as no scope.
      return parentOfType instanceof PhpDocMethod ? null : parentOfType;
    }

    final PhpScopeHolder parentOfType = getParentByCondition(variable, PhpScopeHolder.INSTANCE_OF);

    return parentOfType instanceof PhpDocMethod ? null : parentOfType;
  }

  @Contract(pure = true)
  public static @NotNull Collection<Variable> getUsedVariables(@NotNull Function function) {
    final PhpUseList useList = PhpPsiUtil.getChildByCondition(function, PhpUseList.INSTANCEOF);
    if (useList != null) {
      final List<Variable> children = PhpPsiUtil.getChildren(useList, Variable.INSTANCEOF);
      if (!children.isEmpty()) {
        return children;
      }
    }

    // The result is either the use-list variables or an empty set that cannot be modified.
    return Collections.emptySet();
  }

  /**
   * Returns closest loop {@link Statement} for the element.
   *
   * @param argument value > 1 allows to obtain belonging {@link Statement} situated at upper levels
   * @return the closest loop {@link Statement} for the element and/or at upper levels
   */
  @Contract(pure = true)
  public static @Nullable Statement getLoopStatement(@NotNull PhpPsiElement element, int argument) {
    // argument counts loop levels outward, like the operand of "break 2": 1 means the nearest
    // loop, and values below 1 are treated as 1.
    if (argument < 1) {
      argument = 1;
    }

    // Loops outside the nearest scope holder, such as a function or closure, are never counted. If
    // there are fewer loops than argument asks for, the result is null.
    Statement loopStatement = getParentByCondition(element, true, PhpCodeInsightUtil.LOOP_STATEMENTS, PhpScopeHolder.INSTANCE_OF);

    if (loopStatement != null) {
      while (loopStatement != null && --argument > 0) {
        loopStatement = getParentByCondition(loopStatement, true, PhpCodeInsightUtil.LOOP_STATEMENTS, PhpScopeHolder.INSTANCE_OF);
      }
    }

    return loopStatement;
  }

  @Contract(value = "null, _ -> null", pure = true)
  public static @Nullable PsiElement getPrevSiblingIgnoreWhitespace(@Nullable PsiElement element, boolean strict) {
    if (element == null) {
      return null;
    }

    // With strict false, the element itself is returned when it is not whitespace.
    PsiElement prevSibling = strict ? element.getPrevSibling() : element;

    while (prevSibling instanceof PsiWhiteSpace) {
      prevSibling = prevSibling.getPrevSibling();
    }

    return prevSibling;
  }

  @Contract(value = "null, _ -> null", pure = true)
  public static @Nullable PsiElement getNextSiblingIgnoreWhitespace(@Nullable PsiElement element, boolean strict) {
    if (element == null) {
      return null;
    }

    PsiElement nextSibling = strict ? element.getNextSibling() : element;

    while (nextSibling instanceof PsiWhiteSpace) {
      nextSibling = nextSibling.getNextSibling();
    }

    return nextSibling;
  }

  /**
   * Returns the first next sibling of the element that matches none of the "ignored" conditions.
   * A sibling is skipped if at least one of the conditions applies to it.
   */
  @Contract(pure = true)
  public static @Nullable PsiElement getNextSibling(final @NotNull PsiElement element, final Condition<PsiElement> @NotNull... ignored) {
    // With no conditions given, this returns the immediate next sibling.
    PsiElement nextSibling = element.getNextSibling();

    while (nextSibling != null && appliesAtLeastOne(nextSibling, ignored)) {
      nextSibling = nextSibling.getNextSibling();
    }

    return nextSibling;
  }

  /**
   * Returns the first previous sibling of the element that matches none of the "ignored" conditions.
   * A sibling is skipped if at least one of the conditions applies to it.
   */
  @Contract(pure = true)
  public static @Nullable PsiElement getPrevSibling(@Nullable PsiElement element, final Condition<PsiElement> @NotNull... ignored) {
    if (element == null) {
      return null;
    }

    PsiElement prevSibling = element.getPrevSibling();

    while (prevSibling != null && appliesAtLeastOne(prevSibling, ignored)) {
      prevSibling = prevSibling.getPrevSibling();
    }

    return prevSibling;
  }

  @Contract(pure = true)
  public static boolean appliesAtLeastOne(final @NotNull PsiElement child, final Condition<PsiElement> @NotNull... conditions) {
    for (Condition<PsiElement> condition : conditions) {
      if (condition.value(child)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the first next sibling of the element that meets the condition, or <code>null</code>.
   *
   * @param element an element to start from
   * @param condition a condition for the next sibling
   * @return element that meets the condition or <code>null</code>
   */
  @Contract(pure = true)
  public static @Nullable <T extends PsiElement> T getNextSiblingByCondition(@NotNull PsiElement element, final @NotNull Condition<? super PsiElement> condition) {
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
   * Returns the first previous sibling of the element that meets the condition, or <code>null</code>.
   *
   * @param element an element to start from
   * @param condition a condition for the previous sibling
   * @return element that meets the condition or <code>null</code>
   */
  @Contract(pure = true)
  public static @Nullable <T extends PsiElement> T getPrevSiblingByCondition(@NotNull PsiElement element, final @NotNull Condition<? super PsiElement> condition) {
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

  /**
   * Returns the first next sibling node of the element whose type is one of the given types.
   *
   * @param element an element to start from
   * @param types   an array of element types
   * @return the first matching sibling or <code>null</code>
   */
  @Contract(pure = true)
  public static @Nullable PsiElement findNextSiblingOfAnyType(@NotNull PsiElement element, IElementType @NotNull ... types) {
    // This walks AST nodes, so leaf tokens are matched too, unlike in getChildren.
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
   * Returns the first previous sibling node of the element whose type is one of the given types.
   *
   * @param element an element to start from
   * @param types   an array of element types
   * @return the first matching sibling or <code>null</code>
   */
  @Contract(pure = true)
  public static @Nullable PsiElement findPrevSiblingOfAnyType(@NotNull PsiElement element, IElementType... types) {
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

  @Contract(value = "null, _ -> false", pure = true)
  public static boolean isOfType(@Nullable PsiElement element, IElementType @NotNull ... aType) {
    // PsiUtilCore gives a null type for a null element, which makes the result false.
    final IElementType elementType = PsiUtilCore.getElementType(element);
    return elementType != null && ArrayUtil.contains(elementType, aType);
  }

  @Contract(value = "null, _ -> false", pure = true)
  public static boolean isOfType(final @Nullable ASTNode node, IElementType @NotNull ... aType) {
    final IElementType elementType = PsiUtilCore.getElementType(node);
    return elementType != null && ArrayUtil.contains(elementType, aType);
  }

  @Contract(value = "null, _ -> false", pure = true)
  public static boolean isOfType(@Nullable PsiElement element, final @NotNull IElementType type) {
    return PsiUtilCore.getElementType(element) == type;
  }

  @Contract(value = "null, _ -> false", pure = true)
  public static boolean isOfType(final @Nullable ASTNode node, final @NotNull IElementType type) {
    return PsiUtilCore.getElementType(node) == type;
  }

  /**
   * Checks element type if it's included into TokenSet.
   *
   * @param element an element type to check
   * @param types a TokenSet
   * @return true if it's included into TokenSet, otherwise - false
   */
  @Contract(value = "null, _ -> false", pure = true)
  public static boolean isOfType(@Nullable PsiElement element, final @NotNull TokenSet types) {
    // A null element gives a null type, and the TokenSet does not contain it, so the result is
    // false.
    return types.contains(PsiUtilCore.getElementType(element));
  }

  /**
   * Checks element type if it's included into TokenSet.
   *
   * @param node  an AST node to check
   * @param types a TokenSet
   * @return true if it's included into TokenSet, otherwise - false
   */
  @Contract(value = "null, _ -> false", pure = true)
  public static boolean isOfType(final @Nullable ASTNode node, final @NotNull TokenSet types) {
    return types.contains(PsiUtilCore.getElementType(node));
  }

  /**
   * Returns given element if its parent is not an instance of a given class. Otherwise it continues to search,
   * returning first element that fulfills the condition.
   *
   * @param element    An element to start search with.
   * @param parentType An element's parent type.
   * @return First element whose parent is not an instance of a given class.
   */
  @Contract(pure = true)
  public static @NotNull <T extends PsiElement> T getOuterParentOfType(@NotNull T element, final @NotNull Class<T> parentType) {
    //noinspection ConstantConditions
    return (T)getParentByCondition(element, false, e -> !parentType.isInstance(e.getParent()));
  }

  @Contract(pure = true)
  public static boolean hasReferences(@NotNull Project project, @NotNull PsiElement psiElement) {
    // The search covers only project scope and respects access scope (the third argument is
    // false). The find-first processor ends the search at the first reference found.
    GlobalSearchScope scope = GlobalSearchScope.projectScope(project);
    ReferencesSearch.SearchParameters searchParameters = new ReferencesSearch.SearchParameters(psiElement, scope, false);
    final CommonProcessors.FindProcessor<PsiReference> finder = new CommonProcessors.FindFirstProcessor<>();
    ReferencesSearch.search(searchParameters).forEach(finder);
    return finder.isFound();
  }

  /**
   * Checks whether the given {@link PsiElement} has references in the given scope, using the given finder.
   */
  @Contract(pure = true)
  public static boolean hasReferencesInSearchScope(@NotNull SearchScope scope, @NotNull PsiElement psiElement, @NotNull final CommonProcessors.FindProcessor<? super PsiReference> finder) {
    // Unlike hasReferences, access scope is ignored here. The finder keeps its found state, so a
    // reused finder can report earlier hits.
    ReferencesSearch.SearchParameters searchParameters = new ReferencesSearch.SearchParameters(psiElement, scope, true);
    ReferencesSearch.search(searchParameters).forEach(finder);
    return finder.isFound();
  }


  /**
   * Like PsiTreeUtil.findElementOfClassAtRange, but checks every language of the file's view provider.
   *
   * @param first     if true, stops at the first (innermost) matching element
   * @param strictEnd if true, the element's end must match endOffset exactly
   */
  @Contract(pure = true)
  public static <T extends PsiElement> @Nullable T findElementOfClassAtRange(@NotNull PsiFile file, final int startOffset, final int endOffset, @NotNull Class<T> clazz, boolean first, boolean strictEnd) {
    final FileViewProvider viewProvider = file.getViewProvider();
    T result = null;

    // Each language of the view provider has its own tree, so the search runs once per language,
    // and the widest match across all of them wins.
    for (final Language lang : viewProvider.getLanguages()) {
      PsiElement root = viewProvider.findElementAt(startOffset, lang);
      T firstFound = PsiTreeUtil.getParentOfType(root, clazz, false);
      T lastFound = firstFound;

      // Moves outward while the candidate starts exactly at startOffset and ends no later than
      // endOffset. Example with startOffset 10 and endOffset 20, and nested matches [10,15] inside
      // [10,20] inside [10,25]: the walk settles on [10,20]. With first set and strictEnd unset it
      // stops at [10,15]. With both set, [10,15] does not stop the walk and it stops at [10,20].
      while (firstFound != null && firstFound.getTextRange().getStartOffset() == startOffset && firstFound.getTextRange().getEndOffset() <= endOffset) {
       lastFound = firstFound;

        if ((!strictEnd || firstFound.getTextRange().getEndOffset() == endOffset) && first) {
          break;
        }
        firstFound = PsiTreeUtil.getParentOfType(firstFound, clazz);
      }
      // lastFound starts as the innermost match even when that match fails the loop test, so the
      // start and end are checked again here.
      if (lastFound != null && (!strictEnd || lastFound.getTextRange().getEndOffset() == endOffset)) {
        final int elementSo = lastFound.getTextRange().getStartOffset();
        final int elementEo = lastFound.getTextRange().getEndOffset();
        // A later language replaces the result only if its match ends strictly further. On a tie,
        // the earlier language's match is kept.
        if (elementSo == startOffset && elementEo <= endOffset && (result == null || result.getTextRange().getEndOffset() < elementEo)) {
          result = lastFound;
        }
      }
    }
    return result;
  }

  @Contract(pure = true)
  public static @Nullable PhpClass findClass(@NotNull PhpFile file, @NotNull Condition<? super PhpClass> condition) {
    return ContainerUtil.getFirstItem(findClasses(file, condition));
  }

  @Contract(pure = true)
  public static @NotNull Collection<PhpClass> findClasses(@NotNull PhpFile file, @NotNull Condition<? super PhpClass> condition) {
    // A HashSet keeps no order, so findClass can return any one of several matching classes.
    final Set<PhpClass> classes = new HashSet<>();
    // The green stub lets classes be listed without parsing the file. Only classes at file level
    // or directly inside a namespace are collected.
    final StubElement fileStub = file instanceof PhpFileImpl ? ((PhpFileImpl)file).getGreenStub() : null;
    if (fileStub != null) {
      for (Object fileChildStub : fileStub.getChildrenStubs()) {
        if (fileChildStub instanceof PhpClassStub) {
          final PhpClass phpClass = ((PhpClassStub)fileChildStub).getPsi();
          if (condition.value(phpClass)) {
            classes.add(phpClass);
          }
        }
        else if (fileChildStub instanceof PhpNamespaceStub) {
          for (StubElement namespaceChildStub : ((PhpNamespaceStub)fileChildStub).getChildrenStubs()) {
            if (namespaceChildStub instanceof PhpClassStub) {
              final PhpClass phpClass = ((PhpClassStub)namespaceChildStub).getPsi();
              if (condition.value(phpClass)) {
                classes.add(phpClass);
              }
            }
          }
        }
      }
    }
    else {
      // Without a stub, the file's top-level definitions are used instead.
      for (PhpNamedElement element : file.getTopLevelDefs().values()) {
        if (element instanceof PhpClass && condition.value((PhpClass)element)) {
          classes.add((PhpClass)element);
        }
      }
    }

    return classes.size() > 0 ? classes : Collections.emptySet();
  }

  @Contract(pure = true)
  public static @NotNull Collection<PhpClass> findAllClasses(@NotNull PhpFile file) {
    return findClasses(file, Conditions.alwaysTrue());
  }

  @Contract(pure = true)
  public static @NotNull Collection<PhpClass> findAllClasses(@NotNull PsiFile file) {
    return file instanceof PhpFile ? findAllClasses((PhpFile)file) : Collections.emptyList();
  }

  /**
   * Returns the reference enclosing the element (or the element itself) if it contains a namespace reference.
   *
   * @param element an element to start from
   * @return the reference or <code>null</code>
   */
  @Contract(value = "null -> null", pure = true)
  public static @Nullable PhpReference getClassReferenceAt(@Nullable PsiElement element) {
    if (element == null) {
      return null;
    }

    PhpReference classReference = getParentByCondition(element, false, PhpReference.INSTANCEOF);
    if (classReference != null && PsiTreeUtil.findChildOfType(classReference, PhpNamespaceReference.class, true) != null) {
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
    if (element instanceof StubBasedPsiElementBase) {
      StubElement elementStub = ((StubBasedPsiElementBase<?>)element).getGreenStub();
      if (elementStub != null) {
        if (elementStub instanceof PhpNamedStubBase && !((PhpNamedStubBase<?>)elementStub).hasDocComment()) {
          return null;
        }
        else {
          // A doc comment written before the element is stored as the sibling stub just before it,
          // so only index i - 1 is checked. An index of 0 (first child) or -1 (not found) skips
          // this check.
          StubElement parent = elementStub.getParentStub();
          if (parent != null) {
            List<StubElement> children = parent.getChildrenStubs();
            int i = children.indexOf(elementStub);
            // With a stub loaded, the doc comment is answered from stubs alone, without touching
            // the AST, and docHolderExtractor is not consulted. A stub that records no doc comment
            // ends the search at once with null.
            PhpDocComment comment = i > 0 ? ObjectUtils.tryCast(children.get(i - 1).getPsi(), PhpDocComment.class) : null;
            if (comment != null) {
              return comment;
            }
          }
          
          // When attributes come first, the doc comment written after them is parsed as a child of
          // the element. So a doc comment child stub is looked for only if an attribute stub is
          // present.
          List<StubElement> childrenStubs = elementStub.getChildrenStubs();
          if (ContainerUtil.exists(childrenStubs, PhpAttributeStub.class::isInstance)) {
            StubElement docCommentStub = ContainerUtil.find(childrenStubs, PhpDocCommentStub.class::isInstance);
            return docCommentStub == null ? null : ObjectUtils.tryCast(docCommentStub.getPsi(), PhpDocComment.class);
          }

          // This returns before the PSI fallback, so an element that has a green stub never
          // reaches the sibling walk below.
          return null;
        }
      }
    }
    // The PSI path looks for the comment before the holder returned by the extractor, which may
    // differ from the element itself.
    PhpPsiElement docHolder = docHolderExtractor.fun(element);
    PhpDocComment comment = getPrevPsiSiblingSkippingCommentsWithOnlyNoInspectionTag(docHolder);
    if (comment != null) return comment;
    // Same case as the stub branch: the comment sits inside the holder after its attribute lists,
    // so whitespace and attribute lists are skipped from the first child on.
    if (docHolder instanceof PhpAttributesOwner && !((PhpAttributesOwner)docHolder).getAttributes().isEmpty()) {
      return ObjectUtils.tryCast(getNextSibling(docHolder.getFirstChild(), 
                                                e -> e instanceof PsiWhiteSpace || e instanceof PhpAttributesList), 
                                 PhpDocComment.class);
    }
    return null;
  }

  /**
   * Searches backwards from the element for a {@link PhpDocComment}, skipping {@link PhpAttributesList} elements
   * and doc comments that contain only a no-inspection tag.
   *
   * @see PhpPsiElementImpl#findPrevPhpPsiElement(PsiElement)
   */
  private static @Nullable PhpDocComment getPrevPsiSiblingSkippingCommentsWithOnlyNoInspectionTag(@Nullable PsiElement searchFrom) {
    if (searchFrom == null) {
      return null;
    }
    // Attribute lists and doc comments that carry only a no-inspection tag are stepped over, so
    // the real doc comment in front of them is still found.
    PhpPsiElement prevPsiSibling = PhpPsiElementImpl.findPrevPhpPsiElement(searchFrom.getPrevSibling());
    while (prevPsiSibling instanceof PhpAttributesList ||
           (prevPsiSibling instanceof PhpDocComment && PhpDocUtil.hasOnlyNoInspectionTag((PhpDocComment)prevPsiSibling))) {
      prevPsiSibling = prevPsiSibling.getPrevPsiSibling();
    }
    return ObjectUtils.tryCast(prevPsiSibling, PhpDocComment.class);
  }

  public static @NotNull String getLiteralText(@NotNull PsiElement element) {
    // Digit separators are dropped from numeric literals, for example "1_000_000" gives "1000000".
    // Any other element's text is returned unchanged.
    return isOfType(element, PhpElementTypes.NUMBER) ?
           element.getText().replaceAll("_+", "") :
           element.getText();
  }

  /**
   * Returns a node inside ParenthesizedExpression. If element is not an instance of ParenthesizedExpression, returns itself.
   */
  @Contract("!null -> !null; null -> null")
  public static @Nullable PsiElement unparenthesize(@Nullable PsiElement element) {
    return element instanceof ParenthesizedExpression ? ((ParenthesizedExpression)element).unparenthesize() : element;
  }

  /**
   * Returns N-th inner element that an instance of the given class. 0 is the first inner element.
   * Returns null if there no N-th element or an inner element that is an instance of given class.
   */
  public static @Nullable <T extends PsiElement> T getNthChildOfClass(@Nullable PsiElement element, int index, Class<? extends T> aClass) {
    if (index < 0) return null;
    if (element == null) return null;
    int k = 0;
    // This counts only children of aClass, leaf tokens included. For example, index 1 returns the
    // second such child.
    for (PsiElement cur = element.getFirstChild(); cur != null; cur = cur.getNextSibling()) {
      if (aClass.isInstance(cur)) {
        if (k++ == index) {
          return aClass.cast(cur);
        }
      }
    }
    return null;
  }

  public static boolean classConstantReferenceViaVariable(final @Nullable FieldReference fieldReference) {
    final ASTNode nameNode = fieldReference != null ? fieldReference.getNameNode() : null;

    // True only for static access whose member name does not start with '$', so A::B counts and
    // A::$b does not.
    return nameNode != null && fieldReference.isStatic() && !StringUtil.startsWithChar(nameNode.getText(), '$');
  }

  public static boolean isArgumentUnpacking(@Nullable PsiElement argument) {
    // Only the sibling directly before the argument is checked for the variadic token.
    return argument != null && isOfType(argument.getPrevSibling(), PhpTokenTypes.opVARIADIC);
  }

  public static @Nullable ASTNode getLastChildByType(@NotNull ASTNode astNode, final IElementType type) {
    // The search runs backwards from the last child, so the last child of the given type is found
    // first.
    ASTNode element = astNode.getLastChildNode();
    while (element != null) {
      if (element.getElementType() == type) {
        return element;
      }
      element = element.getTreePrev();
    }

    return null;
  }

  /**
   * findChildrenOfType leaves out the element itself, so it is added here when it is an instance
   * of aClass.
   */
  public static @NotNull <T extends PsiElement> Collection<T> findChildrenNonStrict(PsiElement element, Class<? extends T> aClass) {
    Collection<T> children = PsiTreeUtil.findChildrenOfType(element, aClass);
    if (aClass.isInstance(element)) {
      return ContainerUtil.union(Collections.singleton(aClass.cast(element)), children);
    }
    return children;
  }
}
