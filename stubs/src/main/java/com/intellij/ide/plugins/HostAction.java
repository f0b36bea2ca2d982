// Stand-in for the IDE's invoking of an action on a file open in the editor, for the example host: "action ID FILE" finds
// the <action> of that id that plugin.xml registers, and with the project, the file, its PSI and an editor on it in the
// data context (from the editor's popup menu) asks it to update and, where it is enabled, performs it. Work the action
// hands to the application's threads is waited for before the host ends.
package com.intellij.ide.plugins;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;

import java.nio.file.Path;

public final class HostAction {
  private HostAction() {
  }

  /** Performs the registered action of that id on the file; false where it is not enabled there. */
  public static boolean perform(@NotNull String id, @NotNull String path, @NotNull ClassLoader loader) throws Exception {
    Element entry = null;
    for (Element action : ExampleHost.descriptorEntries(loader, "action")) {
      if (action.getAttribute("id").equals(id)) entry = action;
    }
    if (entry == null) throw new IllegalArgumentException("No action is registered with the id " + id);
    AnAction action = (AnAction)ExampleHost.create("action", entry.getAttribute("class"), "", loader).instanceOrFail();
    // A file of no registered language (e.g. composer.json) has no PSI; the editor shows its text all the same.
    PsiFile psiFile = ExampleHost.openFile(Path.of(path));
    Project project = ExampleHost.project();
    VirtualFile file = LocalFileSystem.getInstance().findFileByPath(Path.of(path).toAbsolutePath().toString().replace('\\', '/'));
    if (file == null) throw new IllegalArgumentException("No such file: " + path);
    Editor editor = EditorFactory.getInstance().createEditor(FileDocumentManager.getInstance().getDocument(file), project, null);
    try {
      DataContext dataContext = dataId -> CommonDataKeys.PROJECT.is(dataId) ? project
                                          : CommonDataKeys.VIRTUAL_FILE.is(dataId) ? file
                                          : CommonDataKeys.PSI_FILE.is(dataId) ? psiFile
                                          : CommonDataKeys.EDITOR.is(dataId) ? editor : null;
      AnActionEvent event = new AnActionEvent(dataContext, "EditorPopup", new Presentation(), true);
      action.update(event);
      if (!event.getPresentation().isEnabled()) return false;
      action.actionPerformed(event);
      com.intellij.util.concurrency.AppExecutorUtil.awaitIdle();
      return true;
    }
    finally {
      EditorFactory.getInstance().releaseEditor(editor);
    }
  }
}
