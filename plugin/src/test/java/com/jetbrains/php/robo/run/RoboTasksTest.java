/*
 * Checks the Robo task list and the Robo tool window. The first test writes a RoboFile extending a
 * Robo\Tasks class declared in the project and opens the folder. It fetches the class from the PHP
 * index and compares the names getTaskNames derives. The second test finds the tool window factory
 * through the plugin descriptor and builds it by reflection against a minimal ToolWindow. It then
 * shows that content appears only once the RoboFile is opened in an editor.
 */
package com.jetbrains.php.robo.run;

import com.intellij.ide.plugins.ExampleHost;
import com.intellij.ide.plugins.HostProject;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.ui.content.ContentManager;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The tasks the Robo tool window lists for a RoboFile: the predefined ones, then its public task methods by Robo's names. */
class RoboTasksTest {
  /**
   * JUnit fills this field with a new folder for each test method.
   */
  @TempDir
  Path dir;

  @Test
  void tasksOfRoboFile() throws Exception {
    Files.writeString(dir.resolve("Tasks.php"), """
      <?php
      namespace Robo;
      class Tasks {}
      """);
    // The static, protected and underscore-prefixed methods are all absent from the expected list
    // below, so each one exercises an exclusion rule.
    Files.writeString(dir.resolve("RoboFile.php"), """
      <?php
      class RoboFile extends \\Robo\\Tasks {
        public function build() {}
        public function deployToStagingServer() {}
        public static function helper() {}
        protected function internal() {}
        public function _hidden() {}
      }
      """);
    HostProject project = new HostProject(dir);
    project.open(dir);
    PhpClass roboClass = PhpIndex.getInstance(project).getClassesByFQN("\\RoboFile").iterator().next();

    // The three predefined tasks come first, then the methods in declaration order.
    // deployToStagingServer shows the conversion: the first camel-case break becomes a colon and
    // the later ones become hyphens, giving deploy:to-staging-server.
    assertEquals(List.of("completion", "help", "list", "build", "deploy:to-staging-server"), RoboTasksViewerKt.getTaskNames(roboClass));
    assertEquals(List.of("completion", "help", "list"), RoboTasksViewerKt.getTaskNames(null));
  }

  @Test
  void theTasksWindowShowsTheRoboFileOpenedAfterTheWindow() throws Exception {
    Files.writeString(dir.resolve("RoboFile.php"), "<?php\nclass RoboFile extends \\Robo\\Tasks {\n  public function build() {}\n}\n");
    HostProject project = HostProject.open(new HostProject(dir), dir);
    // descriptorEntries yields the toolWindow entries of the plugin descriptors, and orElseThrow
    // fails the test when none has the id Robo tasks.
    String factoryClass = ExampleHost.descriptorEntries(getClass().getClassLoader(), "toolWindow").stream()
      .filter(e -> e.getAttribute("id").equals("Robo tasks")).findFirst().orElseThrow().getAttribute("factoryClass");
    ToolWindowFactory factory = (ToolWindowFactory)Class.forName(factoryClass).getDeclaredConstructor().newInstance();
    ContentManager contents = new ContentManager();
    // The factory reaches the window's contents only through this lambda, which returns the shared
    // content manager.
    ToolWindow toolWindow = () -> contents;

    factory.createToolWindowContent(project, toolWindow);
    assertEquals(0, contents.getContents().length);
    FileEditorManager.getInstance(project).openFile(LocalFileSystem.getInstance().findFileByPath(dir.resolve("RoboFile.php").toString()), true);
    // Exactly one content appears after the window already exists, so the factory has to react to
    // files opened later.
    assertEquals(1, contents.getContents().length);
  }
}
