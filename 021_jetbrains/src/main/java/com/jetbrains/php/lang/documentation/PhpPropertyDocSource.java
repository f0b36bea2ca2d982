/*
 * Finds the description text for a property declared in a PhpDoc comment. It prefixes the
 * property's name with '$' and compares it against the property tags of the same doc comment. On
 * the first match it returns that tag's value through PhpDocUtil.getTagValue; otherwise it returns
 * an empty string.
 */
package com.jetbrains.php.lang.documentation;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocPropertyTag;
import com.jetbrains.php.lang.psi.PhpPsiUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpPropertyDocSource extends PhpClassMemberDocSource {
  PhpDocProperty myProperty;

  public PhpPropertyDocSource(PhpDocProperty element) {
    super(element);
    myProperty = element;
  }

  @Override
  @NotNull
  public String getDescription() {
    final PhpDocComment docComment = myProperty.getDocComment();
    if (docComment != null) {
      final List<PhpDocPropertyTag> propertyTags = docComment.getPropertyTags();

      // A null name skips the tag search entirely, so the method falls through to the empty
      // string.
      String propertyName = myProperty.getName();
      if (propertyName != null) {
        // Tags store the name with its sigil, so the bare name "foo" must become "$foo" before
        // comparing.
        propertyName = '$' + propertyName;

        for (PsiElement propertyTag : propertyTags) {
          if (propertyName.equals(getPropertyName(propertyTag))) {
            return PhpDocUtil.getTagValue(propertyTag);
          }
        }
      }
    }

    return "";
  }

  @Nullable
  private static String getPropertyName(final PsiElement propertyTag) {
    // Reads the text of the tag's property child, such as "$foo", or returns null when the tag has
    // no such child and so can never match.
    final PsiElement docProperty = PhpPsiUtil.getChildOfType(propertyTag, PhpDocElementTypes.phpDocProperty);
    return (docProperty != null) ? docProperty.getText() : null;
  }

}
