/*
 * Checks that the PHP line breakpoint type is registered in the plugin descriptor, and that it and
 * the method breakpoint type accept different lines of one small script. A project rooted in a
 * temporary folder is passed to canPutAt along with the file and a zero-based line index.
 */
package com.jetbrains.php.debug.common;

import com.intellij.ide.plugins.ExampleHost;
import com.intellij.ide.plugins.HostProject;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class PhpLineBreakpointTypeTest {
  @Test
  void lineBreakpointsGoOnStatementsAndMethodBreakpointsOnFunctionNames(@TempDir Path dir) throws Exception {
    // The type must appear among the descriptor's xdebugger.breakpointType entries, matched by its
    // implementation attribute.
    assertTrue(ExampleHost.descriptorEntries(getClass().getClassLoader(), "xdebugger.breakpointType").stream()
                 .anyMatch(e -> e.getAttribute("implementation").equals(PhpLineBreakpointType.class.getName())));
    HostProject project = new HostProject(dir);
    // Counting from zero, index 1 is the "function f() {" line, 2 is "  echo 1;" and 3 is the
    // blank line before "}".
    Path php = Files.writeString(dir.resolve("a.php"), "<?php\nfunction f() {\n  echo 1;\n\n}\n");
    VirtualFile file = LocalFileSystem.getInstance().findFileByPath(php.toString());
    PhpLineBreakpointType lines = PhpLineBreakpointType.INSTANCE;

    // Only the statement line takes a line breakpoint; neither the blank line nor the function
    // header does.
    assertTrue(lines.canPutAt(file, 2, project));
    assertFalse(lines.canPutAt(file, 3, project));
    assertFalse(lines.canPutAt(file, 1, project));
    PhpLineMethodBreakpointType methods = PhpLineMethodBreakpointType.INSTANCE;
    // The method breakpoint type takes the reverse: the line with the function name, not the
    // statement inside it.
    assertTrue(methods.canPutAt(file, 1, project));
    assertFalse(methods.canPutAt(file, 2, project));
  }
}
