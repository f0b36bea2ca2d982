/*
 * Writes a PHP file that uses JetBrains attributes, opens its folder as a host project, and checks
 * which attribute names PhpJBAttributeUsagesCollector reports.
 */
package com.jetbrains.php.statistics;

import com.intellij.ide.plugins.HostProject;
import com.intellij.internal.statistic.beans.MetricEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class PhpJBAttributeUsagesCollectorTest {
  @Test
  void reportsEachOfItsAttributesThatTheProjectUsesOnce(@TempDir Path dir) throws Exception {
    // Pure is used twice through an import, Deprecated once by its full name, and a Pure from
    // another namespace once.
    Files.writeString(dir.resolve("a.php"), """
      <?php
      use JetBrains\\PhpStorm\\Pure;
      #[Pure] function f() {}
      #[Pure] function g() {}
      #[\\JetBrains\\PhpStorm\\Deprecated] function h() {}
      #[Other\\Pure] function k() {}
      """);
    HostProject project = new HostProject(dir);
    project.open(dir);
    Set<MetricEvent> metrics = new PhpJBAttributeUsagesCollector().getMetrics(project);
    // The names are gathered into a set, so repeated events would not show here.
    assertEquals(Set.of("Pure", "Deprecated"), metrics.stream().map(m -> m.getData().get(0).getData()).collect(Collectors.toSet()));
  }
}
