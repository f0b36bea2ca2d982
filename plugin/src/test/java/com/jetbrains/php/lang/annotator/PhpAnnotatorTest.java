/*
 * Runs the PHP annotators over a directory holding one file and checks their reports as text. Each
 * test writes PHP code to a.php, runs inspect on it and looks for a line of the form
 * file:line:column: PhpAnnotator: message, with 1-based line and column. An assertFalse on a
 * location proves that a spot which must stay silent gets no report.
 */
package com.jetbrains.php.lang.annotator;

import com.intellij.ide.plugins.ExampleHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The annotators registered for PHP, run by the host's inspect as the IDE runs them: on each element of a parsed file. */
class PhpAnnotatorTest {
  /**
   * Overwrites a.php in dir and returns everything inspect printed for that directory; the
   * PrintStream flushes on each write, so out holds the whole report when it is read.
   */
  private static String inspect(Path dir, String text) throws Exception {
    Files.writeString(dir.resolve("a.php"), text);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ExampleHost.inspect(List.of(dir.toString()), PhpAnnotatorTest.class.getClassLoader(), new PrintStream(out, true));
    return out.toString();
  }

  @Test
  void reportsThisAsAParameterAndNothingOnTheFixedCode(@TempDir Path bad, @TempDir Path fixed) throws Exception {
    // Column 12 is the "$" of $this, after the 11 characters of "function f(".
    assertTrue(inspect(bad, "<?php\nfunction f($this) {}\n").contains("a.php:2:12: PhpAnnotator: Cannot use $this as a parameter"));
    assertFalse(inspect(fixed, "<?php\nfunction f($that) {}\n").contains("PhpAnnotator"));
  }

  @Test
  void reportsOnlyTheRepeatedModifierAndNotTheStaticAfterIt(@TempDir Path dir) throws Exception {
    String out = inspect(dir, "<?php\nclass C {\n  public public static function f() {}\n}\n");
    // Column 10 is the second "public"; column 17, the "static" after it, must carry no report.
    assertTrue(out.contains("a.php:3:10: PhpAnnotator: Multiple modifiers are not allowed"), out);
    assertFalse(out.contains("a.php:3:17: PhpAnnotator"), out);
  }

  @Test
  void reportsAVariableUnderAUnaryOperatorInAFieldDefault(@TempDir Path dir) throws Exception {
    // Column 23 is the "-", so the report covers the whole unary expression, not just $x.
    assertTrue(inspect(dir, "<?php\nclass C { public $p = -$x; }\n").contains("a.php:2:23: PhpAnnotator: Expression is not allowed as field default value"));
  }

  @Test
  void reportsAVariableInAnArrayParameterDefault(@TempDir Path dir) throws Exception {
    // Column 17 is the "[" of the array that holds $b.
    assertTrue(inspect(dir, "<?php\nfunction f($a = [$b]) {}\n").contains("a.php:2:17: PhpAnnotator: Expression is not allowed as parameter default value"));
  }

  @Test
  void aPropertyTagDoesNotStopTheChecksOfInheritedConstants(@TempDir Path dir) throws Exception {
    // Column 28 is the case name A, the enum case that clashes with the interface constant A.
    assertTrue(inspect(dir, "<?php\ninterface I { const A = 1; }\n/** @property int $x */\nenum E implements I { case A; }\n")
      .contains("a.php:4:28: PhpAnnotator: Cannot inherit previously inherited or override constant A from interface I"));
  }

  @Test
  void reportsAStringDefaultOfAnIntParameter(@TempDir Path dir) throws Exception {
    String out = inspect(dir, "<?php\nfunction f(int $x = 'a', float $y = 1) {}\n");
    // Column 21 is the 'a' literal; column 37 is the 1 given to the float parameter, which must
    // not be reported.
    assertTrue(out.contains("a.php:2:21: PhpAnnotator: Argument passed must be of the type \\int, \\string given"), out);
    assertFalse(out.contains("a.php:2:37: PhpAnnotator"), out);
  }

  @Test
  void checksEveryTraitNamedAfterInsteadof(@TempDir Path dir) throws Exception {
    String out = inspect(dir, "<?php\ntrait A { function foo() {} }\ntrait B { function foo() {} }\n" +
                              "class C { use A, B { A::foo insteadof B, D; } }\n");
    // Column 42 is D, the second trait named after insteadof.
    assertTrue(out.contains("a.php:4:42: PhpAnnotator: Required trait D wasn't added to C"), out);
  }

  @Test
  void anAliasWithoutAModifierKeepsTheAccessOfTheTraitMethod(@TempDir Path dir) throws Exception {
    String out = inspect(dir, "<?php\ntrait T { private function foo() {} }\nclass C { use T { foo as bar; } }\n(new C())->bar();\n");
    // Column 12 is bar in the call outside the class; the alias keeps foo's private access.
    assertTrue(out.contains("a.php:4:12: PhpAnnotator: Member has private access"), out);
  }
}
