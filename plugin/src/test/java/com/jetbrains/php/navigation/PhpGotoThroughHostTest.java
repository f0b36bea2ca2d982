/*
 * Checks go to declaration from PHP references as the host finds them. Each test writes PHP files
 * into a temp directory, marks the caret with "|", and compares ExampleHost.gotoTargets, or
 * HostDoc.implementations, with "path:line:column" strings. gotoTargets writes the text without
 * the marker and passes the marker's index as the caret offset. at builds the expected location
 * with forward slashes and 1-based line and column. Library files that a test writes into the same
 * directory are where cross-file targets land.
 */
package com.jetbrains.php.navigation;

import com.intellij.ide.plugins.ExampleHost;
import com.intellij.ide.plugins.HostDoc;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Go to declaration from PHP references as the host finds them: "|" marks the caret. */
class PhpGotoThroughHostTest {
  /**
   * JUnit injects a fresh directory for each test, and every file that a test writes goes into it.
   */
  @TempDir Path dir;

  private List<String> gotoTargets(String text) throws Exception {
    return gotoTargets("main.php", text);
  }

  /**
   * Every "|" is removed before writing. The caret is the index of the first "|", which is also
   * its offset in the written file because nothing before it changes.
   */
  private List<String> gotoTargets(String name, String text) throws Exception {
    Path file = Files.writeString(dir.resolve(name), text.replace("|", ""));
    return ExampleHost.gotoTargets(file.toString(), text.indexOf('|'));
  }

  private String at(String name, int line, int column) {
    return dir.resolve(name).toString().replace('\\', '/') + ":" + line + ":" + column;
  }

  @Test
  void leadsFromAFunctionCallAndAClassReferenceToTheirDeclarationsInAnotherFile() throws Exception {
    Files.writeString(dir.resolve("lib.php"), "<?php\nfunction helper($y) {}\nclass Bar {}\n");
    assertEquals(List.of(at("lib.php", 2, 1)), gotoTargets("<?php\nhel|per(1);\n$o = new Bar();\n"));
    assertEquals(List.of(at("lib.php", 3, 1)), gotoTargets("<?php\nhelper(1);\n$o = new B|ar();\n"));
  }

  @Test
  void leadsFromAVariableToItsFirstAssignmentInTheSameFunction() throws Exception {
    assertEquals(List.of(at("main.php", 3, 3)),
                 gotoTargets("<?php\nfunction f() {\n  $total = 1;\n  $total = 2;\n  return $to|tal;\n}\n$total = 3;\n"));
  }

  @Test
  void leadsFromAMethodCallToTheMethodOfTheVariablesClass() throws Exception {
    assertEquals(List.of(at("main.php", 2, 13)),
                 gotoTargets("<?php\nclass Foo { function bar() {} }\nclass Baz { function bar() {} }\n$value = new Foo();\n$value->b|ar();\n"));
  }

  @Test
  void leadsFromACallThroughATraitAliasToTheAlias() throws Exception {
    assertEquals(List.of(at("main.php", 3, 46)), gotoTargets("<?php\ntrait Greets { function greet() {} }\n" +
                                                             "class Host { use Greets { greet as protected hello; } " +
                                                             "function run() { $this->hel|lo(); } }\n"));
  }

  @Test
  void leadsFromABreakPastItsLoopAndFromAContinueToItsLoop() throws Exception {
    String loop = "<?php\nforeach ([1] as $i) {\n  if ($i) %s;\n}\necho 1;\n";
    assertEquals(List.of(at("b.php", 5, 1)), gotoTargets("b.php", String.format(loop, "br|eak")));
    assertEquals(List.of(at("c.php", 2, 1)), gotoTargets("c.php", String.format(loop, "cont|inue")));
  }

  @Test
  void leadsFromACallOnTheResultOfAStaticFactoryInAnotherFileToTheMethod() throws Exception {
    Files.writeString(dir.resolve("lib.php"), "<?php\nclass Account {\n  static function open(): Account { return new Account(); }\n  function deposit() {}\n}\n");
    assertEquals(List.of(at("lib.php", 4, 3)), gotoTargets("<?php\n$x = Account::open();\n$x->dep|osit();\n"));
  }

  @Test
  void leadsFromACallOnATemplateBoundAtTheCallOrByTheReceiversTypeArgumentsToTheMethod() throws Exception {
    Files.writeString(dir.resolve("lib.php"), "<?php\nclass Lg { function info() {} }\n/** @template T */\nclass Coll { /** @return T */ function first() {} }\n" +
                                              "/**\n * @template T\n * @param class-string<T> $id\n * @return T\n */\nfunction mk(string $id) { return new $id(); }\n");
    assertEquals(List.of(at("lib.php", 2, 12)), gotoTargets("a.php", "<?php\nmk(Lg::class)->in|fo();\n"));
    assertEquals(List.of(at("lib.php", 2, 12)), gotoTargets("b.php", "<?php\n/** @var Coll<Lg> $c */\n$c = f();\n$c->first()->in|fo();\n"));
  }

  @Test
  void leadsFromACallOnATemplateBoundByTheConstructorsArgumentsToTheMethod() throws Exception {
    Files.writeString(dir.resolve("lib.php"), "<?php\nclass Lg { function info() {} }\n/** @template T */\nclass Coll {\n" +
                                              "  /** @param list<T> $items */\n  function __construct(array $items) {}\n  /** @return T */\n  function first() {}\n}\n");
    // The constructor's list<T> parameter, given [new Lg()], binds T of the new Coll to Lg.
    assertEquals(List.of(at("lib.php", 2, 12)), gotoTargets("<?php\n$a = new Coll([new Lg()]);\n$a->first()->in|fo();\n"));
  }

  @Test
  void leadsFromACallOnATemplateBoundFromAnArrayOfVariablesToTheMethod() throws Exception {
    Files.writeString(dir.resolve("lib.php"), "<?php\nclass Lg { function __construct($n) {} function info() {} }\n/** @template T */\nclass Coll {\n" +
                                              "  /** @param list<T> $items */\n  function __construct(array $items) {}\n  /** @return T */\n  function first() {}\n}\n" +
                                              "/**\n * @template T\n * @param list<T> $items\n * @return T\n */\nfunction firstOf(array $items) {}\n");
    assertEquals(List.of(at("lib.php", 2, 40)), gotoTargets("a.php", "<?php\n$l = new Lg(1);\n$c = new Coll([$l]);\n$c->first()->in|fo();\n"));
    assertEquals(List.of(at("lib.php", 2, 40)), gotoTargets("b.php", "<?php\n$l = new Lg(1);\n$ls = [$l];\nfirstOf($ls)->in|fo();\n"));
  }

  @Test
  void leadsFromACallOnATemplateBoundByAReceiverThatIsACallsResultOrStaticToTheMethod() throws Exception {
    Files.writeString(dir.resolve("lib.php"), "<?php\nclass Item { function label() {} }\n/** @template T */\nclass Box {\n  /** @return T */\n" +
                                              "  function first() {}\n  /** @return static<T> */\n  function copy() {}\n}\n" +
                                              "/** @return Box<Item> */\nfunction items() {}\n");
    assertEquals(List.of(at("lib.php", 2, 14)), gotoTargets("a.php", "<?php\nitems()->first()->lab|el();\n"));
    // copy() returns static<T>, which keeps T bound to Item through the extra call.
    assertEquals(List.of(at("lib.php", 2, 14)), gotoTargets("b.php", "<?php\nitems()->copy()->first()->lab|el();\n"));
  }

  @Test
  void leadsFromACallOfAnInterfaceMethodThatAnAnonymousClassImplementsToTheInterfacesMethod() throws Exception {
    Files.writeString(dir.resolve("anon.php"), "<?php\n$a = new class implements Keyed { function key(): int { return 2; } };\n");
    String text = "<?php\ninterface Keyed { function key(): int; }\nclass Row implements Keyed { function key(): int { return 1; } }\n" +
                  "function show(Keyed $k) { return $k->k|ey(); }\n";
    assertEquals(List.of(at("main.php", 2, 19)), gotoTargets(text));
    // Implementations list the anonymous class's key at anon.php 2:35 and Row's key at main.php
    // 3:30.
    assertEquals(List.of(at("anon.php", 2, 35), at("main.php", 3, 30)), HostDoc.implementations(dir.resolve("main.php").toString(), text.indexOf('|')));
  }

  @Test
  void leadsFromANamespaceDeclaredInTwoFilesToBoth() throws Exception {
    Files.writeString(dir.resolve("a.php"), "<?php\nnamespace Lib;\nclass A {}\n");
    Files.writeString(dir.resolve("b.php"), "<?php\nnamespace Lib;\nclass B {}\n");
    assertEquals(List.of(at("a.php", 2, 1), at("b.php", 2, 1)), gotoTargets("<?php\n$x = new \\L|ib\\A();\n"));
  }

  @Test
  void leadsFromTheMethodNameInAnArrayCallableToTheMethod() throws Exception {
    assertEquals(List.of(at("main.php", 2, 15)),
                 gotoTargets("<?php\nclass Money { function format($n) { return $n; } }\n$m = new Money();\narray_map([$m, 'for|mat'], [1]);\n"));
  }

  @Test
  void leadsFromAnIncludePathBuiltFromDirnameOfDirOrFromOneVariableUsedTwiceToTheFile() throws Exception {
    Files.createDirectories(dir.resolve("lib"));
    String lib = Files.writeString(dir.resolve("lib/a.php"), "<?php\n").toString();
    // dirname(__DIR__) is the temp directory's parent, so appending the directory's own name and
    // "/lib/a.php" leads back to lib/a.php.
    assertEquals(List.of(lib), gotoTargets("b.php", "<?php\ninclude dirname(__DIR__) . \"/" + dir.getFileName() + "/lib/a|.php\";\n"));
    // With $d = "lib", the concatenated path is __DIR__ . "/lib/../lib/a.php", which also resolves
    // to lib/a.php.
    assertEquals(List.of(lib), gotoTargets("c.php", "<?php\n$d = \"lib\";\ninclude __DIR__ . \"/\" . $d . \"/../\" . $d . \"/a|.php\";\n"));
  }
}
