// Stand-in for the IDE platform's IntentionPreviewInfo: what the preview of a fix shows.
package com.intellij.codeInsight.intention.preview;

public interface IntentionPreviewInfo {
  /** No preview. */
  IntentionPreviewInfo EMPTY = new IntentionPreviewInfo() {
  };
  /** The change the fix made to the preview copy, shown as a diff. */
  IntentionPreviewInfo DIFF = new IntentionPreviewInfo() {
  };

  /** A preview that shows the element the fix navigates to; nothing is shown in this stand-in. */
  static IntentionPreviewInfo navigate(com.intellij.psi.NavigatablePsiElement element) {
    return EMPTY;
  }

  /** A description in HTML shown instead of a diff. */
  class Html implements IntentionPreviewInfo {
    private final String myContent;

    public Html(String content) {
      myContent = content;
    }

    public Html(com.intellij.openapi.util.text.HtmlChunk content) {
      this(content.toString());
    }

    public String content() {
      return myContent;
    }
  }

  /** A diff between two texts of the given file type, shown where the fix changes something outside the preview copy. */
  class CustomDiff implements IntentionPreviewInfo {
    private final com.intellij.openapi.fileTypes.FileType myFileType;
    private final String myFileName;
    private final String myOrigText;
    private final String myModifiedText;

    public CustomDiff(com.intellij.openapi.fileTypes.FileType fileType, String origText, String modifiedText) {
      this(fileType, null, origText, modifiedText);
    }

    public CustomDiff(com.intellij.openapi.fileTypes.FileType fileType, String fileName, String origText, String modifiedText) {
      myFileType = fileType;
      myFileName = fileName;
      myOrigText = origText;
      myModifiedText = modifiedText;
    }

    public com.intellij.openapi.fileTypes.FileType fileType() {
      return myFileType;
    }

    public String fileName() {
      return myFileName;
    }

    public String originalText() {
      return myOrigText;
    }

    public String modifiedText() {
      return myModifiedText;
    }
  }
}
