// Stand-in for the IDE platform's FileEditorStateLevel: how much of an editor's state is kept.
package com.intellij.openapi.fileEditor;

public enum FileEditorStateLevel {
  FULL, UNDO, NAVIGATION
}
