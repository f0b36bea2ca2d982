/*
 * Builds the HTML fragments for a function's documentation popup from the PHPDoc comment chosen by
 * the parent class: a parameter table, the @return text and an @throws table. Each builder returns
 * null when there is no doc comment or no matching tags, and type columns are rendered through the
 * inherited appendType so class names become links.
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

public class PhpFunctionDocSource extends PhpNamedElementDocSource{
  private Function myFunction;

  public PhpFunctionDocSource(@NotNull Function func) {
    super(func);
    myFunction = func;
  }

  @Override
  @NotNull
  public String getTitle() {
    // The title is the function definition text from PhpDocUtil rather than the escaped element
    // text that the parent class uses.
    return PhpDocUtil.extractDefinition(myFunction);
  }


  @Override
  public String getParameters() {
    if (myDocComment == null) {
      return null;
    }

    // Each @param tag becomes one row with three top-aligned cells: the linked type, the bold name
    // and the prepared description.
    StringBuilder paramBuf = new StringBuilder();
    List<PhpDocParamTag> paramTags = myDocComment.getParamTags();

    if (paramTags.size() == 0) {
      return null;
    }

    paramBuf.append("<table>");
    for (PhpDocParamTag paramTag: paramTags) {
      paramBuf.append("<tr>");
      paramBuf.append("<td valign=top>");
      // The function's namespace is passed so that class types inside it are shown without the
      // namespace prefix.
      appendType(paramBuf, paramTag.getType(), myFunction.getNamespaceName(), paramTag.getProject());
      paramBuf.append("</td>");

      paramBuf.append("<td valign=top><b>");
      String paramName = paramTag.getVarName();
      // Variadic parameters are shown as "...$name", all others as "$name".
      if (paramTag.isVariadic()) {
        paramBuf.append("...");
      }
      paramBuf.append("$").append(paramName);
      paramBuf.append("</b></td>");
      paramBuf.append("<td valign=top>").append(PhpDocUtil.prepareText(paramTag.getTagValue())).append("</td>");
      paramBuf.append("</tr>");
    }
    paramBuf.append("</table>");
    return paramBuf.toString();
  }

  @Override
  public String getReturnDescription() {
    PhpDocComment docComment = myDocComment;
    if (docComment == null) {
      return null;
    }
    PhpDocReturnTag retTag = docComment.getReturnTag();
    if (retTag == null) {
      return null;
    }
    // The raw tag value is returned, not passed through prepareText as the parameter and throws
    // descriptions are.
    return retTag.getTagValue();
  }

  @Override
  public String getThrows() {
    if (myDocComment == null) {
      return null;
    }

    StringBuilder buf = new StringBuilder();
    PsiElement[] throwsTags = myDocComment.getTagElementsByName("@throws");

    if (throwsTags.length == 0) {
      return null;
    }
    // Rows hold a type cell 20 percent wide, which is only added when the tag has a PhpDocType
    // child, followed by the prepared description.
    buf.append("<table width='100%'>");
    for(PsiElement throwTag: throwsTags) {
      buf.append("<tr valign=top>");
      PhpDocType phpDocType = PsiTreeUtil.getChildOfType(throwTag, PhpDocType.class);
      if (phpDocType != null) {
        PhpType type = phpDocType.getType();
        buf.append("<td width='20%'>");
        // Here the namespace comes from the doc type element itself rather than from the function.
        appendType(buf, type, phpDocType.getNamespaceName(), phpDocType.getProject());
        buf.append("</td>").append("<td>");
      }
      String tagValue = PhpDocUtil.getTagValue(throwTag);
      buf.append(PhpDocUtil.prepareText(tagValue)).append(' ');
      buf.append("</td></tr>");
    }
    buf.append("</table>");

    return buf.toString();
  }

}
