/*
 * Read-side view of a doc comment, which can also be backed by a PhpDocCommentStub, with getters
 * that pick its tags by kind, by class or by tag name. The array getters are marked not-null, so
 * callers get an empty array rather than null. EMPTY_ARRAY, INSTANCEOF and OWNER_KEY are shared
 * constants for callers that build, filter or link comments.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi;

import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiDocCommentBase;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.StubBasedPsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocGroupTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocLinkTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocPropertyTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocReturnTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocCommentStub;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * A PHPDoc comment, one that opens with slash and two stars, with its tags.
 */
public interface PhpDocComment extends PsiDocCommentBase, PhpPsiElement, StubBasedPsiElement<PhpDocCommentStub> {
  /**
   * A shared zero-length array, so callers that find no comments need not allocate one.
   */
  PhpDocComment[] EMPTY_ARRAY = new PhpDocComment[0];

  @NotNull IElementType getTokenType();

  @Nullable PhpDocReturnTag getReturnTag();

  @Nullable PhpDocParamTag getVarTag();

  @NotNull List<PhpDocParamTag> getParamTags();

  /**
   * Null when no param tag matches the name.
   */
  @Nullable PhpDocParamTag getParamTagByName(String name);

  @NotNull List<PhpDocPropertyTag> getPropertyTags();

  PhpDocLinkTag @NotNull [] getLinkTags();

  PhpDocGroupTag @NotNull [] getGroupTags();

  PhpDocMethod @NotNull [] getMethods();

  /**
   * The tags of the given name, which starts with @, such as "@throws".
   */
  PhpDocTag @NotNull [] getTagElementsByName(String tagName);

  <T extends PhpDocTag> @NotNull List<T> getDocTagByClass(Class<T> aClass);

  PhpType @NotNull [] getExceptionClasses();

  boolean hasInheritDocTag();

  /**
   * For APIs that take a Condition, such as filters over PSI elements, to keep only doc comments.
   */
  Condition<PsiElement> INSTANCEOF = element -> element instanceof PhpDocComment;

  /**
   * Where a declaration puts itself as the owner of its comment.
   */
  Key<PsiElement> OWNER_KEY = Key.create("PhpDocComment.OWNER_KEY");
}
