/*
 * Static helpers for walking the PHP PSI and AST trees: type tests on nodes and elements, sibling
 * scans in either direction, ancestor searches that end at the file or at a stop condition, child
 * filters that keep only composite nodes, and lookups for doc comments, named-argument identifiers
 * and certain modifier keywords. The class holds no mutable state, and its only field is a
 * constant condition. The isOfType overloads underlie most of the type checks. Most ancestor
 * searches delegate to the four-argument getParentByCondition. Doc comment lookup builds on
 * findPrevPhpPsiElement and getNextSiblingByCondition, and named-argument lookup builds on
 * getPrevSibling.
 */
package com.jetbrains.php.lang.psi;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpAttributesList;
import com.jetbrains.php.lang.psi.elements.PhpAttributesOwner;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Internal helper methods for working with PHP PSI.
 */
@ApiStatus.Internal
public final class BasicPhpPsiUtil {

  /**
   * Named arguments <code>'varName' : 'varValue'</code>.
   * Conditions of things to be skipped control whether we move from the given argument to the left. It happens only
   * when we want to extract a name identifier, if present.
   */
  private static final Condition<PsiElement> SKIP_INSIDE_NAMED_ARGUMENT_PART =
    Conditions.or(PsiWhiteSpace.class::isInstance, PsiComment.class::isInstance);

  /**
   * The private constructor blocks instantiation, since every member is static.
   */
  private BasicPhpPsiUtil() {
  }

  @Contract(value = "null, _ -> false", pure = true)
  public static boolean isOfType(final @Nullable ASTNode node, final @NotNull IElementType type) {
    // PsiUtilCore.getElementType yields null for a null node, and null never equals the non-null
    // type, which keeps the declared contract.
    return PsiUtilCore.getElementType(node) == type;
  }

  @Contract(value = "null, _ -> false", pure = true)
  public static boolean isOfType(final @Nullable ASTNode node, final @NotNull TokenSet types) {
    // A null node produces a null element type, and the contract requires the set test to be false
    // in that case.
    return types.contains(PsiUtilCore.getElementType(node));
  }

  @Contract(value = "null, _ -> false", pure = true)
  public static boolean isOfType(final @Nullable ASTNode node, final @NotNull IElementType @NotNull ... aType) {
    IElementType type = PsiUtilCore.getElementType(node);
    // The explicit null check means a null node is never matched against the array, and an empty
    // vararg array always gives false.
    return type != null && ArrayUtil.contains(type, aType);
  }

  @Contract(value = "null, _ -> false", pure = true)
  public static boolean isOfType(final @Nullable PsiElement element, final @NotNull IElementType @NotNull ... aType) {
    IElementType type = PsiUtilCore.getElementType(element);
    return type != null && ArrayUtil.contains(type, aType);
  }

  public static @Nullable ASTNode getLastChildByType(@NotNull ASTNode astNode, IElementType type) {
    // The scan runs backwards from the last child, so the match nearest the end wins. Only direct
    // children are examined, never deeper descendants.
    for (ASTNode curChild = astNode.getLastChildNode(); curChild != null; curChild = curChild.getTreePrev()) {
      if (curChild.getElementType() == type) {
        return curChild;
      }
    }
    return null;
  }

  public static @Nullable PhpPsiElement findPrevPhpPsiElement(PsiElement element) {
    while (element != null) {
      // The element itself is tested first, and leaf siblings are stepped over leftwards. The
      // first composite node ends the search: if it is not a PhpPsiElement, the result is null and
      // no earlier sibling is tried.
      if (element.getNode() instanceof CompositeElement) {
        return element instanceof PhpPsiElement ? (PhpPsiElement) element : null;
      }
      element = element.getPrevSibling();
    }

    return null;
  }

  @Contract(value = "null, _ -> false", pure = true)
  public static boolean isOfType(final @Nullable PsiElement element, final @NotNull IElementType type) {
    return PsiUtilCore.getElementType(element) == type;
  }

  @Contract(value = "null, _ -> false", pure = true)
  public static boolean isOfType(final @Nullable PsiElement element, final @NotNull TokenSet types) {
    return types.contains(PsiUtilCore.getElementType(element));
  }

  public static @Nullable PsiElement findFullPhpTagAtOffset(final @Nullable PsiFile file, int offset) {
    // Offset 0 has no character before it, so it returns null. Otherwise the lookup takes the
    // element that covers the character just before the offset, and it only accepts an opening-tag
    // token exactly five characters long.
    if (offset > 0 && file != null) {
      PsiElement temp = file.findElementAt(offset - 1);
      if (isOfType(temp, PhpTokenTypes.PHP_OPENING_TAG) && temp.getTextLength() == 5) {
        return temp;
      }
    }

    return null;
  }

  /**
   * @see #getParentByCondition(PsiElement, boolean, Condition, Condition)
   */
  @Deprecated
  @Contract(value = "null, _ -> null", pure = true)
  @ApiStatus.Internal
  public static @Nullable <T extends PsiElement> T getParentByCondition(@Nullable PsiElement element,
                                                                        @NotNull Condition<? super PsiElement> condition) {
    // Delegates with strict set to true, so the search starts at the parent and the element itself
    // is never tested. No stop condition is used.
    return getParentByCondition(element, true, condition, null);
  }

  @Contract(value = "null, _, _ -> null", pure = true)
  public static @Nullable <T extends PsiElement> T getParentByCondition(@Nullable PsiElement element,
                                                                        @NotNull Condition<? super PsiElement> condition,
                                                                        @Nullable Condition<? super PsiElement> stopAt) {
    // Unlike the strict variant, this loop tests the element itself first and climbs with
    // getParent rather than the stub-aware parent. stopAt is checked before condition, so an
    // ancestor that matches both ends the search with null.
    for (PsiElement parent = element; parent != null; parent = parent.getParent()) {
      if (stopAt != null && stopAt.value(parent)) {
        break;
      }

      if (condition.value(parent)) {
        //noinspection unchecked
        return (T) parent;
      }
      // The file is the last element tested, so the walk never climbs above it into directories.
      if (parent instanceof PsiFile) break;
    }
    return null;
  }

  @Contract(pure = true)
  public static @Nullable <T extends PsiElement> T getNextSiblingByCondition(@Nullable PsiElement element,
                                                                             @NotNull Condition<? super PsiElement> condition) {
    // The element itself is excluded: scanning starts at its next sibling and returns the first
    // sibling that satisfies the condition, or null.
    if (element == null) return null;
    PsiElement nextSibling = element.getNextSibling();
    while (nextSibling != null) {
      if (condition.value(nextSibling)) {
        //noinspection unchecked
        return (T) nextSibling;
      }

      nextSibling = nextSibling.getNextSibling();
    }

    return null;
  }


  @Contract(value = "null, _ -> null", pure = true)
  public static @Nullable PsiElement getPrevSiblingIgnoreWhitespace(@Nullable PsiElement element, boolean strict) {
    if (element == null) return null;

    // When strict is false the element itself is returned unless it is whitespace. Only
    // PsiWhiteSpace is skipped, so a comment sibling stops the scan and is returned.
    PsiElement prevSibling = strict ? element.getPrevSibling() : element;
    while (prevSibling instanceof PsiWhiteSpace) {
      prevSibling = prevSibling.getPrevSibling();
    }

    return prevSibling;
  }

  /**
   * Determines whether given PSI element is an array unpacking argument or not.
   * Example: <code>... $args</code>
   *
   * @param argument array value variable that is processed
   * @return is it an unpacking array argument or not
   */
  public static boolean isArgumentUnpacking(@Nullable PsiElement argument) {
    // Only the immediate previous sibling is checked, so the variadic token must sit directly
    // before the argument element with no whitespace element between them.
    return argument != null && isOfType(argument.getPrevSibling(), PhpTokenTypes.opVARIADIC);
  }

  @Contract(value = "null, _ -> null", pure = true)
  public static @Nullable <T extends PsiElement> T getNextSiblingIgnoreWhitespace(@Nullable PsiElement element, boolean strict) {
    if (element == null) return null;

    // Mirrors getPrevSiblingIgnoreWhitespace in the other direction. The cast is unchecked, so
    // callers must request a type that the found sibling really has.
    PsiElement nextSibling = strict ? element.getNextSibling() : element;
    while (nextSibling instanceof PsiWhiteSpace) {
      nextSibling = nextSibling.getNextSibling();
    }

    //noinspection unchecked
    return (T) nextSibling;
  }

  @Contract(pure = true)
  public static @Nullable PsiElement getChildOfType(@Nullable PsiElement element, @NotNull IElementType type) {
    if (element == null) {
      return null;
    }

    ASTNode elementNode = element.getNode();
    if (elementNode != null) {
      // findChildByType returns the first direct child of that type, whether it is a leaf or a
      // composite.
      ASTNode childNode = elementNode.findChildByType(type);
      if (childNode != null) {
        return childNode.getPsi();
      }
    }
    return null;
  }

  @Contract(pure = true)
  public static @Nullable PsiElement getChildOfType(@Nullable PsiElement element, @NotNull TokenSet type) {
    if (element == null) {
      return null;
    }

    ASTNode elementNode = element.getNode();
    if (elementNode != null) {
      ASTNode childNode = elementNode.findChildByType(type);
      if (childNode != null) {
        return childNode.getPsi();
      }
    }
    return null;
  }

  @Contract(value = "null, _, _, _ -> null", pure = true)
  public static @Nullable <T extends PsiElement> T getParentByCondition(@Nullable PsiElement element, boolean strict,
                                                                        @NotNull Condition<? super PsiElement> condition,
                                                                        @Nullable Condition<? super PsiElement> stopAt) {
    // With strict, the walk begins at the stub-or-PSI parent. Climbing through getStubOrPsiParent
    // follows the stub tree where one exists, so ancestors can be found without building the AST.
    PsiElement parent = strict ? PsiTreeUtil.getStubOrPsiParent(element) : element;

    while (parent != null) {
      // The stop condition is tested before the match condition, so an ancestor that satisfies
      // both halts the search with null instead of being returned.
      if (stopAt != null && stopAt.value(parent)) break;

      if (condition.value(parent)) {
        //noinspection unchecked
        return (T) parent;
      }

      // Reaching a file stops the climb after the file itself has been tested.
      if (parent instanceof PsiFile) break;

      parent = PsiTreeUtil.getStubOrPsiParent(parent);
    }

    return null;
  }

  @Contract(value = "null, _ -> null", pure = true)
  public static @Nullable <T extends PsiElement> T getParentOfClass(@Nullable PsiElement element, @NotNull Class<T> aClass) {
    return getParentOfClass(element, true, aClass);
  }

  @Contract(value = "null, _, _ -> null", pure = true)
  public static @Nullable <T extends PsiElement> T getParentOfClass(@Nullable PsiElement element, boolean strict, @NotNull Class<T> aClass) {
    // When the wanted class is an expression type, the climb is bounded by the nearest Statement.
    // An expression is therefore only found inside the statement that encloses the start element.
    // Other classes are bounded only by the file.
    return getParentByCondition(element, strict, aClass::isInstance,
                                PhpExpression.class.isAssignableFrom(aClass) ? Statement.class::isInstance : null);
  }

  @Contract(pure = true)
  public static @Nullable <T extends PsiElement> T getPrevSiblingByCondition(@NotNull PsiElement element,
                                                                             @NotNull Condition<? super PsiElement> condition) {
    // The start element is excluded and must not be null. Each earlier sibling is tested in turn
    // from nearest to farthest.
    PsiElement prevSibling = element.getPrevSibling();
    while (prevSibling != null) {
      if (condition.value(prevSibling)) {
        //noinspection unchecked
        return (T) prevSibling;
      }

      prevSibling = prevSibling.getPrevSibling();
    }
    return null;
  }


  @Contract(pure = true)
  public static @Nullable PsiElement findNextSiblingOfAnyType(@NotNull PsiElement element, final IElementType @NotNull ... types) {
    ASTNode elementNode = element.getNode();
    if (elementNode == null) {
      return null;
    }

    // The scan moves along AST tree-next links, so leaf tokens such as punctuation are candidates
    // here, unlike the composite-only child helpers.
    ASTNode curNext = elementNode.getTreeNext();
    while (curNext != null) {
      IElementType curType = curNext.getElementType();

      for (IElementType aElementType : types) {
        if (curType.equals(aElementType)) {
          return curNext.getPsi();
        }
      }

      curNext = curNext.getTreeNext();
    }
    return null;
  }

  @Contract(pure = true)
  public static @Nullable PsiElement findPrevSiblingOfAnyType(@Nullable PsiElement element, final IElementType... types) {
    // Unlike findNextSiblingOfAnyType, this variant accepts a null element and returns null for
    // it. With no types given, nothing ever matches.
    ASTNode elementNode = element != null ? element.getNode() : null;
    if (elementNode == null) {
      return null;
    }

    ASTNode curPrev = elementNode.getTreePrev();
    while (curPrev != null) {
      IElementType curType = curPrev.getElementType();

      for (IElementType aElementType : types) {
        if (curType.equals(aElementType)) {
          return curPrev.getPsi();
        }
      }

      curPrev = curPrev.getTreePrev();
    }
    return null;
  }

  @Contract(pure = true)
  public static PhpPsiElement @NotNull [] getPhpPsiElementsInRange(@NotNull PsiElement beginRange, @NotNull PsiElement endRange) {
    List<PhpPsiElement> elementList = new ArrayList<>();
    // Both range ends are exclusive, so identical ends give an empty result. If endRange is not a
    // later sibling of beginRange, every following sibling up to the end of the list is collected.
    if (beginRange == endRange) {
      PhpPsiElement[] array = PhpPsiElement.EMPTY_ARRAY;
      //noinspection ConstantConditions
      return array;
    }

    PsiElement curChild = beginRange.getNextSibling();
    while (curChild != null && curChild != endRange) {
      if (curChild instanceof PhpPsiElement) {
        elementList.add((PhpPsiElement) curChild);
      }

      curChild = curChild.getNextSibling();
    }

    // The shared empty array is returned when no PhpPsiElement lies between the ends, so no new
    // array is created.
    if (elementList.isEmpty()) {
      PhpPsiElement[] array = PhpPsiElement.EMPTY_ARRAY;
      //noinspection ConstantConditions
      return array;
    }

    //noinspection ConstantConditions
    return elementList.toArray(PhpPsiElement.EMPTY_ARRAY);
  }

  @Contract(value = "null, _ -> null", pure = true)
  public static @Nullable <T extends PsiElement> T getChildByCondition(@Nullable PsiElement element,
                                                                       @NotNull Condition<? super PsiElement> condition) {
    if (element == null) return null;

    PsiElement curChild = element.getFirstChild();
    while (curChild != null) {
      // Leaf children such as tokens and whitespace are never passed to the condition; only
      // composite nodes can be returned.
      if (curChild.getNode() instanceof CompositeElement) {
        if (condition.value(curChild)) {
          //noinspection unchecked
          return (T) curChild;
        }
      }

      curChild = curChild.getNextSibling();
    }
    return null;
  }

  @Contract(pure = true)
  public static @Nullable PsiElement getChildOfType(@NotNull PsiElement element, @NotNull IElementType type,
                                                    @NotNull PsiElement anchor) {
    // The anchor is expected to be a child of element. Searching from the node after the anchor
    // excludes the anchor itself, and an anchor that is the last child yields null.
    ASTNode elementNode = element.getNode();
    ASTNode startNextChild = anchor.getNode();
    startNextChild = startNextChild != null ? startNextChild.getTreeNext() : null;
    if (elementNode != null && startNextChild != null) {
      ASTNode childNode = elementNode.findChildByType(TokenSet.create(type), startNextChild);
      if (childNode != null) {
        return childNode.getPsi();
      }
    }
    return null;
  }

  /**
   * @see #getParentByCondition(PsiElement, boolean, Condition, Condition)
   */
  @Deprecated
  @Contract(value = "null, _, _ -> null", pure = true)
  @ApiStatus.Internal
  public static @Nullable <T extends PsiElement> T getParentByCondition(@Nullable PsiElement element, boolean strict,
                                                                        @NotNull Condition<? super PsiElement> condition) {
    return getParentByCondition(element, strict, condition, null);
  }

  @Contract(pure = true)
  public static @NotNull <T extends PsiElement> List<T> getChildren(@Nullable PsiElement element,
                                                                    @NotNull Condition<? super PsiElement> condition,
                                                                    @NotNull Condition<? super PsiElement> stopAt) {
    if (element == null) {
      return Collections.emptyList();
    }

    // The list is created only on the first match, and a search with no matches returns the shared
    // empty list. stopAt is consulted only for children that were not collected: a composite child
    // that passes condition is kept even if it also meets stopAt, and leaf children can still end
    // the scan.
    List<T> result = null;

    PsiElement curChild = element.getFirstChild();
    while (curChild != null) {
      if (curChild.getNode() instanceof CompositeElement && condition.value(curChild)) {
        if (result == null) {
          result = new SmartList<>();
        }
        //noinspection unchecked
        result.add((T) curChild);
      }
      else if (stopAt.value(curChild)) {
        break;
      }

      curChild = curChild.getNextSibling();
    }

    return result != null ? result : Collections.emptyList();
  }

  @Contract(pure = true)
  public static @NotNull <T extends PsiElement> List<T> getChildren(@Nullable PsiElement element,
                                                                    @NotNull Condition<? super PsiElement> condition) {
    // alwaysFalse never ends the scan, so every composite child is tested.
    return getChildren(element, condition, Conditions.alwaysFalse());
  }

  @Contract(pure = true)
  public static @Nullable PhpDocComment getDocCommentFor(@NotNull PhpPsiElement element) {
    // The identity extractor makes the element itself the doc holder.
    return getDocCommentFor(element, e -> e);
  }

  @Contract(pure = true)
  public static @Nullable PhpDocComment getDocCommentFor(@NotNull PhpPsiElement element,
                                                         Function<? super PhpPsiElement, ? extends PhpPsiElement> docHolderExtractor) {
    // A file never has a doc comment of its own here.
    if (element instanceof PsiFile) return null;
    PhpPsiElement docHolder = docHolderExtractor.apply(element);


    // The first attempt looks to the left of the holder, stepping over attribute lists, for a doc
    // comment.
    PhpDocComment comment = getPrevPsiSibling(docHolder);
    if (comment != null) return comment;

    // Some holders have their attributes as inner children, with the doc comment after them. For
    // example, an attribute list as the first child followed by whitespace and then a doc comment
    // returns that comment. The first later child that is neither whitespace nor an attribute list
    // must be a PhpDocComment, or the result is null.
    if (docHolder instanceof PhpAttributesOwner &&
        !((PhpAttributesOwner) docHolder).getAttributes().isEmpty()) {

      return ObjectUtils.tryCast(
        getNextSiblingByCondition(docHolder.getFirstChild(),
                                  e -> !(e instanceof PsiWhiteSpace ||
                                         e instanceof PhpAttributesList)),
        PhpDocComment.class
      );
    }


    return null;
  }

  private static @Nullable PhpDocComment getPrevPsiSibling(final @Nullable PsiElement searchFrom) {
    if (searchFrom == null) return null;
    // Starts at the sibling before searchFrom. findPrevPhpPsiElement skips leaves and gives null
    // when the nearest composite is not a PhpPsiElement.
    PhpPsiElement prevPsiSibling = findPrevPhpPsiElement(searchFrom.getPrevSibling());

    // Each attribute list is stepped over through its own getPrevPsiSibling, so several stacked
    // attribute lists between the comment and the element are allowed.
    while (prevPsiSibling != null && (prevPsiSibling instanceof PhpAttributesList)) {
      prevPsiSibling = prevPsiSibling.getPrevPsiSibling();
    }

    // The tryCast turns any non-comment element found here into null.
    return ObjectUtils.tryCast(prevPsiSibling, PhpDocComment.class);
  }

  @Contract(pure = true)
  public static @NotNull List<PsiElement> getChildrenOfType(@Nullable PsiElement element, @NotNull TokenSet set) {
    if (element == null) {
      return Collections.emptyList();
    }

    // Unlike getChildren, leaf tokens are included when their type is in the set. A non-empty
    // result is a fresh ArrayList, while the null cases return the shared empty list.
    List<PsiElement> res = new ArrayList<>();
    ASTNode elementNode = element.getNode();
    if (elementNode == null) {
      return Collections.emptyList();
    }

    ASTNode child = elementNode.getFirstChildNode();
    while (child != null) {
      if (set.contains(child.getElementType())) {
        PsiElement psi = child.getPsi();
        if (psi != null) {
          res.add(psi);
        }
      }

      child = child.getTreeNext();
    }
    return res;
  }


  public static @Nullable PhpPsiElement findNextPhpPsiElement(PsiElement element) {
    while (element != null) {
      // Mirrors findPrevPhpPsiElement: the element itself is tested first, and the first composite
      // sibling to the right decides the result.
      if (element.getNode() instanceof CompositeElement) {
        return element instanceof PhpPsiElement ? (PhpPsiElement) element : null;
      }
      element = element.getNextSibling();
    }

    return null;
  }

  /**
   * Only composite children are kept. An element with no children at all returns the shared empty
   * array, while one with only leaf children is converted from an empty list.
   */
  public static PsiElement @NotNull [] getChildren(@NotNull PsiElement element) {
    PsiElement psiChild = element.getFirstChild();

    if (psiChild == null) {
      PsiElement[] array = PsiElement.EMPTY_ARRAY;
      //noinspection ConstantConditions
      return array;
    }

    List<PsiElement> result = new ArrayList<>();
    while (psiChild != null) {
      if (psiChild.getNode() instanceof CompositeElement) {
        result.add(psiChild);
      }

      psiChild = psiChild.getNextSibling();
    }

    //noinspection ConstantConditions
    return PsiUtilCore.toPsiElementArray(result);
  }

  @Contract(value = "null, _ -> null", pure = true)
  public static @Nullable <T extends PsiElement> T getChildOfClass(@Nullable PsiElement element, @NotNull Class<T> aClass) {
    // Returns the first composite child that is an instance of aClass, so leaf children never
    // match.
    return getChildByCondition(element, aClass::isInstance);
  }

  /**
   * Goes leftward through the PSI tree until conditions are exhausted
   *
   * @param ignored conditions to be met to keep going up
   * @return first PSI element not satisfying either of the {@code ignored} condition
   */
  @SafeVarargs
  @Contract(pure = true)
  public static @Nullable PsiElement getPrevSibling(@Nullable PsiElement element, @NotNull Condition<PsiElement> @NotNull ... ignored) {
    // The element itself is never returned. With no conditions this gives the immediate previous
    // sibling, and if every earlier sibling is ignored the result is null.
    if (element == null) {
      return null;
    }
    PsiElement sibling = element.getPrevSibling();
    while (sibling != null && appliesAtLeastOne(sibling, ignored)) {
      sibling = sibling.getPrevSibling();
    }
    return sibling;
  }

  @Contract(pure = true)
  public static boolean appliesAtLeastOne(final @NotNull PsiElement child, final @NotNull Condition<PsiElement> @NotNull ... conditions) {
    // Stops at the first condition that holds, and an empty condition array yields false.
    for (final Condition<PsiElement> condition : conditions) {
      if (condition.value(child)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Check whether node represents the "readonly" keyword in the given node or not.
   * Note that "readonly" is treated as an identifier to allow using it as a name.
   * Inside a parameter list it is not treated as the keyword.
   *
   * @param node possible "readonly" keyword candidate
   * @return whether the given node is "readonly" or not
   */
  public static boolean isReadonlyKeyword(ASTNode node) {
    // The text comparison is case-sensitive, so only the exact lowercase spelling counts, and an
    // identifier without PSI is rejected.
    if (isOfType(node, PhpTokenTypes.IDENTIFIER) && "readonly".equals(node.getText())) {
      PsiElement psi = node.getPsi();
      return psi != null && !(psi.getParent() instanceof ParameterList);
    }
    return false;
  }

  /**
   * Returns the named argument identifier <code>name</code> from <code>'name': value</code>
   *
   * @param argument argument value from <code>foo('name': value)</code> for example
   * @return named argument identifier
   */
  public static @Nullable PsiElement getNameIdentifier(@Nullable PsiElement argument) {
    if (argument == null) {
      return null;
    }

    final PsiElement colon = getPrevSibling(argument, SKIP_INSIDE_NAMED_ARGUMENT_PART);

    if (!isOfType(colon, PhpTokenTypes.opCOLON)) {
      // There is no colon, so the argument is not named
      return null;
    }

    // The same skip set is applied between the colon and the name, so whitespace or comments there
    // are tolerated too.
    final PsiElement identifier = getPrevSibling(colon, SKIP_INSIDE_NAMED_ARGUMENT_PART);

    return isOfType(identifier, PhpTokenTypes.IDENTIFIER) ? identifier : null;
  }

  /**
   * Only a visibility modifier can qualify, and only if the set keyword follows it.
   */
  public static boolean isSetOperationModifier(ASTNode node) {
    if (!isOfType(node, PhpTokenTypes.tsVISIBILITY_MODIFIERS)) {
      return false;
    }
    ASTNode s = node.getTreeNext();
    // Whitespace and either parenthesis are skipped in any order. For private(set), the scan
    // passes "(" and stops at set, giving true. Any other token first gives false.
    while (s != null && (s instanceof PsiWhiteSpace || isOfType(s, PhpTokenTypes.chRPAREN, PhpTokenTypes.chLPAREN))) {
      s = s.getTreeNext();
    }
    return s != null && s.getElementType() == PhpTokenTypes.kwSET;
  }

  @Contract(value = "null, _ -> null", pure = true)
  public static @Nullable <T extends PsiElement> T getParentByElementTypeCondition(@Nullable PsiElement element,
                                                                                   IElementType elementType) {
    // The element itself is tested first, and the climb uses plain getParent, not the stub-aware
    // parent, ending with null once a file has been tested.
    for (PsiElement parent = element; parent != null; parent = parent.getParent()) {
      if (isOfType(parent, elementType)) {
        //noinspection unchecked
        return (T) parent;
      }
      if (parent instanceof PsiFile) return null;
    }
    return null;
  }

  @Contract(value = "null, _ -> null", pure = true)
  public static @Nullable <T extends PsiElement> T getParentByElementTypeCondition(@Nullable PsiElement element,
                                                                                   TokenSet elementType) {
    for (PsiElement parent = element; parent != null; parent = parent.getParent()) {
      if (isOfType(parent, elementType)) {
        //noinspection unchecked
        return (T) parent;
      }
      if (parent instanceof PsiFile) return null;
    }
    return null;
  }

  @Contract(value = "null, _, _ -> null", pure = true)
  public static @Nullable <T extends PsiElement> T getParentByElementTypeCondition(@Nullable PsiElement element,
                                                                                   IElementType elementType,
                                                                                   IElementType stopAt) {
    for (PsiElement parent = element; parent != null; parent = parent.getParent()) {
      // A null stopAt disables the bound. Otherwise an ancestor of the stop type ends the search
      // before it can be matched, even if it also has the wanted type.
      if (stopAt != null && isOfType(parent, stopAt)) {
        break;
      }
      if (isOfType(parent, elementType)) {
        //noinspection unchecked
        return (T) parent;
      }
      if (parent instanceof PsiFile) break;
    }
    return null;
  }
}
