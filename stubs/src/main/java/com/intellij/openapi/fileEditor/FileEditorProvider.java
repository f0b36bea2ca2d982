// Stand-in for the IDE platform's FileEditorProvider: makes the editors of the files it accepts.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public interface FileEditorProvider {
  boolean accept(Project project, VirtualFile file);

  FileEditor createEditor(Project project, VirtualFile file);

  String getEditorTypeId();

  FileEditorPolicy getPolicy();

  default void disposeEditor(FileEditor editor) {
  }

  default FileEditorState readState(org.jdom.Element sourceElement, Project project, VirtualFile file) {
    return (otherState, level) -> true;
  }

  default void writeState(FileEditorState state, Project project, org.jdom.Element targetElement) {
  }
}
