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

import static org.junit.jupiter.api.Assertions.assertTrue;

class ResourcesHostTest {
  @Test
  void reportsEveryPositionalArgumentAsPassedWithoutAName(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("composer.json"), "{\"require\": {\"php\": \">=8.0\"}}");
    Path file = Files.writeString(dir.resolve("a.php"), "<?php\nfunction f(int $a, int $b, int $c) {}\nf(1, 2, c: 3);\n");
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ExampleHost.inspect(List.of(file.toString()), getClass().getClassLoader(), new PrintStream(bytes, true, StandardCharsets.UTF_8));
    String out = bytes.toString(StandardCharsets.UTF_8);
    assertTrue(out.contains("a.php:3:3: PhpArgumentWithoutNamedIdentifierInspection: Argument is passed without a name"), out);
    assertTrue(out.contains("a.php:3:6: PhpArgumentWithoutNamedIdentifierInspection: Argument is passed without a name"), out);
  }
}
