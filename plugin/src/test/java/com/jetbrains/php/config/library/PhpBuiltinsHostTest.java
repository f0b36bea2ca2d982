/*
 * Runs the example host against small PHP scripts to check that the runtime library roots make
 * built-in functions and classes known to inspection, completion, navigation and type checking.
 * Each test writes its script through write, which strips the caret marker. The marker's index in
 * the original text then serves as the caret offset, which holds because only characters after the
 * marker shift. inspect prints its findings to the given stream, which the tests read back as
 * UTF-8 text.
 */
package com.jetbrains.php.config.library;

import com.intellij.ide.plugins.ExampleHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** PHP's built-in functions and classes, known from the bundled runtime library root: "|" marks the caret. */
class PhpBuiltinsHostTest {
  @TempDir Path dir;

  /**
   * Every call writes the same a.php in the test's temporary folder, so a second write replaces
   * the first text.
   */
  private Path write(String text) throws Exception {
    return Files.writeString(dir.resolve("a.php"), text.replace("|", ""));
  }

  @Test
  void inspectReportsNoBuiltInAsUndefinedButStillAnUnknownFunction() throws Exception {
    // The script calls strlen and count, reads __DIR__ and throws InvalidArgumentException, all
    // built in, next to one function, nosuch, that is declared nowhere.
    Path file = write("<?php\necho strlen(\"a\"), __DIR__;\n$n = count([1]);\nnosuch();\nthrow new InvalidArgumentException(\"x\");\n");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ExampleHost.inspect(List.of(file.toString()), getClass().getClassLoader(), new PrintStream(out, true, StandardCharsets.UTF_8));
    String printed = out.toString(StandardCharsets.UTF_8);
    assertTrue(printed.contains("Undefined function 'nosuch'"), printed);
    // With limit -1, split keeps trailing empty pieces, so the number of pieces minus one is the
    // number of "Undefined " occurrences: exactly one means only nosuch was reported.
    assertEquals(1, printed.split("Undefined ", -1).length - 1, printed);
  }

  @Test
  void aBuiltInWithNoDeclaredTypeIsNotNull() throws Exception {
    // A composer.json requiring PHP ^8.2 sits next to the script.
    Files.writeString(dir.resolve("composer.json"), "{\"require\":{\"php\":\"^8.2\"}}");
    // getCode of the built-in RuntimeException is passed to a function taking int under strict
    // types, and the strict type inspection must not report it.
    Path file = write("<?php\ndeclare(strict_types=1);\nfunction code(int $c): int { return $c; }\necho code((new RuntimeException('x', 404))->getCode());\n");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ExampleHost.inspect(List.of(file.toString()), getClass().getClassLoader(), new PrintStream(out, true, StandardCharsets.UTF_8));
    assertFalse(out.toString(StandardCharsets.UTF_8).contains("PhpStrictTypeCheckingInspection"), out.toString(StandardCharsets.UTF_8));
  }

  @Test
  void completeOffersBuiltInFunctions() throws Exception {
    String text = "<?php\nstr_|\n";
    // The offset of "|" in text equals the caret position in the written file, which reads
    // "<?php\nstr_\n".
    List<String> variants = ExampleHost.complete(write(text).toString(), text.indexOf('|'), getClass().getClassLoader());
    assertTrue(variants.contains("str_replace"), variants.toString());
  }

  @Test
  void gotoLeadsFromABuiltInToItsDeclaration() throws Exception {
    String text = "<?php\necho str|len(\"a\");\n";
    List<String> targets = ExampleHost.gotoTargets(write(text).toString(), text.indexOf('|'));
    assertEquals(1, targets.size(), targets.toString());
    // The single target is a line in the bundled Core stub file, whose name may carry a numeric
    // suffix such as Core_1.php, and it points to column 1.
    assertTrue(targets.get(0).matches(".*/stubs/Core/Core(_\\d+)?\\.php:\\d+:1"), targets.toString());
  }

  @Test
  void completeOffersTheDateIntervalProperties() throws Exception {
    // diff between two DateTimeImmutable values gives a DateInterval, whose properties y, days and
    // invert completion must offer after "->".
    String text = "<?php\n$age = (new DateTimeImmutable('2026-01-01'))->diff(new DateTimeImmutable());\necho $age->|\n";
    List<String> variants = ExampleHost.complete(write(text).toString(), text.indexOf('|'), getClass().getClassLoader());
    assertTrue(variants.containsAll(List.of("y", "days", "invert")), variants.toString());
  }
}
