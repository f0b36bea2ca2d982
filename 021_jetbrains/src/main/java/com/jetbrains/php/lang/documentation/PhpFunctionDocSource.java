/*
 * Documentation source for functions. The title comes from the function's definition text.
 * Parameters, return description and throws are read from the doc comment that the parent
 * constructor chose and are rendered as HTML tables. Types go through the inherited appendType, so
 * they are linked and shortened against a namespace.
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
  private Function myFunction;

  public PhpFunctionDocSource(@NotNull Function func) {
    super(func);
    myFunction = func;
  }

  /**
   * The title is the definition text produced by PhpDocUtil.extractDefinition.
   */
  @NotNull
  public String getTitle() {
    final String s = PhpDocUtil.extractDefinition(myFunction);
    if (s != null) {
      return s;
    }
    throw new IllegalStateException("Should not get here");
  }

  public String getParameters() {
    if (myDocComment == null) return null;
    StringBuilder paramBuf = new StringBuilder();
    List<PhpDocParamTag> paramTags = myDocComment.getParamTags();

    if (paramTags.size() == 0) {
      return null;
    }
    paramBuf.append("<table>");
    for (PhpDocParamTag paramTag : paramTags) {
      paramBuf.append("<tr>");
      final String paramName = paramTag.getName();

      paramBuf.append("<td valign=top>");
      appendType(paramBuf, paramTag.getType(), myFunction.getNamespaceName(), paramTag.getProject());
      paramBuf.append("</td>");

      paramBuf.append("<td valign=top>").append("<b>$").append(paramName).append("</b>").append("</td>");
      paramBuf.append("<td valign=top>").append(PhpDocUtil.prepareText(paramTag.getTagValue())).append("</td>");
      paramBuf.append("</tr>");
    }
    paramBuf.append("</table>");

    return paramBuf.toString();
  }

  public String getReturnDescription() {
    PhpDocComment docComment = myDocComment;
    if (docComment == null) return null;
    PhpDocReturnTag retTag = docComment.getReturnTag();
    if (retTag == null) return null;
    return retTag.getTagValue();
  }

  public String getThrows() {
    if (myDocComment == null) return null;
    final StringBuilder buf = new StringBuilder();
    PsiElement[] throwsTags = myDocComment.getTagElementsByName("@throws");

    if (throwsTags.length == 0) {
      return null;
    }
    buf.append("<table width='100%'>");
    for (PsiElement throwTag : throwsTags) {
      buf.append("<tr>");

      PhpDocType phpDocType = (PhpDocType)PsiTreeUtil.getChildOfType(throwTag, PhpDocType.class);

      if (phpDocType != null) {
        PhpType type = phpDocType.getType();

        buf.append("<td width='20%'>");
        appendType(buf, type, phpDocType.getNamespaceName(), phpDocType.getProject());
        buf.append("</td>").append("<td>");
      }
      else {
        buf.append("<td></td><td>");
      }
      String tagValue = PhpDocUtil.getTagValue(throwTag);
      buf.append(PhpDocUtil.prepareText(tagValue)).append(' ');

      buf.append("</td></tr>");
    }
    buf.append("</table>");
    return buf.toString();
  }
}
