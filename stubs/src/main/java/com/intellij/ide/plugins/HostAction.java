// Stand-in for the IDE's invoking of an action on a file open in the editor, for the example host: "action ID FILE [LINE:COL]"
// performs the <action> of that id that plugin.xml registers, with the project, the file and its PSI in the data context, as
// from the editor's popup menu; what the action runs in the background is waited for, and the text of each run tab it
// shows (a console) is printed.
package com.intellij.ide.plugins;

import com.intellij.execution.ExecutionManager;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;

import java.nio.file.Path;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public final class HostAction {
  private HostAction() {
  }

  /** Performs the registered action of that id on the file; gives the text of the run tabs it showed. */
  public static @NotNull String perform(@NotNull String id, @NotNull String path, String place, @NotNull ClassLoader loader) throws Exception {
    Path file = Path.of(path).toAbsolutePath();
    ExampleHost.openFolderOf(file);
    PsiFile psiFile = ExampleHost.psiFile(file);
    if (psiFile == null) throw new IllegalArgumentException("No file of a known language: " + path);
    Project project = psiFile.getProject();
    Element registered = null;
    for (Element entry : ExampleHost.descriptorEntries(loader, "action")) {
      if (entry.getAttribute("id").equals(id)) registered = entry;
    }
    if (registered == null) throw new IllegalArgumentException("No action is registered with the id " + id);
    AnAction action = (AnAction)ExampleHost.create("action", registered.getAttribute("class"), "", loader).instanceOrFail();
    DataContext dataContext = dataId -> CommonDataKeys.PROJECT.is(dataId) ? project
                                        : CommonDataKeys.VIRTUAL_FILE.is(dataId) ? psiFile.getVirtualFile()
                                        : CommonDataKeys.PSI_FILE.is(dataId) ? psiFile : null;
    AnActionEvent event = new AnActionEvent(dataContext, "EditorPopup", new Presentation(), true);
    action.update(event);
    if (!event.getPresentation().isEnabled()) return id + " is not available here\n";
    action.actionPerformed(event);
    // Background work (Application.executeOnPooledThread) runs on the common pool.
    ForkJoinPool.commonPool().awaitQuiescence(5, TimeUnit.MINUTES);
    StringBuilder out = new StringBuilder();
    for (RunContentDescriptor descriptor : ExecutionManager.getInstance(project).getContentManager().getShownContent()) {
      out.append("--- ").append(descriptor.getDisplayName()).append('\n');
      out.append(((javax.swing.text.JTextComponent)descriptor.getExecutionConsole().getComponent()).getText());
    }
    return out.toString();
  }
}
