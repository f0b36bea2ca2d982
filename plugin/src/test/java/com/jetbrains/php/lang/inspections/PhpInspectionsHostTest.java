package com.jetbrains.php.lang.inspections;

import com.intellij.ide.plugins.ExampleHost;
import com.jetbrains.php.config.PhpLanguageLevel;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The registered PHP inspections run through the host's inspect on one sample each (resources/inspections-a). A sample
 * is named after the inspection's short name (what follows the first dot tells cases apart); its first line says where
 * the inspection reports: "<?php // line N", or "<?php // none" where it must not report at all; " at PHP800" after it
 * sets the project's PHP language level for an inspection meant for newer PHP. A sample that needs several files is a
 * folder of them.
 */
class PhpInspectionsHostTest {
  private static final Pattern EXPECTED = Pattern.compile("^<\\?php // (?:line (\\d+)|none)(?: at (PHP\\d+))?");

  static Stream<String> samples() throws Exception {
    try (Stream<Path> files = Files.list(Path.of(PhpInspectionsHostTest.class.getResource("/inspections-a").toURI()))) {
      return files.map(f -> f.getFileName().toString()).sorted().toList().stream();
    }
  }

  @ParameterizedTest(name = "{0}")
  @MethodSource("samples")
  void reportsWhereTheSampleSays(String sample, @TempDir Path dir) throws Exception {
    // A folder sample is several files of one project; its first file holds the expectation.
    Path source = Path.of(PhpInspectionsHostTest.class.getResource("/inspections-a/" + sample).toURI());
    List<Path> sources = Files.isDirectory(source) ? Files.list(source).sorted().toList() : List.of(source);
    for (Path each : sources) Files.copy(each, dir.resolve(each.getFileName()));
    Path file = dir.resolve(sources.get(0).getFileName());
    String text = Files.readString(file);
    Matcher expected = EXPECTED.matcher(text);
    assertTrue(expected.find(), "no expectation in " + sample);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The sample's folder is its project: its level is set as the PHP settings screen writes it.
    if (expected.group(2) != null) {
      Files.createDirectories(dir.resolve(".idea"));
      Files.writeString(dir.resolve(".idea/php.xml"), "<project version=\"4\">\n  <component name=\"PhpProjectSharedConfiguration\" php_language_level=\"" +
                                                      PhpLanguageLevel.valueOf(expected.group(2)).getVersionString() + "\" />\n</project>\n");
    }
    ExampleHost.inspect(List.of(dir.toString()), getClass().getClassLoader(), new PrintStream(out, true, StandardCharsets.UTF_8));
    String report = out.toString(StandardCharsets.UTF_8);
    String shortName = sample.contains(".") ? sample.substring(0, sample.indexOf('.')) : sample;
    if (expected.group(1) == null) {
      assertFalse(report.contains(": " + shortName + ": "), report);
    }
    else {
      assertTrue(Pattern.compile(Pattern.quote(file + ":" + expected.group(1) + ":") + "\\d+: " + shortName + ": ").matcher(report).find(),
                 report);
    }
  }
}
