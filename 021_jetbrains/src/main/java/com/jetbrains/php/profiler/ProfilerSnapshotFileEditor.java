/*
 * Abstract base editor for profiler snapshot files that keeps the project and file and gives fixed
 * answers for the rest of the FileEditor contract. The tab name is the file's name, the editor is
 * never modified and always valid, and it has no listeners, highlighter, location or structure
 * view. Dispose releases nothing.
 */
package com.jetbrains.php.profiler;

import com.intellij.codeHighlighting.BackgroundEditorHighlighter;
import com.intellij.ide.structureView.StructureViewBuilder;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorLocation;
import com.intellij.openapi.fileEditor.FileEditorState;
import com.intellij.openapi.fileEditor.FileEditorStateLevel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;

import java.beans.PropertyChangeListener;

import org.jetbrains.annotations.NotNull;

public abstract class ProfilerSnapshotFileEditor extends UserDataHolderBase implements FileEditor {

  @NotNull private VirtualFile myFile;
  @NotNull private Project myProject;

  public ProfilerSnapshotFileEditor(@NotNull Project project, @NotNull VirtualFile file) {
    myFile = file;
    myProject = project;
  }

  public
  @NotNull
  Project getProject() {
    return myProject;
  }

  @NotNull
  public String getName() {
    return myFile.getName();
  }

  @NotNull
  public FileEditorState getState(@NotNull final FileEditorStateLevel level) {
    // Returns a new state each time that refuses to merge, and setState ignores whatever state it
    // is given, so no view position is saved or restored.
    return new FileEditorState() {
      public boolean canBeMergedWith(final FileEditorState otherState, final FileEditorStateLevel level) {
        return false;
      }
    };
  }

  public void setState(@NotNull final FileEditorState state) {
  }

  public boolean isModified() {
    return false;
  }

  public boolean isValid() {
    return true;
  }

  public void selectNotify() {
  }

  public void deselectNotify() {
  }

  public void addPropertyChangeListener(@NotNull final PropertyChangeListener listener) {
  }

  public void removePropertyChangeListener(@NotNull final PropertyChangeListener listener) {
  }

  public BackgroundEditorHighlighter getBackgroundHighlighter() {
    return null;
  }

  public FileEditorLocation getCurrentLocation() {
    return null;
  }

  public StructureViewBuilder getStructureViewBuilder() {
    return null;
  }

  public void dispose() {
  }
}
