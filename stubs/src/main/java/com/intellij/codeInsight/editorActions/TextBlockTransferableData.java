// Stand-in for the IDE platform's TextBlockTransferableData: extra data a copy puts on the clipboard beside the text.
package com.intellij.codeInsight.editorActions;

import org.jetbrains.annotations.Nullable;

import java.awt.datatransfer.DataFlavor;

public interface TextBlockTransferableData {
  @Nullable DataFlavor getFlavor();
}
