// Stand-in for the IDE platform's XDebuggerEditorsProvider: makes the documents the debugger's expression fields edit.
package com.intellij.xdebugger.evaluation;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.XSourcePosition;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class XDebuggerEditorsProvider {
  public abstract @NotNull FileType getFileType();

  public abstract @NotNull Document createDocument(@NotNull Project project, @NotNull String text,
                                                   @Nullable XSourcePosition sourcePosition, @NotNull EvaluationMode mode);
}
