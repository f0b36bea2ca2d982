/*
 * Supplies the function-specific parts of a documentation page: the definition line as title, an
 * HTML table of @param tags, the @return description and an HTML table of @throws tags. Other
 * parts come from PhpNamedElementDocSource, whose myElement and myDocComment fields these methods
 * read. getParameters walks the comments offered by processDocs, while getReturnDescription and
 * getThrows use only the element's own doc comment.
 */
package com.jetbrains.php.lang.documentation;

import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocReturnTag;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PhpFunctionDocSource extends PhpNamedElementDocSource {
  private final Function myFunction;

  public PhpFunctionDocSource(@NotNull Function func) {
    super(func);
    myFunction = func;
  }

  @Override
  @NotNull
  public String getTitle() {
    return PhpDocUtil.extractDefinition(myFunction);
  }

  @Override
  public String getParameters() {
    final StringBuilder paramBuf = new StringBuilder();
    paramBuf.append("<table>");

    // processDocs feeds doc comments to this callback; returning true moves on to the next one, so
    // null comments and comments without @param tags are passed over, and returning false stops
    // after the first comment that has any.
    myElement.processDocs(comment -> {
      if (comment == null) {
        return true;
      }

      final List<PhpDocParamTag> paramTags = comment.getParamTags();
      if (paramTags.size() == 0) {
        return true;
      }

      for (PhpDocParamTag paramTag : paramTags) {
        paramBuf.append("<tr>");

        paramBuf.append("<td valign=top>");
        // A variadic tag's type is unpluralized before display, matching the "..." prefix on its
        // name; type names are rendered against the function's namespace.
        appendType(paramBuf, paramTag.isVariadic() ? paramTag.getType().unpluralize() : paramTag.getType(), myFunction.getNamespaceName(), paramTag.getProject());
        paramBuf.append("</td>");

        paramBuf.append("<td valign=top><b>");
        final String paramName = paramTag.getVarName();
        if (paramTag.isVariadic()) {
          paramBuf.append("...");
        }
        // E.g. a variadic tag for args renders as "...$args", a plain one as "$args".
        paramBuf.append("$").append(paramName);
        paramBuf.append("</b></td>");

        paramBuf.append("<td valign=top>").append(PhpDocUtil.prepareText(paramTag.getTagValue())).append("</td>");

        paramBuf.append("</tr>");
      }

      return false;
    });

    // only the opening "<table>" was written, so there are no parameter rows
    if (paramBuf.length() == 7) {
      return null;
    }

    paramBuf.append("</table>");
    return paramBuf.toString();
  }

  @Override
  public String getReturnDescription() {
    // Only the element's own doc comment is read here, unlike getParameters, which takes @param
    // tags from whichever comment processDocs offers first with any.
    PhpDocComment docComment = myDocComment;
    if (docComment == null) return null;

    final PhpDocReturnTag retTag = docComment.getReturnTag();
    if (retTag == null) {
      return null;
    }

    // The raw tag value is returned without the prepareText pass applied to the parameter and
    // throws descriptions.
    return retTag.getTagValue();
  }

  @Override
  public String getThrows() {
    if (myDocComment == null) {
      return null;
    }

    StringBuilder buf = new StringBuilder();
    final PsiElement[] throwsTags = myDocComment.getTagElementsByName("@throws");
    // No @throws tags gives null, so the Throws section is left out of the page.
    if (throwsTags.length == 0) {
      return null;
    }

    buf.append("<table width='100%'>");
    for (PsiElement throwTag : throwsTags) {
      buf.append("<tr valign=top>");
      // a @throws tag without a type gets no type cell, and its description goes into the only cell
      // of the row
      PhpDocType phpDocType = (PhpDocType)PsiTreeUtil.getChildOfType(throwTag, PhpDocType.class);
      if (phpDocType != null) {
        final PhpType type = phpDocType.getType();
        buf.append("<td width='20%'>");
        appendType(buf, type, phpDocType.getNamespaceName(), phpDocType.getProject());
        buf.append("</td>");
      }
      buf.append("<td>");
      final String tagValue = PhpDocUtil.getTagValue(throwTag);
      // Each description goes through prepareText and is followed by a space inside its cell.
      buf.append(PhpDocUtil.prepareText(tagValue)).append(' ');
      buf.append("</td></tr>");
    }
    buf.append("</table>");
    return buf.toString();
  }


}
