package com.jetbrains.php;

import com.intellij.ide.plugins.HostProject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** A @psalm- doc tag in the project (as the doc tag name index holds it) suggests Psalm; a plain @return suggests nothing. */
class PhpPluginSuggestionsTest {
  @Test
  void psalmTagSuggestsPsalmOnly(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("a.php"), "<?php\n/** @return int */\nfunction a() { return 1; }\n");
    HostProject project = new HostProject(dir);
    project.open(dir);
    assertEquals(Set.of(), PhpPluginSuggestionsActivityKt.getPluginNamesToEnable(project, Set.of("Psalm", "PHPStan")));
    Files.writeString(dir.resolve("b.php"), "<?php\n/** @psalm-return positive-int */\nfunction b() { return 1; }\n");
    assertEquals(Set.of("Psalm"), PhpPluginSuggestionsActivityKt.getPluginNamesToEnable(project, Set.of("Psalm", "PHPStan")));
  }
}
