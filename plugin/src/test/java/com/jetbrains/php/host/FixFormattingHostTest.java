/*
 * Checks two things ExampleHost produces: a fix's inserted code comes back already laid out by the
 * formatter, and inspect places a missing-semicolon error just after the expression.
 */
package com.jetbrains.php.host;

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
import static org.junit.jupiter.api.Assertions.assertTrue;

class FixFormattingHostTest {
  @Test
  void whatAFixInsertsIsReformattedAtTheEndOfItsCommand(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("a.php"), "<?php\nclass P {\n    private $name;\n    public function __construct() {}\n}\n");
    // Column 14 on "    private $name;" is the "n" of the field name. The expected getter has a
    // blank line before it, a docblock, and its brace on its own line indented by four spaces.
    String getter = ExampleHost.fix(file.toString(), "3:14", "Add getter", getClass().getClassLoader());
    assertEquals("<?php\nclass P {\n    private $name;\n    public function __construct() {}\n\n    /**\n     * @return mixed\n     */\n" +
                 "    public function getName()\n    {\n        return $this->name;\n    }\n}\n", getter);
  }

  @Test
  void aMissingSemicolonIsReportedRightAfterTheExpression(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("a.php"), "<?php\n$a = 1\n$b = 2;\n");
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ExampleHost.inspect(List.of(file.toString()), getClass().getClassLoader(), new PrintStream(bytes, true, StandardCharsets.UTF_8));
    String out = bytes.toString(StandardCharsets.UTF_8);
    assertTrue(out.contains("a.php:2:7: SyntaxError: Expected: ;"), out);
  }
}
