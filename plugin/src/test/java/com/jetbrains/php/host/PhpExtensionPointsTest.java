/*
 * Each test checks one extension that plugin.xml registers for a PHP point by its effect on
 * ordinary code: a method that resolves, a variable's type, which classes count as tests, and how
 * many duplicate class declarations are reported. Files are written into a temporary folder and
 * parsed through a HostProject rooted there. WordPress support is switched per project through
 * WPDataService's state.
 */
package com.jetbrains.php.host;

import com.intellij.ide.plugins.ExampleHost;
import com.intellij.ide.plugins.HostProject;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.inspections.PhpMultipleClassDeclarationsInspection;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.phpunit.PhpTestFinder;
import com.jetbrains.php.wordpress.settings.WPDataService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The extensions that plugin.xml registers for the PHP points reach the code that reads those points. */
class PhpExtensionPointsTest {
  /**
   * Backslashes become forward slashes because the local file system is searched with
   * slash-separated paths.
   */
  private static PsiFile parse(HostProject project, Path path) {
    return PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByPath(path.toString().replace('\\', '/')));
  }

  @Test
  void assertInstanceOfNarrowsTheVariableSoItsMethodResolves(@TempDir Path dir) throws Exception {
    // typeProvider4: PhpUnitAssertInstanceOfTypeProvider gives $x the asserted class.
    String text = "<?php\nclass Foo { function bar() {} }\nclass FooTest extends \\PHPUnit\\Framework\\TestCase {\n" +
                  "  function testIt($x) {\n    $this->assertInstanceOf(Foo::class, $x);\n    $x->bar();\n  }\n}\n";
    Path file = Files.writeString(dir.resolve("FooTest.php"), text);
    assertEquals(List.of(file.toString().replace('\\', '/') + ":2:13"), ExampleHost.gotoTargets(file.toString(), text.indexOf("bar();") + 1));
  }

  @Test
  void wordPressGlobalGetsItsClassOnlyWhileWordPressSupportIsOn(@TempDir Path dir) throws Exception {
    // typeProvider3: WPVariableTypeProvider types the globals WordPress declares.
    String text = "<?php\nfunction f() {\n  global $wpdb;\n  $wpdb->query('');\n}\n";
    Path path = Files.writeString(dir.resolve("a.php"), text);
    // Both projects see the same folder, and only "on" gets WordPress support. The loop shows that
    // the first argument of State switches support.
    HostProject off = new HostProject(dir), on = new HostProject(dir);
    WPDataService.getInstance(on).setState(new WPDataService.State(true, null, true, true));
    for (HostProject project : List.of(off, on)) {
      // Of the two $wpdb variables, the one followed by "->" is picked by its offset, not the
      // global declaration.
      Variable wpdb = PsiTreeUtil.findChildrenOfType(parse(project, path), Variable.class).stream()
        .filter(v -> v.getTextOffset() == text.indexOf("$wpdb->")).findFirst().orElseThrow();
      assertEquals(project == on, wpdb.getType().toString().contains("\\wpdb"), wpdb.getType().toString());
    }
  }

  @Test
  void testFinderKnowsTestClassesByTheRegisteredFrameworks(@TempDir Path dir) throws Exception {
    // testFrameworkType: the finder asks each registered framework whether a class is a test.
    Path path = Files.writeString(dir.resolve("a.php"), "<?php\nclass Cart {}\nclass CartTest {}\nabstract class BaseTest {}\n");
    List<PhpClass> classes = List.copyOf(PsiTreeUtil.findChildrenOfType(parse(new HostProject(dir), path), PhpClass.class));
    PhpTestFinder finder = new PhpTestFinder();
    // A class named CartTest is a test, and Cart is not. BaseTest has the same suffix but is
    // abstract, and it is not a test either.
    assertEquals(List.of(false, true, false), classes.stream().map(finder::isTest).toList());
  }

  @Test
  void wordPressNoopDeclarationIsNoSecondDefinitionWhileWordPressSupportIsOn(@TempDir Path dir) throws Exception {
    // multipleDeclarationFilter: WPNoopDeclarationFilter drops the stand-ins of wp-admin/includes/noop.php.
    Files.createDirectories(dir.resolve("wp-admin/includes"));
    Path noop = Files.writeString(dir.resolve("wp-admin/includes/noop.php"), "<?php\nclass S5EpNoopThing {}\n");
    Path path = Files.writeString(dir.resolve("a.php"), "<?php\nclass S5EpNoopThing {}\n");
    HostProject project = new HostProject(dir);
    PsiFile file = parse(project, path);
    // Both files go into the stub index, so the inspection can see the second declaration of the
    // same class.
    StubIndex.getInstance().indexFile(parse(project, noop));
    StubIndex.getInstance().indexFile(file);
    for (boolean wordPress : List.of(false, true)) {
      WPDataService.getInstance(project).setState(new WPDataService.State(wordPress, null, true, true));
      ProblemsHolder holder = new ProblemsHolder(file);
      PsiElementVisitor visitor = new PhpMultipleClassDeclarationsInspection().buildVisitor(holder, false);
      PsiTreeUtil.findChildrenOfType(file, PhpClass.class).forEach(c -> c.accept(visitor));
      // A fresh holder and visitor are built on each pass. Without WordPress support, the
      // declaration in noop.php makes one problem. With support on, it is filtered out and none is
      // reported.
      assertEquals(wordPress ? 0 : 1, holder.getResults().size());
    }
  }
}
