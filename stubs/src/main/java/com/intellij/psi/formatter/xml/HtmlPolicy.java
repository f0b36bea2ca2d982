// Stand-in for the IDE platform's HtmlPolicy: the formatting choices for HTML (here the usual defaults: keep line breaks, keep 2 blank lines).
package com.intellij.psi.formatter.xml;

import com.intellij.formatting.FormattingDocumentModel;
import com.intellij.psi.codeStyle.CodeStyleSettings;

public class HtmlPolicy extends XmlFormattingPolicy {
  private final CodeStyleSettings mySettings;

  public HtmlPolicy(CodeStyleSettings settings, FormattingDocumentModel documentModel) {
    super(documentModel);
    mySettings = settings;
  }

  public CodeStyleSettings getSettings() {
    return mySettings;
  }

  @Override
  public boolean getShouldKeepLineBreaks() {
    return true;
  }

  @Override
  public int getKeepBlankLines() {
    return 2;
  }
}
