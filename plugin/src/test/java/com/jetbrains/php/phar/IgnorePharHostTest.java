package com.jetbrains.php.phar;

import com.intellij.ide.plugins.ExampleHost;
import com.intellij.ide.plugins.HostAction;
import com.intellij.openapi.components.impl.stores.ComponentStore;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class IgnorePharHostTest {
  @Test
  void excludesTheSelectedPharAndTheWorkspaceKeepsIt(@TempDir Path dir) throws Exception {
    assumeTrue(Files.isExecutable(Path.of("/usr/bin/php")), "no PHP CLI");
    Path phar = dir.resolve("lib.phar");
    new ProcessBuilder("/usr/bin/php", "-d", "phar.readonly=0", "-r", "$p = new Phar('" + phar + "'); " +
                       "$p->addFromString('A.php', '<?php class A {}'); $p->setStub('<?php __HALT_COMPILER();');").start().waitFor();
    HostAction.perform("IgnorePharAction", phar.toString(), null, getClass().getClassLoader());
    ComponentStore.saveState(PharLibraryManager.getInstance(ExampleHost.project()), ExampleHost.project());
    String workspace = Files.readString(dir.resolve(".idea/workspace.xml"));
    assertTrue(workspace.contains("<excludedPaths>\n      <list>\n        <option value=\"$PROJECT_DIR$/lib.phar\" />"), workspace);
  }
}
