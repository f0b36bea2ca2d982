// Stand-in for the IDE platform's DocumentWindow: the document of a language fragment injected into a host document.
package com.intellij.injected.editor;

import com.intellij.openapi.editor.Document;

public interface DocumentWindow extends Document {
  Document getDelegate();
}
