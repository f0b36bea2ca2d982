// Stand-in for the IDE platform's DocumentWindow: the document of an injected fragment, a window on its host document.
package com.intellij.injected.editor;

import com.intellij.openapi.editor.Document;

public interface DocumentWindow extends Document {
  Document getDelegate();

  int injectedToHostLine(int line);

  int injectedToHost(int offset);
}
