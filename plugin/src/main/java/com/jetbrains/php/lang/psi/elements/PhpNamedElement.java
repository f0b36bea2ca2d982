package com.jetbrains.php.lang.psi.elements;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.NavigatablePsiElement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.util.Processor;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.List;

/**
 * A declaration with a name: class, function, field, variable, constant, namespace and the like.
 */
public interface PhpNamedElement extends PhpPsiElement, PsiNameIdentifierOwner, PhpTypedElement, NavigatablePsiElement {
  PhpNamedElement[] EMPTY_ARRAY = new PhpNamedElement[0];

  @Override
  @NotNull String getName();

  @NotNull CharSequence getNameCS();

  /**
   * The node that holds the name, or null when the declaration has none.
   */
  @Nullable ASTNode getNameNode();

  /**
   * The fully qualified name, starting with a backslash.
   */
  @NotNull String getFQN();

  /**
   * The namespace the declaration stands in, ending with a backslash.
   */
  @NotNull String getNamespaceName();

  @Nullable PhpDocComment getDocComment();

  void processDocs(Processor<PhpDocComment> processor);

  boolean isDeprecated();

  boolean isInternal();

  Condition<PsiElement> INSTANCEOF = element -> element instanceof PhpNamedElement;

  /**
   * The type that the doc comment gives the element (its @var tag).
   */
  default @NotNull PhpType getDocType() {
    PhpDocComment comment = getDocComment();
    PhpDocParamTag tag = comment == null ? null : comment.getVarTag();
    return tag == null ? PhpType.EMPTY : tag.getType();
  }

  default @NotNull Collection<PhpDocTag> getDocTags() {
    return List.of();
  }
}
