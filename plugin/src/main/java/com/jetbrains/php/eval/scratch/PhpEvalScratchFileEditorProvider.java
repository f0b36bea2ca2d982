/*
 * Opens PHP scratch files in a split editor: the usual text editor beside a read-only preview
 * viewer that starts on an empty document. accept allows only files that are of PHP file type and
 * are also scratch files. The HIDE_DEFAULT_EDITOR policy makes this the only editor for those
 * files. createEditor first builds the ordinary text editor and wraps it only when it is a
 * TextEditor; otherwise it returns it unchanged with no preview.
 */
package com.jetbrains.php.eval.scratch;

import com.intellij.ide.scratch.ScratchUtil;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.EditorKind;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorPolicy;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.lang.PhpFileType;

import org.jetbrains.annotations.NotNull;

public class PhpEvalScratchFileEditorProvider implements FileEditorProvider, DumbAware {
  @Override
  public boolean accept(@NotNull Project project, @NotNull VirtualFile virtualFile) {
    FileTypeRegistry fileTypeRegistry = FileTypeRegistry.getInstance();
    return fileTypeRegistry.isFileOfType(virtualFile, PhpFileType.INSTANCE) && ScratchUtil.isScratch(virtualFile);
  }

  @NotNull
  @Override
  public FileEditor createEditor(@NotNull Project project, @NotNull VirtualFile virtualFile) {
    TextEditorProvider fileEditorProvider = TextEditorProvider.getInstance();
    FileEditor editor = fileEditorProvider.createEditor(project, virtualFile);

    if (editor instanceof TextEditor) {
      final EditorFactory editorFactory = EditorFactory.getInstance();
      // The preview Editor comes from the factory, so it has to be released through the factory
      // and is not freed by disposing a parent.
      final Editor previewEditor =
        editorFactory.createViewer(editorFactory.createDocument(""), project, EditorKind.PREVIEW);

      // Releasing the viewer when the main editor is disposed frees it when the tab closes;
      // without this the preview Editor would stay allocated.
      Disposer.register(editor, () -> EditorFactory.getInstance().releaseEditor(previewEditor));

      return new PhpEvalScratchFileEditorWithPreview((TextEditor)editor,
                                                     fileEditorProvider.getTextEditor(previewEditor));
    } else {
      return editor;
    }
  }

  @NotNull
  @Override
  public String getEditorTypeId() {
    return "PhpEvalScratchFileEditor";
  }

  @NotNull
  @Override
  public FileEditorPolicy getPolicy() {
    return FileEditorPolicy.HIDE_DEFAULT_EDITOR;
  }
}
