// Stand-in for the IDE platform's FormattingDocumentModel: the document a formatting model works on.
package com.intellij.formatting;

import com.intellij.openapi.editor.Document;

public interface FormattingDocumentModel {
  Document getDocument();

  int getTextLength();
}
