// Stand-in for the IDE platform's TextEditorWithPreview: a text editor beside a preview editor (here: no split pane is drawn).
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;

public class TextEditorWithPreview extends UserDataHolderBase implements TextEditor, Disposable {
  protected final TextEditor myEditor;
  protected final FileEditor myPreview;
  private Layout myLayout;

  /**
   * This stub ignores editorName, isVerticalSplit and layoutForHiddenPreview, which the platform
   * class uses to name the editor and lay out its split pane.
   */
  public TextEditorWithPreview(TextEditor editor, FileEditor preview, String editorName, Layout defaultLayout,
                               boolean isVerticalSplit, Layout layoutForHiddenPreview) {
    myEditor = editor;
    myPreview = preview;
    myLayout = defaultLayout;
  }

  public enum Layout {
    SHOW_EDITOR, SHOW_PREVIEW, SHOW_EDITOR_AND_PREVIEW
  }

  public void setLayout(Layout layout) {
    myLayout = layout;
  }

  public Layout getLayout() {
    return myLayout;
  }

  protected ActionToolbar createToolbar() {
    return null;
  }

  public TextEditor getTextEditor() {
    return myEditor;
  }

  public FileEditor getPreviewEditor() {
    return myPreview;
  }

  @Override
  public Editor getEditor() {
    return myEditor.getEditor();
  }

  @Override
  public VirtualFile getFile() {
    return myEditor.getFile();
  }

  @Override
  public void dispose() {
  }
}
