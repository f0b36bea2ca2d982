// Stand-in for the IDE platform's RawText: the text on the clipboard before any copy processing.
package com.intellij.openapi.editor;

public final class RawText {
  public final String rawText;

  public RawText(String rawText) {
    this.rawText = rawText;
  }
}
