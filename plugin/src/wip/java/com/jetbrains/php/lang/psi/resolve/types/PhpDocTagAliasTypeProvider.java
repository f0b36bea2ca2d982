package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.resolve.types.generics.PhpGenericsExtendedTypeProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Type aliases of doc comments: a tool-prefixed "type" tag (@psalm-type Name = ...) declares one, an "import-type" tag
 * (@psalm-import-type Name from Cls, optionally "as Alias") brings one in from another class.
 */
public final class PhpDocTagAliasTypeProvider {
  private PhpDocTagAliasTypeProvider() {
  }

  /**
   * The alias tags the doc type's name refers to: those of the comment it is written in and, where that comment
   * documents a class member, those of the class's comment.
   */
  public static @NotNull Collection<PhpDocTag> resolveTypeAliases(@NotNull PhpDocType type) {
    String name = type.getName();
    PhpDocComment comment = PhpPsiUtil.getParentOfClass(type, PhpDocComment.class);
    if (name == null || name.isEmpty() || comment == null) return Collections.emptyList();
    List<PhpDocTag> result = new ArrayList<>(resolveAliases(name, comment));
    PhpClass phpClass = PsiTreeUtil.getParentOfType(comment, PhpClass.class);
    PhpDocComment classComment = phpClass != null ? phpClass.getDocComment() : null;
    if (classComment != null && classComment != comment) result.addAll(resolveAliases(name, classComment));
    return result;
  }

  private static @NotNull List<PhpDocTag> resolveAliases(@NotNull String name, @NotNull PhpDocComment comment) {
    List<PhpDocTag> result = new ArrayList<>(resolveLocalTypeFromTypeAlias(name, comment));
    for (PhpDocPrefixProvider provider : PhpDocPrefixProvider.EP_NAME.getExtensionList()) {
      for (PhpDocTag tag : comment.getTagElementsByName(provider.getPrefix() + "import-type")) {
        PsiElement alias = getAliasIdentifier(tag);
        if (alias != null && name.equals(alias.getText())) result.add(tag);
      }
    }
    return result;
  }

  /**
   * The "type" tags of the comment that declare the alias of the given name.
   */
  public static @NotNull List<PhpDocTag> resolveLocalTypeFromTypeAlias(@NotNull String name, @NotNull PhpDocComment comment) {
    List<PhpDocTag> result = new ArrayList<>();
    for (PhpDocPrefixProvider provider : PhpDocPrefixProvider.EP_NAME.getExtensionList()) {
      for (PhpDocTag tag : comment.getTagElementsByName(provider.getPrefix() + "type")) {
        PsiElement alias = getAliasIdentifier(tag);
        if (alias != null && name.equals(alias.getText())) result.add(tag);
      }
    }
    return result;
  }

  /**
   * The element naming the alias an alias tag declares or imports.
   */
  public static @Nullable PsiElement getAliasIdentifier(@NotNull PhpDocTag tag) {
    return tag.getName().endsWith("import-type")
           ? PhpGenericsExtendedTypeProvider.getAliasIdentifierFromImportedType(tag)
           : PhpPsiUtil.getChildOfType(tag, PhpDocTokenTypes.DOC_IDENTIFIER);
  }
}
