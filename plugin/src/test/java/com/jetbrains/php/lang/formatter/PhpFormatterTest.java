package com.jetbrains.php.lang.formatter;

import com.intellij.ide.plugins.ExampleHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PhpFormatterTest {
  @Test
  void formatsWithThePhpDefaultStyle(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("a.php"), "<?php\n/**\n* @param int $a\n*/\nfunction foo($a,$b){\nif($a>$b){\nreturn $a+$b;\n}\nreturn $a*2;\n}\n");
    String formatted = "<?php\n/**\n * @param int $a\n */\nfunction foo($a, $b)\n{\n    if ($a > $b) {\n        return $a + $b;\n    }\n    return $a * 2;\n}\n";
    assertEquals(formatted, ExampleHost.format(file.toString()));
    // Formatted code stays as it is.
    assertEquals(formatted, ExampleHost.format(Files.writeString(dir.resolve("b.php"), formatted).toString()));
  }
}
