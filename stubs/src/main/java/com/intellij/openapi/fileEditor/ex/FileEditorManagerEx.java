// Stand-in for the IDE platform's FileEditorManagerEx: the editor manager with its tab groups.
package com.intellij.openapi.fileEditor.ex;

import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.impl.EditorWindow;
import com.intellij.openapi.project.Project;

public class FileEditorManagerEx extends FileEditorManager {
  private static final FileEditorManagerEx INSTANCE = new FileEditorManagerEx();
  private final EditorWindow myCurrentWindow = new EditorWindow();

  public static FileEditorManagerEx getInstanceEx(Project project) {
    return INSTANCE;
  }

  /** The tab group that has the focus. */
  public EditorWindow getCurrentWindow() {
    return myCurrentWindow;
  }
}
