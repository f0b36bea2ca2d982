/*
 * Lays out a PSR-4 style tree with src/Acme/Util/Str.php declaring namespace Acme\Util, and opens
 * another file so the host has a project. It then empties the module's source roots, runs the
 * detect action on that file, and expects src to be the only source root.
 */
package com.jetbrains.php.roots;

import com.intellij.ide.plugins.ExampleHost;
import com.intellij.ide.plugins.HostAction;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.roots.ModuleRootManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PsrRootsHostTest {
  @Test
  void detectedRootBecomesASourceRootOfTheProjectsModule(@TempDir Path dir) throws Exception {
    // createDirectories returns src/Acme/Util, and the two getParent calls step back to src.
    Path src = Files.createDirectories(dir.resolve("src/Acme/Util")).getParent().getParent();
    Files.writeString(src.resolve("Acme/Util/Str.php"), "<?php\nnamespace Acme\\Util;\n\nclass Str {}\n");
    Path file = Files.writeString(dir.resolve("a.php"), "<?php\necho 1;\n");
    ExampleHost.openFile(file);
    var module = ModuleManager.getInstance(ExampleHost.project()).getModules()[0];
    // Clearing first means any root seen afterwards was added by the action.
    PhpPsrNamespaceRootDetector.clearSourceRoots(module);
    HostAction.perform("PhpDetectPsrNamespaceRootAction", file.toString(), null, getClass().getClassLoader());
    assertEquals("[" + src.toAbsolutePath().normalize() + "]",
                 Arrays.toString(Arrays.stream(ModuleRootManager.getInstance(module).getSourceRoots(false)).map(f -> f.getPath()).toArray()));
  }
}
