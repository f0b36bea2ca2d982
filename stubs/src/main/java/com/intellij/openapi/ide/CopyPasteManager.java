// Stand-in for the IDE platform's CopyPasteManager: the clipboard (kept in memory here).
package com.intellij.openapi.ide;

import java.awt.datatransfer.Transferable;

public class CopyPasteManager {
  private static final CopyPasteManager INSTANCE = new CopyPasteManager();
  private Transferable myContents;

  public static CopyPasteManager getInstance() {
    return INSTANCE;
  }

  public void setContents(Transferable content) {
    myContents = content;
  }

  /** What was last copied, or null. */
  public Transferable getContents() {
    return myContents;
  }
}
