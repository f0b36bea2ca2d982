// Stand-in for the IDE platform's QuickDocHighlightingHelper: styled fragments in quick documentation HTML; the stand-in writes the escaped text without colours.
package com.intellij.lang.documentation;

import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.util.text.StringUtil;

public final class QuickDocHighlightingHelper {
  private QuickDocHighlightingHelper() {
  }

  public static StringBuilder appendStyledSignatureFragment(StringBuilder buffer, String text, TextAttributesKey attributesKey) {
    return buffer.append(StringUtil.escapeXml(text));
  }
}
