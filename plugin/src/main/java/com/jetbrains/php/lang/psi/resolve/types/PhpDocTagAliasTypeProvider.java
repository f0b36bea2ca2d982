package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.resolve.types.generics.PhpGenericsExtendedTypeProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Type aliases of doc comments: "@psalm-type Name = type" and "@phpstan-type" declare one, and the
 * "import-type" tags bring one in from another class. Here: finding the tags a doc type name stands
 * for.
 */
public final class PhpDocTagAliasTypeProvider {
  private PhpDocTagAliasTypeProvider() {
  }

  /**
   * The alias and import tags that the doc type's name stands for, looked up in its own comment
   * and then in the comment of the class around it.
   */
  public static @NotNull Collection<PhpDocTag> resolveTypeAliases(@NotNull PhpDocType docType) {
    String name = docType.getName();
    List<PhpDocTag> result = new ArrayList<>();
    if (name.isEmpty() || !docType.getImmediateNamespaceName().isEmpty()) return result;
    PhpDocComment comment = PhpPsiUtil.getParentOfClass(docType, PhpDocComment.class);
    if (comment != null) {
      collectAliases(name, comment, result);
      PhpClass phpClass = PhpPsiUtil.getParentOfClass(comment, PhpClass.class);
      PhpDocComment classComment = phpClass != null ? phpClass.getDocComment() : null;
      if (result.isEmpty() && classComment != null && classComment != comment) {
        collectAliases(name, classComment, result);
      }
    }
    return result;
  }

  private static void collectAliases(@NotNull String name, @NotNull PhpDocComment comment, @NotNull List<PhpDocTag> result) {
    result.addAll(resolveLocalTypeFromTypeAlias(name, comment));
    for (PhpDocPrefixProvider provider : PhpDocPrefixProvider.EP_NAME.getExtensionList()) {
      for (PhpDocTag tag : comment.getTagElementsByName(provider.getPrefix() + "import-type")) {
        PsiElement identifier = getAliasIdentifier(tag);
        if (identifier != null && name.equals(identifier.getText())) result.add(tag);
      }
    }
  }

  /** The "type" alias tags of the comment that declare the name. */
  public static @NotNull Collection<PhpDocTag> resolveLocalTypeFromTypeAlias(@NotNull String name, @NotNull PhpDocComment comment) {
    List<PhpDocTag> result = new ArrayList<>();
    for (PhpDocPrefixProvider provider : PhpDocPrefixProvider.EP_NAME.getExtensionList()) {
      for (PhpDocTag tag : comment.getTagElementsByName(provider.getPrefix() + "type")) {
        PsiElement identifier = getAliasIdentifier(tag);
        if (identifier != null && name.equals(identifier.getText())) result.add(tag);
      }
    }
    return result;
  }

  /** The name an alias or import tag gives the type: for an import, the local "as" name if any. */
  public static @Nullable PsiElement getAliasIdentifier(@NotNull PhpDocTag alias) {
    if (alias.getName().endsWith("import-type")) {
      return PhpGenericsExtendedTypeProvider.getAliasIdentifierFromImportedType(alias);
    }
    return PhpPsiUtil.getChildOfType(alias, PhpDocTokenTypes.DOC_IDENTIFIER);
  }
}
