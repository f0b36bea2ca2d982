/*
 * Runs the host's inspection, completion and reference resolution over PHP files that call a
 * Doctrine QueryBuilder. Each test writes its sources to a temp dir. Inspection output must hold
 * no annotator problem. Completion is asked at a caret offset inside a string argument. The entity
 * string in from() must resolve to the PHP class.
 */
package com.jetbrains.php.dql.queryBuilder;

import com.intellij.ide.plugins.ExampleHost;
import com.intellij.ide.plugins.HostProject;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** String arguments of a Doctrine query builder's calls: coloured by the annotator (no problem), completed, and the entity name leads to its class. */
class DqlBuilderHostTest {
  /**
   * A minimal QueryBuilder stub and an entity class. The last call goes to User, which is no
   * builder, so its argument must not be treated as DQL.
   */
  private static final String SAMPLE = """
    <?php
    namespace Doctrine\\ORM {
      class QueryBuilder {
        public function from($from, $alias) { return $this; }
        public function setParameter($key, $value) { return $this; }
      }
    }
    namespace App {
      class User {}
      (new \\Doctrine\\ORM\\QueryBuilder())->from('\\App\\User', 'u');
      (new \\Doctrine\\ORM\\QueryBuilder())->setParameter('id', 1);
      (new \\App\\User())->setParameter('id', 1);
    }
    """;

  @Test
  void colouringOfTheBuilderArgumentsIsNoProblem(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("query.php"), SAMPLE);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ExampleHost.inspect(List.of(dir.toString()), getClass().getClassLoader(), new PrintStream(out, true));
    // Problems reported by the annotator would show up as lines holding its name.
    assertFalse(out.toString().contains(": DqlBuilderAnnotator: "), out.toString());
  }

  @Test
  void completesTheSortDirectionOfOrderBy(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("QueryBuilder.php"),
                      "<?php\nnamespace Doctrine\\ORM;\nclass QueryBuilder {\n  public function orderBy($sort, $order) { return $this; }\n}\n");
    // The second argument is an empty string; the offset below puts the caret between its quotes.
    String text = "<?php\n(new \\Doctrine\\ORM\\QueryBuilder())->orderBy('u.id', '');\n";
    Path file = Files.writeString(dir.resolve("query.php"), text);
    // indexOf("'')") finds the opening quote of the empty literal; +1 is inside it.
    assertEquals(List.of("ASC", "DESC"), ExampleHost.complete(file.toString(), text.indexOf("'')") + 1, getClass().getClassLoader()));
  }

  @Test
  void completesTheFieldsOfTheEntityInAChainedCallOfAVendorBuilder(@TempDir Path dir) throws Exception {
    // The builder lives under vendor and types each call with @return static, so the chained
    // select/from/orderBy calls are all resolved on it.
    Files.createDirectories(dir.resolve("vendor/doctrine/orm/src"));
    Files.writeString(dir.resolve("vendor/doctrine/orm/src/QueryBuilder.php"), """
      <?php
      namespace Doctrine\\ORM;
      class QueryBuilder {
        /** @return static */ public function select($select) { return $this; }
        /** @return static */ public function from($from, $alias) { return $this; }
        /** @return static */ public function orderBy($sort, $order = null) { return $this; }
      }
      """);
    Files.writeString(dir.resolve("User.php"), "<?php\nnamespace App;\nclass User { public $email; public $name; }\n");
    String text = "<?php\nfunction f(\\Doctrine\\ORM\\QueryBuilder $qb) { $qb->select('u')->from('\\App\\User', 'u')->orderBy('u.e'); }\n";
    Path file = Files.writeString(dir.resolve("query.php"), text);
    // The caret sits right after "u.e"; of the fields email and name, only email matches the typed
    // prefix.
    assertEquals(List.of("email"), ExampleHost.complete(file.toString(), text.indexOf("u.e") + 3, getClass().getClassLoader()));
  }

  @Test
  void entityNameInFromLeadsToItsClass(@TempDir Path dir) throws Exception {
    Path path = Files.writeString(dir.resolve("query.php"), SAMPLE);
    // Backslashes become '/' before the VFS lookup, so the path also works on Windows.
    PsiFile file = PsiManager.getInstance(new HostProject(dir)).findFile(LocalFileSystem.getInstance().findFileByPath(path.toString().replace('\\', '/')));
    // The file is indexed by hand so resolving "\App\User" can find the class declared in the same
    // file.
    StubIndex.getInstance().indexFile(file);
    StringLiteralExpression entity = PsiTreeUtil.findChildrenOfType(file, StringLiteralExpression.class).stream()
      .filter(literal -> literal.getContents().equals("\\App\\User")).findFirst().orElseThrow();
    List<PsiElement> targets = new ArrayList<>();
    // Every reference of the literal is resolved; any one of them may be the class, and others may
    // resolve to null.
    for (PsiReference reference : entity.getReferences()) targets.add(reference.resolve());
    assertTrue(targets.stream().anyMatch(t -> t instanceof PhpClass c && c.getFQN().equals("\\App\\User")), targets.toString());
  }
}
