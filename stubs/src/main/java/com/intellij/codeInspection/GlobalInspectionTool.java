// Stand-in for the IDE platform's GlobalInspectionTool: an inspection run over a whole scope at once.
package com.intellij.codeInspection;

public abstract class GlobalInspectionTool {
  /** The one-file inspection that does this tool's work while editing, if any. */
  public LocalInspectionTool getSharedLocalInspectionTool() {
    return null;
  }
}
