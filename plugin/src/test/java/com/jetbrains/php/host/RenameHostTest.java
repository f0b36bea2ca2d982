/*
 * Checks renames through HostRename, which takes a file, a character offset into it and a new
 * name, and returns text that the tests search for the rewritten code. A refused rename surfaces
 * as an IllegalArgumentException with a message. Each case writes PHP into a temporary folder and
 * picks the offset with indexOf on the same text, so the first occurrence of the name decides what
 * gets renamed.
 */
package com.jetbrains.php.host;

import com.intellij.ide.plugins.HostRename;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RenameHostTest {
  @Test
  void renamesTheOverridingMethodsAndTheOldStyleConstructorAlong(@TempDir Path dir) throws Exception {
    String methods = "<?php\nclass C { public function run() { return 1; } }\nclass P extends C { public function run() { return parent::run(); } }\n(new P())->run();\n";
    Path a = Files.writeString(dir.resolve("a.php"), methods);
    // The first run is the declaration in class C. The override in P, the parent::run() call and
    // the call on new P() must all follow it.
    String renamed = HostRename.rename(a.toString(), methods.indexOf("run"), "go");
    assertTrue(renamed.contains("class C { public function go()") && renamed.contains("class P extends C { public function go() { return parent::go(); } }")
               && renamed.contains("(new P())->go();"), renamed);

    Path b = Files.writeString(dir.resolve("b.php"), "<?php\nclass Old { function Old() {} }\n$o = new Old();\n");
    // Offset 13 lands inside Old in 'class Old': '<?php' and its newline take offsets 0 to 5, and
    // 'class ' takes 6 to 11. The old-style constructor named after the class is renamed along
    // with it.
    assertTrue(HostRename.rename(b.toString(), 13, "Fresh").contains("class Fresh { function Fresh() {} }\n$o = new Fresh();"));
  }

  @Test
  void renamesTheMethodATraitBringsToAClassOfTheInterfaceAndItsCalls(@TempDir Path dir) throws Exception {
    String text = "<?php\ninterface Stoppable { public function isStopped(): bool; }\ntrait StopsOnce { public function isStopped(): bool { return false; } }\n" +
                  "final class Placed implements Stoppable { use StopsOnce; }\necho (new Placed())->isStopped();\n";
    Path a = Files.writeString(dir.resolve("a.php"), text);
    // The first isStopped is the interface method. The trait's method reaches Placed through use,
    // and both it and the call on Placed must be renamed.
    String renamed = HostRename.rename(a.toString(), text.indexOf("isStopped"), "halted");
    assertTrue(renamed.contains("trait StopsOnce { public function halted()") && renamed.contains("(new Placed())->halted();"), renamed);
  }

  @Test
  void renamesTheCallsOnTheElementsOfCasesAndOfAVariadicParameter(@TempDir Path dir) throws Exception {
    // Enums need PHP 8.1 or later, so the project level is raised through composer.json before the
    // file is read.
    Files.writeString(dir.resolve("composer.json"), "{\"require\": {\"php\": \">=8.2\"}}");
    String text = "<?php\nenum Level { case Low; function label() { return 1; } }\nforeach (Level::cases() as $c) { $c->label(); }\n" +
                  "interface Shape { function area(); }\nfunction total(Shape ...$shapes) { foreach ($shapes as $s) { $s->area(); } }\n";
    Path a = Files.writeString(dir.resolve("a.php"), text);
    // label and title have the same length, so the offset of area taken from the original text
    // stays valid even if the first rename changed the file. Each call is typed only through
    // Level::cases() or through the variadic Shape parameter.
    assertTrue(HostRename.rename(a.toString(), text.indexOf("label"), "title").contains("$c->title();"));
    assertTrue(HostRename.rename(a.toString(), text.indexOf("area"), "surface").contains("$s->surface();"));
  }

  @Test
  void renamesAClassInTheUseOfItsAliasOnly(@TempDir Path dir) throws Exception {
    Path point = Files.writeString(dir.resolve("Point.php"), "<?php\nnamespace App\\Model;\nclass Point {}\n");
    Files.writeString(dir.resolve("g.php"), "<?php\nnamespace App;\nuse App\\Model\\Point as Pt;\n/** @var Pt $p */\n$p = new Pt();\n");
    // Offset 34 is inside Point in its declaration. In g.php only the imported name changes, while
    // the alias Pt in the doc comment and in new stays as it is.
    assertTrue(HostRename.rename(point.toString(), 34, "Dot").endsWith("use App\\Model\\Dot as Pt;\n/** @var Pt $p */\n$p = new Pt();\n"));
  }

  @Test
  void refusesARenameToANameTheClassHasWithTheConflict(@TempDir Path dir) throws Exception {
    String text = "<?php\nenum Suit { case Hearts; case Spades; }\nclass Rect { function area() {} function label() {} }\n";
    Path a = Files.writeString(dir.resolve("a.php"), text);
    // Renaming the case Hearts to the existing case Spades, and area to the existing method label,
    // are both refused, and each message names the kind of member that clashes.
    assertEquals("Conflicts: A constant with the same name already exists", assertThrows(IllegalArgumentException.class,
      () -> HostRename.rename(a.toString(), text.indexOf("Hearts"), "Spades")).getMessage());
    assertEquals("Conflicts: A method with the same name already exists", assertThrows(IllegalArgumentException.class,
      () -> HostRename.rename(a.toString(), text.indexOf("area"), "label")).getMessage());
  }

  @Test
  void renamesAFileWithTheClassNamedAfterIt(@TempDir Path dir) throws Exception {
    Path main = Files.writeString(dir.resolve("main.php"), "<?php\nrequire_once \"Foo.php\";\n$f = new Foo();\n");
    Files.writeString(dir.resolve("Foo.php"), "<?php\nclass Foo {}\n");
    // Offset 21 falls inside Foo.php in the require_once string, so the file itself is renamed.
    // The class named after the file becomes Bar, and the returned text shows Bar.php followed by
    // its new contents.
    String renamed = HostRename.rename(main.toString(), 21, "Bar.php");
    assertTrue(renamed.contains("Bar.php\n<?php\nclass Bar {}") && renamed.contains("require_once \"Bar.php\";\n$f = new Bar();"), renamed);
    // The rename also moves the file on disk.
    assertTrue(Files.exists(dir.resolve("Bar.php")) && !Files.exists(dir.resolve("Foo.php")));
  }

  @Test
  void renamesAFileRequiredThroughADirPath(@TempDir Path dir) throws Exception {
    Path main = Files.writeString(dir.resolve("main.php"), "<?php\nrequire __DIR__ . \"/lib/Helper.php\";\n$h = new Helper();");
    Files.createDirectories(dir.resolve("lib"));
    Files.writeString(dir.resolve("lib/Helper.php"), "<?php\nclass Helper {}\n");
    // Offset 32 is inside Helper.php in the __DIR__ path. Both the path text and the class follow
    // the file's new name.
    assertTrue(HostRename.rename(main.toString(), 32, "Tool.php").endsWith("require __DIR__ . \"/lib/Tool.php\";\n$h = new Tool();"));
  }

  @Test
  void renamesAFieldAssignedInTheConstructorOnlyAndSaysWhenNothingChanged(@TempDir Path dir) throws Exception {
    String text = "<?php\nclass Counter { function __construct() { $this->cnt = 0; } function inc() { $this->cnt++; return $this->cnt; } }\n";
    Path a = Files.writeString(dir.resolve("a.php"), text);
    // The three $this->cnt occurrences (assignment, increment and return) count as usages even
    // though no field is declared. The first cnt in the text is the constructor's assignment.
    assertEquals(3, com.intellij.ide.plugins.HostDoc.usages(a.toString(), text.indexOf("cnt")).size());
    // Renaming to the same name reports that nothing changed instead of throwing.
    assertEquals("Nothing was renamed: no file changed\n", HostRename.rename(a.toString(), text.indexOf("cnt"), "cnt"));
    // text.replace swaps all three occurrences, so endsWith checks that every usage was renamed.
    assertTrue(HostRename.rename(a.toString(), text.indexOf("cnt"), "total").endsWith(text.replace("cnt", "total")));
  }

  @Test
  void renamesAClassInItsDocTypesAndStringsAndRefusesAnInvalidName(@TempDir Path dir) throws Exception {
    String text = "<?php\nclass Point {}\n/** @var Point */\n$p = new Point();\necho class_exists(\"Point\");\n";
    Path a = Files.writeString(dir.resolve("a.php"), text);
    // The doc type, the new expression and the string passed to class_exists all follow the class.
    assertTrue(HostRename.rename(a.toString(), text.indexOf("Point"), "Dot").contains("/** @var Dot */\n$p = new Dot();\necho class_exists(\"Dot\");"));
    Path b = Files.writeString(dir.resolve("b.php"), "<?php\n$p = 1;\n");
    // Offset 8 is just past $p in b.php. A name starting with a digit is refused, and the message
    // names the element kind.
    String refused = assertThrows(IllegalArgumentException.class, () -> HostRename.rename(b.toString(), 8, "1p")).getMessage();
    assertEquals("'1p' is not a valid name for the variable", refused);
  }

  @Test
  void renamesAMethodInAnArrayCallableAndAFunctionInANamespacedCallableString(@TempDir Path dir) throws Exception {
    String text = "<?php\nnamespace Shop;\nfunction cents_of($x) { return $x; }\nclass Money { function format($n) { return $n; } }\n" +
                  "$m = new Money();\narray_map([$m, 'format'], [1]);\ncall_user_func('Shop\\cents_of', 2);\n";
    Path a = Files.writeString(dir.resolve("a.php"), text);
    // The method name given as a string inside the array callable [$m, 'format'] is renamed.
    assertTrue(HostRename.rename(a.toString(), text.indexOf("format"), "render").contains("array_map([$m, 'render'], [1]);"));
    // The Java literal holds one backslash, so the PHP string is the namespaced name. Its
    // namespace prefix stays and only the function name changes.
    assertTrue(HostRename.rename(a.toString(), text.indexOf("cents_of"), "cents").contains("call_user_func('Shop\\cents', 2);"));
  }

  @Test
  void renamesANamespacedClassInStringsKeepingTheirNamespace(@TempDir Path dir) throws Exception {
    String text = "<?php\nnamespace Shop;\nfinal class Money { static function zero() { return 0; } }\n" +
                  "class_exists('\\Shop\\Money');\ncall_user_func('Shop\\Money::zero');\n";
    Path a = Files.writeString(dir.resolve("a.php"), text);
    // Both the class name with a leading backslash and the Class::method callable keep Shop and
    // change only Money.
    assertTrue(HostRename.rename(a.toString(), text.indexOf("Money"), "Amount")
                 .contains("class_exists('\\Shop\\Amount');\ncall_user_func('Shop\\Amount::zero');"));
  }
}
