// Stand-in for the IDE platform's FileEditorManagerImpl: the editor tabs of a project window.
package com.intellij.openapi.fileEditor.impl;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import org.jetbrains.annotations.Nullable;

public class FileEditorManagerImpl extends FileEditorManager {
  public FileEditorManagerImpl(com.intellij.openapi.project.Project project) {
    super(project);
  }

  /** The text editor selected in the window (there is one window here). */
  public @Nullable Editor getSelectedTextEditor(boolean lockfree) {
    return getSelectedTextEditor();
  }
}
