// Stand-in for the IDE platform's XmlFormattingPolicy: the markup formatting choices blocks of embedded markup follow.
package com.intellij.psi.formatter.xml;

import com.intellij.formatting.FormattingDocumentModel;

public abstract class XmlFormattingPolicy {
  private final FormattingDocumentModel myDocumentModel;

  protected XmlFormattingPolicy(FormattingDocumentModel documentModel) {
    myDocumentModel = documentModel;
  }

  public FormattingDocumentModel getDocumentModel() {
    return myDocumentModel;
  }

  public abstract boolean getShouldKeepLineBreaks();

  public abstract int getKeepBlankLines();
}
