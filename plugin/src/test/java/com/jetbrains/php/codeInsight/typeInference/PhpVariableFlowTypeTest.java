/*
 * Checks that the type inferred for `$items` at the foreach comes only from its own array
 * assignment, even though another variable is assigned a string in between. The test writes a PHP
 * file into a temporary folder and opens it through a project rooted there. It then picks the
 * Variable whose offset matches the foreach occurrence and compares the string form of its type.
 */
package com.jetbrains.php.codeInsight.typeInference;

import com.intellij.ide.plugins.HostProject;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.psi.elements.Variable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** A variable's type comes from what is assigned to it along the flow, not from assignments to other variables before it. */
class PhpVariableFlowTypeTest {
  @Test
  void assignmentToAnotherVariableDoesNotLeakIntoTheType(@TempDir Path dir) throws Exception {
    String text = "<?php\n$items = [1];\n$other = 'text';\nforeach ($items as $item) {}\n";
    Path path = Files.writeString(dir.resolve("a.php"), text);
    // Backslashes become forward slashes because the local file system is looked up by
    // slash-separated paths, so the lookup also works where the platform separator is a backslash.
    var file = PsiManager.getInstance(new HostProject(dir)).findFile(LocalFileSystem.getInstance().findFileByPath(path.toString().replace('\\', '/')));
    // The text holds two Variable elements named `$items`; matching the offset of "$items as"
    // selects the one in the foreach rather than the assignment.
    Variable items = PsiTreeUtil.findChildrenOfType(file, Variable.class).stream()
      .filter(v -> v.getTextOffset() == text.indexOf("$items as")).findFirst().orElseThrow();
    assertEquals("\\array", items.getType().toString());
  }
}
