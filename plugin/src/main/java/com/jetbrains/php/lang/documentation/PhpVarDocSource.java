/*
 * Builds documentation for a PHP variable. The title is the variable's name prefixed with $. The
 * type text comes either from the doc tags of the resolved named element or from the variable the
 * documentation was requested for. getVariable maps a PSI element to a Variable by trying, in
 * turn, the element itself, its parent when the element is a variable token, and then the
 * preceding non-whitespace sibling.
 */
package com.jetbrains.php.lang.documentation;

import com.intellij.lang.documentation.DocumentationSettings;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.highlighter.PhpHighlightingData;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpVarDocSource extends PhpNamedElementDocSource {

  /**
   * The variable the documentation was requested for, kept apart from myElement, which is the
   * resolved named element whose doc tags are read.
   */
  @NotNull
  private final Variable myOriginalVariable;

  public PhpVarDocSource(@NotNull PhpNamedElement element, @NotNull Variable originalElement, boolean isGenerationForRenderedDoc) {
    super(element, isGenerationForRenderedDoc);

    myOriginalVariable = originalElement;
  }

  /**
   * Returns null when none of the three checks yields a Variable.
   */
  @Nullable
  static Variable getVariable(@NotNull PsiElement element) {
    if (element instanceof Variable) {
      return (Variable)element;
    }

    // A bare variable token sits inside a Variable node, so the parent is taken.
    if (PhpPsiUtil.isOfType(element, PhpTokenTypes.VARIABLE)) {
      PsiElement parent = element.getParent();
      if (parent instanceof Variable) {
        return (Variable)parent;
      }
    }

    // fall back to a variable preceding the element

    PsiElement prev = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(element, true);
    if (prev instanceof Variable) {
      return (Variable)prev;
    }

    return null;
  }

  @Override
  public String getReturnType() {
    Collection<PhpDocTag> tags = myElement.getDocTags();

    // With no doc tags to read, the type comes from the requested variable itself.
    if (tags.isEmpty()) {
      return getReturnType(myOriginalVariable);
    }

    PhpType original = myOriginalVariable.getGlobalType();
    PhpType resolved = myElement.getGlobalType();

    // If the two global types differ, the tags describe another type, so the requested variable's
    // own type is used instead.
    if (!original.equals(resolved)) {
      return getReturnType(myOriginalVariable);
    }

    StringBuilder builder = new StringBuilder();

    // Each tag's type text is followed by a "|". For example, two tags give "A|B|" before the last
    // separator is removed.
    tags.forEach(tag -> {
      appendTypeFromDocTag(builder, tag, myIsGenerationForRenderedDoc);
      builder.append("|");
    });

    // Strips the trailing separator left by the last tag.
    if (!builder.isEmpty()) builder.setLength(builder.length() - 1);

    return PhpDocUtil.wrapWithCode(builder.toString());
  }

  @Override
  @NotNull
  @NlsSafe
  public String getTitle() {
    @NlsSafe StringBuilder buf = new StringBuilder();

    // The $ prefix is added here, and highlighting follows the quick-doc signature setting.
    PhpDocUtil.appendStyledSpan(DocumentationSettings.isHighlightingOfQuickDocSignaturesEnabled(), buf,
                                "$" + myOriginalVariable.getName(), PhpHighlightingData.VAR);

    return buf.toString();
  }
}
