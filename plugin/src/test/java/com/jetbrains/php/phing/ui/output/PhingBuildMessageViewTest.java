/*
 * Checks the Phing output view and its toolbar actions: a build run into the view, a rerun that
 * clears earlier text, paused output held back until resume, and the run action's need for a
 * selected build file. Actions are driven with events whose data context answers from a map by key
 * name. The run test is skipped where /bin/echo is not executable.
 */
package com.jetbrains.php.phing.ui.output;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.phing.PhingBuildFile;
import com.jetbrains.php.phing.PhingBuildListener;
import com.jetbrains.php.phing.PhingExecutionHandler;
import com.jetbrains.php.phing.PhingStateService;
import com.jetbrains.php.phing.TestProject;
import com.jetbrains.php.phing.ui.PhingRunAction;
import com.jetbrains.php.phing.ui.output.actions.PauseOutputAction;
import com.jetbrains.php.phing.ui.output.actions.RerunAction;
import com.jetbrains.php.phing.ui.output.actions.StopAction;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class PhingBuildMessageViewTest {
  @TempDir Path dir;
  private final Project project = new TestProject();

  private static AnActionEvent event(Map<DataKey<?>, Object> data) {
    // The context receives a key's name as a string, matches it against the map's key names, and
    // returns null for any key not in the map.
    DataContext context = id -> data.entrySet().stream().filter(e -> e.getKey().getName().equals(id)).map(Map.Entry::getValue)
      .findFirst().orElse(null);
    return new AnActionEvent(context, "PhingMessageViewToolbar", new Presentation(), false);
  }

  private static boolean enabled(com.intellij.openapi.actionSystem.AnAction action) {
    // With an empty context, update sets the presentation, and its enabled flag is read back.
    AnActionEvent event = event(Map.of());
    action.update(event);
    return event.getPresentation().isEnabled();
  }

  @Test
  void runsTheBuildIntoTheViewAndRerunsIt() throws Exception {
    assumeTrue(new File("/bin/echo").canExecute());
    Files.writeString(dir.resolve("build.xml"), "<project name=\"p\" default=\"b\"><target name=\"b\"/></project>");
    VirtualFile file = LocalFileSystem.getInstance().findFileByPath(dir.resolve("build.xml").toString());
    PhingBuildFile buildFile = new PhingBuildFile(project, file);
    // Phing itself is not at hand: echo shows the arguments the build is run with.
    PhingStateService.getInstance(project).setPhingPath("/bin/echo");
    PhingBuildMessageView view = new PhingBuildMessageView(project, buildFile, "b");

    RerunAction rerun = new RerunAction(view);
    // Before any run, only rerun is enabled; stop and pause have nothing to act on.
    assertTrue(enabled(rerun));
    assertFalse(enabled(new StopAction(view)));
    assertFalse(enabled(new PauseOutputAction(view)));

    CompletableFuture<Integer> exit = new CompletableFuture<>();
    // The exit code reaches the future through the callback, and get waits at most ten seconds for
    // it.
    PhingExecutionHandler.runBuild(buildFile, "b", view, exit::complete, null);
    assertEquals(0, exit.get(10, TimeUnit.SECONDS));
    // echo prints its arguments on one line: -buildfile, the build file path and the target.
    assertEquals("-buildfile " + file.getPath() + " b\n", view.getText());

    // Text printed now must be gone after the rerun.
    view.print("old\n");
    rerun.actionPerformed(event(Map.of()));
    // The rerun finishes in the background, so the view is polled until it reports stopped with
    // the echoed line at the end.
    waitUntil(() -> view.isStopped() && view.getText().endsWith(" b\n"));
    assertFalse(view.getText().contains("old"));
  }

  @Test
  void pausedOutputIsKeptUntilResumed() {
    // Printing needs neither a build file nor a target.
    PhingBuildMessageView view = new PhingBuildMessageView(project, null, null);
    PauseOutputAction pause = new PauseOutputAction(view);
    AnActionEvent event = event(Map.of());
    // Output is paused before anything is printed, so the printed line is held back.
    pause.setSelected(event, true);
    view.print("one\n");
    assertEquals("", view.getText());
    // Stopped but paused: the action stays enabled, offering to resume.
    pause.update(event);
    assertTrue(event.getPresentation().isEnabled());
    // Performing the action resumes output and releases the held line.
    pause.actionPerformed(event);
    assertFalse(view.isOutputPaused());
    assertEquals("one\n", view.getText());
  }

  @Test
  void runActionNeedsASelectedBuildFile() {
    PhingRunAction action = new PhingRunAction();
    assertFalse(enabled(action));
    // A build file wrapping a null file is enough to enable the action.
    AnActionEvent event = event(Map.of(PhingRunAction.SELECTED_BUILD_FILE, new PhingBuildFile(project, null)));
    action.update(event);
    assertTrue(event.getPresentation().isEnabled());
  }

  private static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
    // Polls up to 200 times at 50 ms, about ten seconds in all, and the final assert turns a
    // timeout into a failure.
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
    assertTrue(condition.getAsBoolean());
  }
}
