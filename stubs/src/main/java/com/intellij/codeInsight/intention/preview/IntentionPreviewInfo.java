// Stand-in for the IDE platform's IntentionPreviewInfo: what the preview of a fix shows.
package com.intellij.codeInsight.intention.preview;

public interface IntentionPreviewInfo {
  /** No preview. */
  IntentionPreviewInfo EMPTY = new IntentionPreviewInfo() {
  };
  /** The change the fix made to the preview copy, shown as a diff. */
  IntentionPreviewInfo DIFF = new IntentionPreviewInfo() {
  };

  /** A description in HTML shown instead of a diff. */
  class Html implements IntentionPreviewInfo {
    private final String myContent;

    public Html(String content) {
      myContent = content;
    }

    public String content() {
      return myContent;
    }
  }
}
