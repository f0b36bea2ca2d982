/*
 * Supplies a fallback documentation source for a PHP PSI element. Most text fields come back null
 * or empty, the title is the element's string form, and the return type is the element's inferred
 * type when it has one. The deprecated and internal answers come from tags in the doc comment
 * field, which this class never assigns; until a subclass sets it, they report false or null.
 */
package com.jetbrains.php.lang.documentation;

import com.intellij.openapi.project.DumbService;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDefaultDocSource implements PhpDocSource {
  /**
   * Element being documented; the title and return type are both read from it.
   */
  protected PhpPsiElement myElement;
  /**
   * Null unless a subclass fills it in; the tag-based methods below treat null as "no comment at
   * all".
   */
  @Nullable
  protected PhpDocComment myDocComment;

  public PhpDefaultDocSource(PhpPsiElement element) {
    myElement = element;
  }

  @NotNull
  public String getTitle() {
    String title = myElement.toString();
    // Removes every "PsiDirectory:" marker from the string form, so "PsiDirectory:src" gives
    // "src".
    title = title.replace("PsiDirectory:", "");
    return title;
  }

  @Nullable
  public PhpDocComment getDocComment() {
    return myDocComment;
  }

  @NotNull
  public String getDescription() {
    // An empty description rather than null, matching the NotNull contract.
    return "";
  }

  public String getParameters() {
    return null;
  }

  /**
   * Returns null for elements without a type, and an empty string for typed elements whose type is
   * undefined.
   */
  public String getReturnType() {
    if (myElement instanceof PhpTypedElement) {
      StringBuilder buffer = new StringBuilder();
      if (buffer.length() != 0) {
        buffer.append(": ");
      }
      PhpType type = ((PhpTypedElement)myElement).getType();

      if (!type.isUndefined()) {
        // While indexes are unavailable (dumb mode), the raw type text is used. Otherwise the type
        // is resolved globally against the project, which needs the indexes.
        buffer.append(DumbService.getInstance(myElement.getProject()).isDumb() ? type.toString() : type.global(myElement.getProject()));
      }
      return buffer.toString();
    }

    return null;
  }

  public String getReturnDescription() {
    return null;
  }

  public String getSince() {
    return null;
  }

  public String getUses() {
    return null;
  }

  public String getLinks() {
    return null;
  }

  public String getSeeItems() {
    return null;
  }

  public String getVersion() {
    return null;
  }

  public String getNamespace() {
    return null;
  }

  public String getPackage() {
    return null;
  }

  public String getSubpackage() {
    return null;
  }

  public String getDeclaredIn() {
    return null;
  }

  public String getThrows() {
    return null;
  }

  public boolean isDeprecated() {
    PhpDocComment comment = getDocComment();
    if (comment == null) return false;

    PsiElement[] children = comment.getTagElementsByName("@deprecated");
    if (children.length > 0) return true;

    return false;
  }

  public String getDeprecationInfo() {
    PhpDocComment comment = getDocComment();
    if (comment == null) return null;

    PhpDocTag[] tags = comment.getTagElementsByName("@deprecated");
    // The comment exists but has no such tag: this gives "" and not null, so callers can tell it
    // apart from a missing comment.
    if (tags.length == 0) return "";

    // Only the first matching tag's value is used; later duplicates are ignored.
    return tags[0].getTagValue();
  }

  public boolean isInternal() {
    PhpDocComment comment = getDocComment();
    if (comment == null) return false;

    PsiElement[] children = comment.getTagElementsByName("@internal");
    if (children.length > 0) return true;

    return false;
  }

  public String getInternalInfo() {
    PhpDocComment comment = getDocComment();
    if (comment == null) return null;

    PhpDocTag[] tags = comment.getTagElementsByName("@internal");
    // Same convention as the deprecation info: null means no comment, "" means no tag.
    if (tags.length == 0) return "";

    return tags[0].getTagValue();
  }
}
