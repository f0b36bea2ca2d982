/*
 * Parses small PHP snippets in a host project and finds the leaf at a given word. It then records
 * each token that PhpSpellcheckingStrategy's tokenizer passes to a TokenConsumer, as its offset
 * and the checked text.
 */
package com.jetbrains.php.spellchecker;

import com.intellij.ide.plugins.HostProject;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.spellchecker.inspections.Splitter;
import com.intellij.spellchecker.tokenizer.TokenConsumer;
import com.intellij.testFramework.LightVirtualFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Double-quoted text is checked in the pieces between escapes; single-quoted text is one piece. */
class PhpSpellcheckingStrategyTest {
  private static List<String> tokens(Path dir, String php, String word) {
    PsiFile file = PsiManager.getInstance(new HostProject(dir)).findFile(new LightVirtualFile("a.php", php));
    // The leaf is the PSI element at the first occurrence of word in the source.
    PsiElement leaf = file.findElementAt(php.indexOf(word));
    List<String> result = new ArrayList<>();
    new PhpSpellcheckingStrategy().getTokenizer(leaf).tokenize(leaf, new TokenConsumer() {
      @Override
      public void consumeToken(PsiElement element, String text, boolean useRename, int offset, TextRange rangeToCheck, Splitter splitter) {
        // Each entry is the offset, a colon and the part of text inside rangeToCheck.
        result.add(offset + ":" + rangeToCheck.substring(text));
      }
    });
    return result;
  }

  @Test
  void escapesSplitDoubleQuotedTextOnly(@TempDir Path dir) {
    // Helo takes offsets 0 to 3, and the two characters of the \n escape take 4 and 5, so wrold
    // starts at 6.
    assertEquals(List.of("0:Helo", "6:wrold"), tokens(dir, "<?php\n$s = \"Helo\\nwrold\";\n", "Helo"));
    assertEquals(List.of("0:Helo\\nwrold"), tokens(dir, "<?php\n$s = 'Helo\\nwrold';\n", "Helo"));
  }
}
