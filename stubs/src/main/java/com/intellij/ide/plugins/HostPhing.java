// Stand-in for the IDE's Phing tool window in use, for the example host: "phing BUILD_FILE [TARGET]" selects the build file
// (one of those the project's Phing settings list, as the tool window shows them) or its target, performs the registered
// action RunPhingBuild with the data the tool window gives for that selection, waits for the build to end and prints the
// tabs of the Messages tool window where the build's output is shown.
package com.intellij.ide.plugins;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.MessageView;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Path;
import java.util.List;

public final class HostPhing {
  private HostPhing() {
  }

  /** Runs the build file's target (its default target where target is null) and gives what the Messages tool window shows. */
  public static @NotNull String run(@NotNull String path, @Nullable String target, @NotNull ClassLoader loader) throws Exception {
    Path file = Path.of(path).toAbsolutePath();
    ExampleHost.openFile(file);
    Project project = ExampleHost.project();
    Object buildFile = listedBuildFile(project, file, loader);
    if (buildFile == null) return file + " is not among the build files of the Phing tool window\n";
    DataContext selection = dataId -> CommonDataKeys.PROJECT.is(dataId) ? project
                                      : "phing.selected.build.file".equals(dataId) ? buildFile
                                      : "phing.selected.target".equals(dataId) ? target : null;
    AnAction action = ActionManager.getInstance().getAction("RunPhingBuild");
    AnActionEvent event = new AnActionEvent(selection, "PhingExplorerToolbar", new Presentation(), false);
    action.update(event);
    if (!event.getPresentation().isEnabled()) return "RunPhingBuild is not available here\n";
    action.actionPerformed(event);
    StringBuilder out = new StringBuilder();
    for (Content content : MessageView.getInstance(project).getContentManager().getContents()) {
      Component view = content.getComponent();
      // The view is stopped once its build ended and the output was delivered.
      while (!(Boolean)view.getClass().getMethod("isStopped").invoke(view)) Thread.sleep(50);
      out.append("--- ").append(content.getDisplayName()).append('\n').append(text(view));
    }
    return out.toString();
  }

  /** The build file of the project's Phing settings (PhingStateService) that is that file. */
  private static @Nullable Object listedBuildFile(@NotNull Project project, @NotNull Path file, @NotNull ClassLoader loader) throws Exception {
    Object state = project.getService(Class.forName("com.jetbrains.php.phing.PhingStateService", true, loader));
    for (Object buildFile : (List<?>)state.getClass().getMethod("getBuildFiles").invoke(state)) {
      VirtualFile virtualFile = (VirtualFile)buildFile.getClass().getMethod("getFile").invoke(buildFile);
      if (Path.of(virtualFile.getPath()).equals(file)) return buildFile;
    }
    return null;
  }

  /** The text of the text components in the component, in their order. */
  private static @NotNull String text(@NotNull Component component) {
    if (component instanceof javax.swing.text.JTextComponent textComponent) return textComponent.getText();
    StringBuilder text = new StringBuilder();
    if (component instanceof Container container) {
      for (Component child : container.getComponents()) text.append(text(child));
    }
    return text.toString();
  }
}
