/*
 * Documentation source for PHP functions. It builds on the named-element source, takes its title
 * from PhpDocUtil.extractDefinition and renders the @param and @throws tags as HTML tables.
 * Parameters are read by walking processDocs, while the return description and throws are read
 * from the inherited myDocComment.
 */
package com.jetbrains.php.lang.documentation;

import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.Processor;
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

    /**
     * The same element as myElement, kept with its Function type for extractDefinition and
     * getNamespaceName.
     */
    private Function myFunction;

    public PhpFunctionDocSource(@NotNull Function func) {
        super(func);
        myFunction = func;
    }

    @NotNull
    public String getTitle() {
        final String s = PhpDocUtil.extractDefinition(myFunction);
        if (s == null) {
            throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/documentation/PhpFunctionDocSource.getTitle must not return null");
        }
        return s;
    }

    public String getParameters() {
        final StringBuilder paramBuf = new StringBuilder();
        paramBuf.append("<table>");
        myElement.processDocs(new Processor<PhpDocComment>() {
            public boolean process(PhpDocComment comment) {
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
                    // The parameter type is resolved against the function's own namespace.
                    appendType(paramBuf, paramTag.getType(), PhpFunctionDocSource.this.myFunction.getNamespaceName(), paramTag.getProject());
                    paramBuf.append("</td>");
                    paramBuf.append("<td valign=top><b>");
                    String paramName = paramTag.getVarName();
                    if (paramTag.isVariadic()) {
                        paramBuf.append("...");
                    }
                    paramBuf.append("$").append(paramName);
                    paramBuf.append("</b></td>");
                    paramBuf.append("<td valign=top>").append(PhpDocUtil.prepareText(paramTag.getTagValue())).append("</td>");
                    paramBuf.append("</tr>");
                }

                return false;
            }
        });

        // "<table>" is 7 characters long, so a length of 7 means no row was written, and null is
        // returned instead of an empty table.
        if (paramBuf.length() != 7) {
            paramBuf.append("</table>");
            return paramBuf.toString();
        }

        return null;
    }

    public String getReturnDescription() {
        final PhpDocComment docComment = myDocComment;
        if (docComment == null) {
            return null;
        }
        PhpDocReturnTag retTag = docComment.getReturnTag();
        if (retTag == null) {
            return null;
        }
        return retTag.getTagValue();
    }

    public String getThrows() {
        if (myDocComment == null) {
            return null;
        }

        StringBuilder buf = new StringBuilder();
        PsiElement[] throwsTags = myDocComment.getTagElementsByName("@throws");

        if (throwsTags.length == 0) {
            return null;
        }

        buf.append("<table width='100%'>");

        for (PsiElement throwTag : throwsTags) {
            buf.append("<tr valign=top>");

            // A @throws tag may lack a type; then no type cell is written and the description is
            // the only cell in the row.
            PhpDocType phpDocType = (PhpDocType) PsiTreeUtil.getChildOfType(throwTag, PhpDocType.class);
            if (phpDocType != null) {

                PhpType type = phpDocType.getType();

                buf.append("<td width='20%'>");
                appendType(buf, type, phpDocType.getNamespaceName(), phpDocType.getProject());
                buf.append("</td>");
            }

            buf.append("<td>");
            String tagValue = PhpDocUtil.getTagValue(throwTag);
            buf.append(PhpDocUtil.prepareText(tagValue)).append(' ');

            buf.append("</td></tr>");
        }

        buf.append("</table>");
        return buf.toString();
    }

}
