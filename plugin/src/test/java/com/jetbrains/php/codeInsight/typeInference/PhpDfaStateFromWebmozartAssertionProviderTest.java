/*
 * Checks what the Webmozart provider derives from a notFalse assertion: it accepts the call and
 * returns a DFA state that turns int|null|false into int|null.
 */
package com.jetbrains.php.codeInsight.typeInference;

import com.intellij.ide.plugins.HostProject;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** What a Webmozart assertion leaves known of the asserted variable. */
class PhpDfaStateFromWebmozartAssertionProviderTest {
  @Test
  void notFalseRemovesOnlyFalseFromTheType(@TempDir Path dir) throws Exception {
    Path path = Files.writeString(dir.resolve("a.php"), "<?php\n\\Webmozart\\Assert\\Assert::notFalse($pos);\n");
    // Separators are turned into '/', the form VFS paths use, so findFileByPath also works with
    // Windows temporary paths.
    var file = PsiManager.getInstance(new HostProject(dir)).findFile(LocalFileSystem.getInstance().findFileByPath(path.toString().replace('\\', '/')));
    // The static Assert::notFalse call is found as a MethodReference.
    MethodReference assertion = PsiTreeUtil.findChildOfType(file, MethodReference.class);
    PhpDfaStateFromWebmozartAssertionProvider provider = new PhpDfaStateFromWebmozartAssertionProvider();
    assertTrue(provider.isApplicable(assertion));
    var state = provider.computeState(assertion, new PhpDfaBaseStateConditionDFAnalyzer(true, false), true);
    // Only false is removed; int and null stay in their order and print with leading backslashes.
    assertEquals("\\int|\\null", state.getState().applyType(new PhpType().add(PhpType.INT).add(PhpType.NULL).add(PhpType.FALSE)).toString());
  }
}
