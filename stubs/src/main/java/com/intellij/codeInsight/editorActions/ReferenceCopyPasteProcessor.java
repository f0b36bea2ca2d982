// Stand-in for the IDE platform's ReferenceCopyPasteProcessor: marks a copy-paste processor that restores references (imports) of pasted code.
package com.intellij.codeInsight.editorActions;

public interface ReferenceCopyPasteProcessor {
}
