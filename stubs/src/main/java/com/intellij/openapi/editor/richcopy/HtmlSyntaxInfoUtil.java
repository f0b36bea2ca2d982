// Stand-in for the IDE platform's HtmlSyntaxInfoUtil: code as HTML (escaped text) and styled spans; here without colours.
package com.intellij.openapi.editor.richcopy;

import com.intellij.lang.Language;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;

public final class HtmlSyntaxInfoUtil {
  private HtmlSyntaxInfoUtil() {}

  public static StringBuilder appendHighlightedByLexerAndEncodedAsHtmlCodeSnippet(StringBuilder buffer, Project project, Language language,
                                                                                 String codeSnippet, boolean doTrimIndent, float saturationFactor) {
    return buffer.append(StringUtil.escapeXml(doTrimIndent ? codeSnippet.strip() : codeSnippet));
  }

  /** The value is HTML already (callers escape text and pass links and code as markup): it goes into the span as it is. */
  public static StringBuilder appendStyledSpan(StringBuilder buffer, TextAttributes attributes, String value, float saturationFactor) {
    return buffer.append("<span>").append(value).append("</span>");
  }
}
