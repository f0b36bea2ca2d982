// Stand-in for the IDE platform's FormattingModel: blocks over a document, as the formatter sees it.
package com.intellij.formatting;

public interface FormattingModel {
  Block getRootBlock();

  FormattingDocumentModel getDocumentModel();
}
