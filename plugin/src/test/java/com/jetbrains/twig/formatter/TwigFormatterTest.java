package com.jetbrains.twig.formatter;

import com.intellij.ide.plugins.ExampleHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TwigFormatterTest {
  @Test
  void formatIndentsTagBodiesAndTheMarkupLinesInThem(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("a.twig"), "{% if a %}\n{% for i in l %}\n<ul>\n    <li>{{ i }}</li>\n</ul>\n{% endfor %}\n{% endif %}\n");
    // The markup's lines keep their layout among themselves.
    assertEquals("{% if a %}\n    {% for i in l %}\n        <ul>\n            <li>{{ i }}</li>\n        </ul>\n    {% endfor %}\n{% endif %}\n",
                 ExampleHost.format(file.toString()));
  }
}
