package com.jetbrains.php.lang.inspections;

import com.intellij.ide.plugins.ExampleHost;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvFileSource;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The inspections of the subpackages of com.jetbrains.php.lang.inspections, run by the example host as plugin.xml joins
 * them: each sample under inspections-b makes one inspection report at the line expected.csv names; the samples under
 * inspections-b-clean hold right code that the inspection named in not-reported.csv must leave alone.
 */
class PhpSubpackageInspectionsHostTest {
  private static String ourReported;
  private static String ourClean;

  @BeforeAll
  static void inspectSamples() throws Exception {
    ourReported = inspect("/inspections-b");
    ourClean = inspect("/inspections-b-clean");
  }

  private static String inspect(String folder) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Path dir = Path.of(PhpSubpackageInspectionsHostTest.class.getResource(folder).toURI());
    ExampleHost.inspect(List.of(dir.toString()), PhpSubpackageInspectionsHostTest.class.getClassLoader(),
                        new PrintStream(out, true, StandardCharsets.UTF_8));
    return out.toString(StandardCharsets.UTF_8);
  }

  private static Pattern problem(String file, String line, String shortName) {
    return Pattern.compile("[/\\\\]" + Pattern.quote(file) + ":" + line + ":\\d+: " + Pattern.quote(shortName) + ": ");
  }

  @ParameterizedTest(name = "{2}")
  @CsvFileSource(resources = "/inspections-b/expected.csv")
  void reportsAtTheExpectedLine(String file, int line, String shortName) {
    assertTrue(problem(file, String.valueOf(line), shortName).matcher(ourReported).find(), ourReported);
  }

  @ParameterizedTest(name = "{1} on {0}")
  @CsvFileSource(resources = "/inspections-b-clean/not-reported.csv")
  void reportsNothingOnRightCode(String file, String shortName) {
    assertFalse(problem(file, "\\d+", shortName).matcher(ourClean).find(), ourClean);
  }
}
