package com.jetbrains.php.dql;

import com.intellij.ide.plugins.ExampleHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The DQL builder's completion as the host runs it: the order direction of a query builder's orderBy. */
class DqlBuilderCompletionTest {
  @TempDir Path dir;

  @Test
  void offersTheSortDirectionsAsOrderBysSecondArgument() throws Exception {
    Files.writeString(dir.resolve("QueryBuilder.php"),
                      "<?php\nnamespace Doctrine\\ORM;\nclass QueryBuilder { function orderBy($sort, $order = null) {} }\n");
    String text = "<?php\n$qb = new \\Doctrine\\ORM\\QueryBuilder();\n$qb->orderBy('u.name', '|');\n";
    Path file = Files.writeString(dir.resolve("q.php"), text.replace("|", ""));
    List<String> variants = ExampleHost.complete(file.toString(), text.indexOf('|'), getClass().getClassLoader());
    assertEquals(List.of("ASC", "DESC"), variants);
  }
}
