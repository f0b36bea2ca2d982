/*
 * Checks that a call to a function stored inside the project's lib.phar resolves into the archive
 * until IgnorePharAction is run on that archive, and that the exclusion is then written to the
 * workspace file. The helper builds the archive with the PHP command line, so both tests are
 * skipped where /usr/bin/php is not executable.
 */
package com.jetbrains.php.phar;

import com.intellij.ide.plugins.ExampleHost;
import com.intellij.ide.plugins.HostAction;
import com.intellij.openapi.components.impl.stores.ComponentStore;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class IgnorePharHostTest {
  /** The project's lib.phar holding the file, made by PHP's Phar class. */
  private static Path phar(Path dir, String name, String text) throws Exception {
    // A failed assumption skips the test instead of failing it.
    assumeTrue(Files.isExecutable(Path.of("/usr/bin/php")), "no PHP CLI");
    Path phar = dir.resolve("lib.phar");
    // PHP will not write phar archives while phar.readonly is on, hence the -d switch. Name and
    // text are placed inside single-quoted PHP strings, so they must not contain a single quote.
    new ProcessBuilder("/usr/bin/php", "-d", "phar.readonly=0", "-r", "$p = new Phar('" + phar + "'); " +
                       "$p->addFromString('" + name + "', '" + text + "'); $p->setStub('<?php __HALT_COMPILER();');").start().waitFor();
    return phar;
  }

  @Test
  void aFunctionInAPharOfTheProjectResolvesUntilThePharIsIgnored(@TempDir Path dir) throws Exception {
    Path phar = phar(dir, "hello.php", "<?php function hello() {}");
    Path a = Files.writeString(dir.resolve("a.php"), "<?php\nhello();\n");
    // Offset 8 in "<?php\nhello();\n" falls on the "l" of hello, because the six characters of
    // "<?php\n" come first. Backslashes are turned into slashes so the expected path matches on
    // Windows too.
    assertEquals(List.of(phar.toString().replace('\\', '/') + "/hello.php:1:7"), ExampleHost.gotoTargets(a.toString(), 8));
    HostAction.perform("IgnorePharAction", phar.toString(), null, getClass().getClassLoader());
    assertEquals(List.of(), ExampleHost.gotoTargets(a.toString(), 8));
  }

  @Test
  void excludesTheSelectedPharAndTheWorkspaceKeepsIt(@TempDir Path dir) throws Exception {
    Path phar = phar(dir, "A.php", "<?php class A {}");
    HostAction.perform("IgnorePharAction", phar.toString(), null, getClass().getClassLoader());
    // Saving the manager's state writes .idea/workspace.xml under the temporary project directory,
    // which the next line reads.
    ComponentStore.saveState(PharLibraryManager.getInstance(ExampleHost.project()), ExampleHost.project());
    String workspace = Files.readString(dir.resolve(".idea/workspace.xml"));
    // The archive is stored relative to the $PROJECT_DIR$ macro rather than as an absolute path.
    assertTrue(workspace.contains("<excludedPaths>\n      <list>\n        <option value=\"$PROJECT_DIR$/lib.phar\" />"), workspace);
  }
}
