package com.jetbrains.php.lang.inspections;

import com.intellij.ide.plugins.ExampleHost;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.aggregator.ArgumentsAccessor;
import org.junit.jupiter.params.provider.CsvFileSource;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The inspections of the subpackages of com.jetbrains.php.lang.inspections, run by the example host as plugin.xml joins
 * them: each sample under inspections-b makes one inspection report at the line expected.csv names; the samples under
 * inspections-b-clean hold right code that the inspection named in not-reported.csv must leave alone.
 */
class PhpSubpackageInspectionsHostTest {
  /** What the host reports over inspections-b, at each project language level that the rows ask for. */
  private static final Map<PhpLanguageLevel, String> ourReported = new EnumMap<>(PhpLanguageLevel.class);
  private static String ourClean;
  @TempDir static Path ourProjects;

  @BeforeAll
  static void inspectSamples() throws Exception {
    ourClean = inspect("/inspections-b-clean", PhpLanguageLevel.DEFAULT);
  }

  private static synchronized String reported(PhpLanguageLevel level) throws Exception {
    if (!ourReported.containsKey(level)) ourReported.put(level, inspect("/inspections-b", level));
    return ourReported.get(level);
  }

  /** The host's report over the folder, copied into a project of its own at the language level. */
  private static String inspect(String folder, PhpLanguageLevel level) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Path dir = ourProjects.resolve(folder.substring(1));
    if (!Files.isDirectory(dir)) {
      Files.createDirectories(dir);
      try (Stream<Path> files = Files.list(Path.of(PhpSubpackageInspectionsHostTest.class.getResource(folder).toURI()))) {
        for (Path file : files.toList()) Files.copy(file, dir.resolve(file.getFileName()));
      }
    }
    // The folder is opened as the project first, so that the level is set in its settings.
    ExampleHost.openFile(dir.resolve(folder.endsWith("clean") ? "not-reported.csv" : "expected.csv"));
    PhpProjectConfigurationFacade settings = PhpProjectConfigurationFacade.getInstance(ExampleHost.project());
    settings.setLanguageLevel(level);
    try {
      ExampleHost.inspect(List.of(dir.toString()), PhpSubpackageInspectionsHostTest.class.getClassLoader(),
                          new PrintStream(out, true, StandardCharsets.UTF_8));
    }
    finally {
      settings.setLanguageLevel(PhpLanguageLevel.DEFAULT);
    }
    return out.toString(StandardCharsets.UTF_8);
  }

  private static Pattern problem(String file, String line, String shortName) {
    return Pattern.compile("[/\\\\]" + Pattern.quote(file) + ":" + line + ":\\d+: " + Pattern.quote(shortName) + ": ");
  }

  /** A row: file, line, short name and, for an inspection meant for newer PHP, the project's language level (else the default). */
  @ParameterizedTest(name = "{2}")
  @CsvFileSource(resources = "/inspections-b/expected.csv")
  void reportsAtTheExpectedLine(ArgumentsAccessor row) throws Exception {
    String report = reported(row.size() > 3 ? PhpLanguageLevel.valueOf(row.getString(3)) : PhpLanguageLevel.DEFAULT);
    assertTrue(problem(row.getString(0), row.getString(1), row.getString(2)).matcher(report).find(), report);
  }

  @ParameterizedTest(name = "{1} on {0}")
  @CsvFileSource(resources = "/inspections-b-clean/not-reported.csv")
  void reportsNothingOnRightCode(String file, String shortName) {
    assertFalse(problem(file, "\\d+", shortName).matcher(ourClean).find(), ourClean);
  }
}
