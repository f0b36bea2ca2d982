/*
 * Runs completion through ExampleHost on a temporary Blade file, with the caret just after a
 * partial directive name, and checks which names are offered.
 */
package com.jetbrains.php.blade.completion;

import com.intellij.ide.plugins.ExampleHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Typing a directive in a Blade file offers the directives whose names match what was typed. */
class BladeCompletionContributorTest {
  @Test
  void offersTheDirectivesThatMatchTheTypedPrefix(@TempDir Path dir) throws Exception {
    String text = "<div>\n@fore\n</div>\n";
    Path file = Files.writeString(dir.resolve("list.blade.php"), text);
    // The caret offset is 6 for "<div>\n" plus 4 for "fore", so 10, right after "@fore".
    List<String> variants = ExampleHost.complete(file.toString(), text.indexOf("fore") + 4, getClass().getClassLoader());
    assertTrue(variants.contains("foreach") && variants.contains("forelse"), variants.toString());
    // Any variant that does not start with the typed prefix fails the test, so unfiltered
    // directives would be caught here.
    assertTrue(variants.stream().allMatch(v -> v.startsWith("fore")), variants.toString());
  }
}
