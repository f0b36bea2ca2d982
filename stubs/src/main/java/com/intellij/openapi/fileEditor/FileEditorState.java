// Stand-in for the IDE platform's FileEditorState: the saved state of a file editor.
package com.intellij.openapi.fileEditor;

public interface FileEditorState {
  boolean canBeMergedWith(FileEditorState otherState, FileEditorStateLevel level);
}
