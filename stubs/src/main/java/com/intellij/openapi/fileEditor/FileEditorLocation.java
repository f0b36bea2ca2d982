// Stand-in for the IDE platform's FileEditorLocation: a place inside a file editor.
package com.intellij.openapi.fileEditor;

public interface FileEditorLocation {
  FileEditor getEditor();
}
