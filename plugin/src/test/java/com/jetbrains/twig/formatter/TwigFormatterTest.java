/*
 * Runs ExampleHost's format and inspect on .twig files in a temporary directory. The first test
 * expects four spaces per level of tag nesting. Markup lines inside a tag are indented with the
 * tag body and keep their relative layout. The second test checks an unclosed "{% for" tag. It
 * expects a syntax error and expects the endif to still close the if at column 0.
 */
package com.jetbrains.twig.formatter;

import com.intellij.ide.plugins.ExampleHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TwigFormatterTest {
  @Test
  void formatIndentsTagBodiesAndTheMarkupLinesInThem(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("a.twig"), "{% if a %}\n{% for i in l %}\n<ul>\n    <li>{{ i }}</li>\n</ul>\n{% endfor %}\n{% endif %}\n");
    // The markup's lines keep their layout among themselves.
    assertEquals("{% if a %}\n    {% for i in l %}\n        <ul>\n            <li>{{ i }}</li>\n        </ul>\n    {% endfor %}\n{% endif %}\n",
                 ExampleHost.format(file.toString()));
  }

  @Test
  void aTagLeftOpenEndsAtTheNextTagWhichClosesTheIf(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("a.twig"), "{% if x %}\n<p>\n{% for a in b\n</p>\n{% endif %}\n");
    // Inspected before it is formatted: format reformats the document of the project it opens, as the IDE's Reformat Code.
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    ExampleHost.inspect(List.of(file.toString()), getClass().getClassLoader(), new java.io.PrintStream(out, true));
    assertTrue(out.toString().contains("a.twig:4:5: SyntaxError: '%}' expected"), out.toString());
    assertTrue(ExampleHost.format(file.toString()).endsWith("\n{% endif %}\n"), ExampleHost.format(file.toString()));
  }
}
