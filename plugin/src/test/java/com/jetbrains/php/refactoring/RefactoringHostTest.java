/*
 * Tests drive PHP refactorings and code generators through HostAction.perform. Each test writes
 * PHP source into a JUnit temporary directory, then names an action id and a place. The place is a
 * caret "line:column" or a range "line:column-line:column", and the call may also carry a name
 * typed by the user. The report lists each changed file as "--- " plus its path and new text, and
 * an empty report means the action refused. Whitespace is stripped from both sides of every
 * comparison except one generator test. The change-signature and constant-move tests instead open
 * the file as PSI, run the dialog or processor themselves and compare psi.getText(), and the last
 * test captures System.err to read the refusal messages.
 */
package com.jetbrains.php.refactoring;

import com.intellij.ide.plugins.HostAction;
import com.intellij.openapi.ui.DialogWrapper;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureDialog;
import com.jetbrains.php.refactoring.changeSignature.PhpMethodDescriptor;
import com.jetbrains.php.refactoring.changeSignature.PhpParameterInfo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Refactorings and code generation as the host's "action" command runs them; the spacing is the formatter's, so it is left out of the comparison. */
class RefactoringHostTest {
  /**
   * Runs action id on file at place with typed as the name the user enters, and returns the report
   * with all whitespace removed. With typed null the action keeps its own proposed name, which is
   * $var or $t in the first two tests.
   */
  private static String action(String id, Path file, String place, String typed) throws Exception {
    // The typed name reaches the action only through this static field, so it is set right before
    // perform and shared by every test in the class.
    DialogWrapper.typedByUser = typed;
    try {
      // The regex \s+ removes spaces and newlines alike, so "--- /x/a.php\n<?php" is compared as
      // "---/x/a.php<?php"; the expected strings get the same treatment, so they can be written
      // with readable spacing.
      return HostAction.perform(id, file.toString(), place, RefactoringHostTest.class.getClassLoader()).replaceAll("\\s+", "");
    }
    finally {
      // Cleared in finally, so a failing action cannot leave its name behind for a later test that
      // passes null.
      DialogWrapper.typedByUser = null;
    }
  }

  @Test
  void introduceVariableTakesTheSelectedExpressionIntoAVariable(@TempDir Path dir) throws Exception {
    // Columns count from 1 and the end column is excluded: in "  echo $a * 10;" column 8 is '$'
    // and column 15 is ';', so 3:8-3:15 selects "$a * 10".
    Path file = Files.writeString(dir.resolve("a.php"), "<?php\nfunction f($a) {\n  echo $a * 10;\n}\n");
    // Each changed file appears as "--- " plus its path and then its whole new text, with the
    // variable assigned right before the statement that used the expression.
    assertEquals(("--- " + file + "<?php function f($a) { $var = $a * 10; echo $var; }").replaceAll("\\s+", ""),
                 action("IntroduceVariable", file, "3:8-3:15", null));
  }

  @Test
  void introduceFieldOfANewExpressionAssignsTheFieldInTheMethod(@TempDir Path dir) throws Exception {
    // In "    $t = new \ArrayObject([]);" (the Java "\\" is one backslash) column 10 is 'n' and
    // column 30 is ';', so 4:10-4:30 selects the new expression. The field takes the name $t, is
    // assigned through $this at the selection, and $t then reads the field.
    Path file = Files.writeString(dir.resolve("a.php"), "<?php\nclass A {\n  function f() {\n    $t = new \\ArrayObject([]);\n  }\n}\n");
    assertEquals(("--- " + file + "<?php class A { private $t; function f() { $this->t = new \\ArrayObject([]); $t = $this->t; } }").replaceAll("\\s+", ""),
                 action("IntroduceField", file, "4:10-4:30", null));
  }

  @Test
  void introduceTakesTheNameTypedInPlace(@TempDir Path dir) throws Exception {
    // One source text is shared by three actions, and each action starts from it again.
    String text = "<?php\nclass A {\n  function f() {\n    $t = new \\ArrayObject([]);\n  }\n}\n";
    Path file = Files.writeString(dir.resolve("a.php"), text);
    // The typed "obj" replaces the proposed $t as the field name, while the local $t still reads
    // the field.
    assertEquals(("--- " + file + "<?php class A { private $obj; function f() { $this->obj = new \\ArrayObject([]); $t = $this->obj; } }").replaceAll("\\s+", ""),
                 action("IntroduceField", file, "4:10-4:30", "obj"));
    // a.php is written again before each action, so every action starts from the same text.
    Files.writeString(file, text);
    assertEquals(("--- " + file + "<?php class A { function f() { $list = new \\ArrayObject([]); $t = $list; } }").replaceAll("\\s+", ""),
                 action("IntroduceVariable", file, "4:10-4:30", "list"));
    Files.writeString(file, text);
    // The selection leaves the body: f gains the parameter $items and $t reads it.
    assertEquals(("--- " + file + "<?php class A { function f($items) { $t = $items; } }").replaceAll("\\s+", ""),
                 action("IntroduceParameter", file, "4:10-4:30", "items"));
  }

  @Test
  void introduceRefusesANameTypedInPlaceThatIsTaken(@TempDir Path dir) throws Exception {
    // Both typed names below are taken: $a is the parameter of f and $n is a field of A. 5:12-5:19
    // selects "$a * 10" in "    return $a * 10;".
    Path file = Files.writeString(dir.resolve("a.php"), "<?php\nclass A {\n  private $n;\n  function f($a) {\n    return $a * 10;\n  }\n}\n");
    // An empty report is how a refusal shows: no file is listed as changed.
    assertEquals("", action("IntroduceVariable", file, "5:12-5:19", "a"));
    assertEquals("", action("IntroduceField", file, "5:12-5:19", "n"));
    // A refused parameter leaves the calls in other files as they were too.
    Path pct = Files.writeString(dir.resolve("pct.php"), "<?php\nfunction pct($c, $p) {\n  return $c * $p / 100;\n}\n");
    // b.php calls pct, so a parameter added to pct would have to change this call too.
    Files.writeString(dir.resolve("b.php"), "<?php\necho pct(5, 10);\n");
    // 3:20-3:23 selects "100" in "  return $c * $p / 100;", and the typed "c" clashes with the
    // parameter $c, so the report stays empty and lists neither pct.php nor b.php.
    assertEquals("", action("IntroduceParameter", pct, "3:20-3:23", "c"));
  }

  @Test
  void introduceConstantTakesTheNameTypedInPlace(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("a.php"), "<?php\nclass Tax {\n  function add($net) {\n    return $net * 1.19;\n  }\n}\n");
    // Inside a class the constant becomes a public class constant read through self::. 4:19-4:23
    // selects "1.19" in "    return $net * 1.19;".
    assertEquals(("--- " + file + "<?php class Tax { public const VAT = 1.19; function add($net) { return $net * self::VAT; } }").replaceAll("\\s+", ""),
                 action("IntroduceConstant", file, "4:19-4:23", "VAT"));
    Files.writeString(file, "<?php\nclass Tax {\n  function add($net) {\n    return $net * 1.19;\n  }\n}\n");
    // "1bad" begins with a digit. The action still changes the file, but the report shows the
    // constant under the name C.
    assertTrue(action("IntroduceConstant", file, "4:19-4:23", "1bad").contains("return$net*self::C;"));
    // Outside any class the constant is declared at namespace level and read by its bare name.
    // 4:15-4:17 selects "60" in "  return $h * 60;".
    Files.writeString(file, "<?php\nnamespace App;\nfunction m($h) {\n  return $h * 60;\n}\n");
    assertEquals(("--- " + file + "<?php namespace App; const PER_HOUR = 60; function m($h) { return $h * PER_HOUR; }").replaceAll("\\s+", ""),
                 action("IntroduceConstant", file, "4:15-4:17", "PER_HOUR"));
  }

  @Test
  void moveFunctionMakesItAStaticMethodOfTheTypedClassAndRewritesTheCallsInOtherFiles(@TempDir Path dir) throws Exception {
    // a.php holds both the function to move and the target class Box.
    Path a = Files.writeString(dir.resolve("a.php"), "<?php\nnamespace App;\nfunction helper($x) { return $x; }\nclass Box {\n}\n");
    Path b = Files.writeString(dir.resolve("b.php"), "<?php\nnamespace App;\necho helper(5);\n");
    // The caret 3:11 falls inside the name helper, and the Java "App\\Box" is App\Box. The
    // function leaves file level and becomes a public static method of Box. The call in b.php,
    // which shares namespace App, becomes Box::helper(5), and the report lists a.php before b.php.
    assertEquals(("--- " + a + "<?php namespace App; class Box { public static function helper($x) { return $x; } }" +
                  "--- " + b + "<?php namespace App; echo Box::helper(5);").replaceAll("\\s+", ""),
                 action("Move", a, "3:11", "App\\Box"));
  }

  @Test
  void moveFunctionUsedAsACallbackNamesTheClassInSingleQuotes(@TempDir Path dir) throws Exception {
    Path a = Files.writeString(dir.resolve("a.php"), "<?php\nnamespace tools;\nfunction helper($x) { return $x; }\nclass Box {\n}\n");
    // b.php has no namespace and passes the function as a string callable to call_user_func.
    Files.writeString(dir.resolve("b.php"), "<?php\necho call_user_func('tools\\helper', 5);\n");
    // The string callable becomes an array of the fully qualified class name, with a leading
    // backslash, and the method name, both in single quotes.
    assertTrue(action("Move", a, "3:11", "tools\\Box").endsWith("echocall_user_func(array('\\tools\\Box','helper'),5);"));
  }

  @Test
  void moveStaticMethodPutsItIntoTheTypedClassAndRewritesItsCalls(@TempDir Path dir) throws Exception {
    // Source class, target class and the call share one file, so the report has a single section.
    Path file = Files.writeString(dir.resolve("a.php"), "<?php\nclass Src {\n  public static function util($x) { return $x; }\n}\nclass Dst {\n}\necho Src::util(2);\n");
    // The caret 3:27 falls on util in "  public static function util". The method leaves Src, and
    // the call is retargeted to Dst.
    assertEquals(("--- " + file + "<?php class Src { } class Dst { public static function util($x) { return $x; } } echo Dst::util(2);").replaceAll("\\s+", ""),
                 action("Move", file, "3:27", "Dst"));
  }

  @Test
  void moveStaticMethodCalledOnANewObjectKeepsTheConstructionWithItsArguments(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("a.php"), "<?php\nnamespace Lib;\nclass Src {\n  public function __construct($n) {}\n  public static function util($x) { return $x; }\n}\n" +
                                                        "class Dst {\n}\necho (new \\Lib\\Src(1))->util(2);\n");
    // The call's receiver is a constructed object, so "new \Lib\Src(1);" stays as its own
    // statement before the call. The constructor still runs with its argument 1, while the call
    // becomes Dst::util(2).
    assertTrue(action("Move", file, "5:27", "Lib\\Dst").endsWith("new\\Lib\\Src(1);echoDst::util(2);"));
  }

  @Test
  void moveStaticMethodIntoASubclassThatDeclaresItIsRefused(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("a.php"), "<?php\nclass A {\n  public static function m() { return 1; }\n}\n" +
                                                        "class B extends A {\n  public static function m() { return 2; }\n}\n");
    // B already declares its own m, so moving A::m into B is refused and the report is empty.
    assertEquals("", action("Move", file, "3:27", "B"));
  }

  @Test
  void moveClassPutsItIntoTheTypedNamespaceAndItsFolderAndRewritesTheImports(@TempDir Path dir) throws Exception {
    // The caret 4:8 falls on the class name Greeter.
    Path a = Files.writeString(dir.resolve("a.php"), "<?php\nnamespace App;\n\nclass Greeter { public function hi() { return 1; } }\n");
    Path b = Files.writeString(dir.resolve("b.php"), "<?php use App\\Greeter; $g = new Greeter(); echo $g->hi();\n");
    // The moved file is listed under Sub/a.php in the temporary directory, with its namespace set
    // to the typed App\Sub. The import in b.php follows the class, and the rest of b.php stays as
    // it was.
    assertEquals(("--- " + dir.resolve("Sub/a.php") + "<?php namespace App\\Sub; class Greeter { public function hi() { return 1; } }" +
                  "--- " + b + "<?php use App\\Sub\\Greeter; $g = new Greeter(); echo $g->hi();").replaceAll("\\s+", ""),
                 action("Move", a, "4:8", "App\\Sub"));
  }

  @Test
  void moveClassImportsTheClassesItNamesButNoScalarType(@TempDir Path dir) throws Exception {
    // Money lives in App, so Price can name it without an import until Price leaves App.
    Files.writeString(dir.resolve("Money.php"), "<?php\nnamespace App;\nclass Money {}\n");
    Path a = Files.writeString(dir.resolve("a.php"), "<?php\nnamespace App;\nclass Price {\n  public function __construct(public float $v = 0.0, public ?Money $m = null) {}\n}\n");
    // After the move Price sits in App\Sub, so a use line for App\Money is added, while the scalar
    // float gets none.
    assertEquals(("--- " + dir.resolve("Sub/a.php") + "<?php namespace App\\Sub; use App\\Money; class Price {" +
                  " public function __construct(public float $v = 0.0, public ?Money $m = null) {} }").replaceAll("\\s+", ""),
                 action("Move", a, "3:8", "App\\Sub"));
  }

  @Test
  void moveNamespaceRenamesItAndRewritesTheImports(@TempDir Path dir) throws Exception {
    Path a = Files.writeString(dir.resolve("a.php"), "<?php\nnamespace App;\nclass A {}\n");
    Path b = Files.writeString(dir.resolve("b.php"), "<?php\nuse App\\A;\nnew A();\n");
    // The caret 2:12 falls on App in "namespace App;". The namespace becomes App\Fresh, the file
    // is listed under Fresh/a.php, and the use line in b.php is rewritten to match.
    assertEquals(("--- " + dir.resolve("Fresh/a.php") + "<?php namespace App\\Fresh; class A {}" +
                  "--- " + b + "<?php use App\\Fresh\\A; new A();").replaceAll("\\s+", ""),
                 action("Move", a, "2:12", "App\\Fresh"));
  }

  @Test
  void implementMethodsImportsTheParameterTypesOfTheInterfaceFromTheirNamespace(@TempDir Path dir) throws Exception {
    // Handler's parameter and return types come in through use lines in its own file.
    Files.createDirectories(dir.resolve("Contracts"));
    Files.writeString(dir.resolve("Contracts/Handler.php"), "<?php\nnamespace App\\Contracts;\nuse App\\Http\\Request;\nuse App\\Http\\Response;\n" +
                                                            "interface Handler { public function handle(Request $r, ?Response $prev, string $id): Response; }\n");
    // Request and Response are declared under namespace App\Http in a file named Http.php in
    // Contracts, so the folder does not match their namespace.
    Files.writeString(dir.resolve("Contracts/Http.php"), "<?php\nnamespace App\\Http;\nclass Request {}\nclass Response {}\n");
    Path file = Files.writeString(dir.resolve("Home.php"), "<?php\nnamespace App\\Handlers;\nuse App\\Contracts\\Handler;\nclass Home implements Handler\n{\n}\n");
    // The caret 5:1 is at the opening brace of class Home, where the stubs go.
    String out = action("ImplementMethods", file, "5:1", null);
    // The existing Handler import comes first, then Request and Response, directly before class
    // Home. ?Response counts as a class name, and no import is added for string. The out argument
    // prints the whole report when the assertion fails.
    assertTrue(out.contains("useApp\\Contracts\\Handler;useApp\\Http\\Request;useApp\\Http\\Response;classHome"), out); // and none for the type string
  }

  @Test
  void overrideMethodsPassesTheParentsPromotedParametersToItsConstructor(@TempDir Path dir) throws Exception {
    // Slip's constructor mixes a plain $name with the promoted private int $hours.
    Path file = Files.writeString(dir.resolve("a.php"), "<?php\nclass Slip { public function __construct(string $name, private int $hours) {} }\nfinal class Contract extends Slip\n{\n}\n");
    // The generated constructor of Contract hands both parameters to parent::__construct in their
    // declared order.
    assertTrue(action("OverrideMethods", file, "4:1", null).contains("{parent::__construct($name,$hours);}"));
  }

  @Test
  void pullUpMovesTheMethodAtTheCaretIntoTheSuperclass(@TempDir Path dir) throws Exception {
    // The caret 5:20 falls on run in "  public function run() {".
    Path file = Files.writeString(dir.resolve("a.php"), "<?php\nclass Base {\n}\nclass Child extends Base {\n  public function run() {\n  }\n}\n");
    assertEquals(("--- " + file + "<?php class Base { public function run() { } } class Child extends Base { }").replaceAll("\\s+", ""),
                 action("MembersPullUp", file, "5:20", null));
  }

  @Test
  void pullUpTakesAMethodUsingAMemberTheTargetDeclaresAndIntoAnInterfaceOneUsingTheClassesOwn(@TempDir Path dir) throws Exception {
    // a, o and i below are the same a.php path, each case overwriting the previous text.
    Path a = Files.writeString(dir.resolve("a.php"), "<?php\nclass Base { protected $label = 'b'; }\nclass Kid extends Base {\n  public function tag() { return $this->label; }\n}\n");
    // tag reads $this->label, which Base itself declares, so the method can move to Base.
    assertEquals(("--- " + a + "<?php class Base { protected $label = 'b'; public function tag() { return $this->label; } } class Kid extends Base { }").replaceAll("\\s+", ""),
                 action("MembersPullUp", a, "4:20", null));
    // twice calls $this->n(), which Base declares abstract. The pulled method lands in Base before
    // that abstract declaration, and Kid keeps its body of n.
    Path o = Files.writeString(dir.resolve("a.php"), "<?php\nabstract class Base { abstract protected function n(): int; }\nclass Kid extends Base {\n  protected function n(): int { return 2; }\n  public function twice() { return 2 * $this->n(); }\n}\n");
    assertEquals(("--- " + o + "<?php abstract class Base { public function twice() { return 2 * $this->n(); } abstract protected function n(): int; }" +
                  " class Kid extends Base { protected function n(): int { return 2; } }").replaceAll("\\s+", ""),
                 action("MembersPullUp", o, "5:20", null));
    // Pulling into an interface adds only the declaration "public function get();" to I. K keeps
    // the body, which reads its private $x.
    Path i = Files.writeString(dir.resolve("a.php"), "<?php\ninterface I {}\nclass K implements I {\n  private $x = 1;\n  public function get() { return $this->x; }\n}\n");
    assertEquals(("--- " + i + "<?php interface I { public function get(); } class K implements I { private $x = 1; public function get() { return $this->x; } }").replaceAll("\\s+", ""),
                 action("MembersPullUp", i, "5:20", null));
  }

  @Test
  void pullUpKeepsTheVisibilityOfAProtectedConstant(@TempDir Path dir) throws Exception {
    // The caret 5:19 falls on LIMIT in "  protected const LIMIT = 3;".
    Path b = Files.writeString(dir.resolve("b.php"), "<?php\nclass Base {\n}\nclass Sub extends Base {\n  protected const LIMIT = 3;\n}\n");
    assertEquals(("--- " + b + "<?php class Base { protected const LIMIT = 3; } class Sub extends Base { }").replaceAll("\\s+", ""),
                 action("MembersPullUp", b, "5:19", null));
  }

  @Test
  void pushDownMovesAMethodCalledOnlyOnTheSubclassAndImportsItsClassesButNoScalarType(@TempDir Path dir) throws Exception {
    // wheels is declared in App\Vehicle and called only on a Car, the subclass in namespace Cars.
    Path v = Files.writeString(dir.resolve("v.php"), "<?php\nnamespace App;\nclass Tyre {}\nclass Vehicle {\n  public function wheels(Tyre $t): int { return 4; }\n}\n");
    Path c = Files.writeString(dir.resolve("c.php"), "<?php\nnamespace Cars;\nuse App\\Vehicle;\nclass Car extends Vehicle {}\necho (new Car())->wheels(new \\App\\Tyre());\n");
    // The report lists c.php before v.php. Car gains wheels together with a use line for App\Tyre,
    // placed before the existing use App\Vehicle, and no import for int. The call is unchanged
    // because it already targets a Car.
    assertEquals(("--- " + c + "<?php namespace Cars; use App\\Tyre; use App\\Vehicle; class Car extends Vehicle {" +
                  " public function wheels(Tyre $t): int { return 4; } } echo (new Car())->wheels(new \\App\\Tyre());" +
                  "--- " + v + "<?php namespace App; class Tyre {} class Vehicle { }").replaceAll("\\s+", ""),
                 action("MemberPushDown", v, "5:19", null));
  }

  @Test
  void pushDownIntoASubclassOfTheSameNamespaceImportsTheClassAPushedFieldIsTypedWith(@TempDir Path dir) throws Exception {
    // Shape and Square share App\Shapes, but only s.php imports App\Model\Item.
    Path s = Files.writeString(dir.resolve("s.php"), "<?php\nnamespace App\\Shapes;\nuse App\\Model\\Item;\nabstract class Shape {\n  protected ?Item $last = null;\n}\n");
    Path q = Files.writeString(dir.resolve("q.php"), "<?php\nnamespace App\\Shapes;\nclass Square extends Shape {}\n");
    // q.php gains the Item import its pushed field needs, and s.php keeps its own use line
    // although Shape is now empty.
    assertEquals(("--- " + q + "<?php namespace App\\Shapes; use App\\Model\\Item; class Square extends Shape { protected ?Item $last = null; }" +
                  "--- " + s + "<?php namespace App\\Shapes; use App\\Model\\Item; abstract class Shape { }").replaceAll("\\s+", ""),
                 action("MemberPushDown", s, "5:20", null));
  }

  @Test
  void pushDownOfTheSecondConstantOfADeclarationMovesThatConstantAlone(@TempDir Path dir) throws Exception {
    // The caret 3:16 falls on B in "  const A = 1, B = 2;". A remains in Base as a declaration of
    // its own.
    Path file = Files.writeString(dir.resolve("a.php"), "<?php\nclass Base {\n  const A = 1, B = 2;\n  function f() {}\n}\nclass Sub extends Base {\n}\n");
    assertEquals(("--- " + file + "<?php class Base { const A = 1; function f() {} } class Sub extends Base { const B = 2; }").replaceAll("\\s+", ""),
                 action("MemberPushDown", file, "3:16", null));
  }

  @Test
  void surroundWithFunctionPutsTheSelectedStatementsIntoAFunction(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("s.php"), "<?php\n$a = 1;\necho $a;\n");
    // 2:1-3:9 runs from the start of "$a = 1;" to just past the ';' of "echo $a;". Both statements
    // become the body of an anonymous function expression.
    assertEquals(("--- " + file + "<?php function () { $a = 1; echo $a; }").replaceAll("\\s+", ""),
                 action("SurroundWith:function", file, "2:1-3:9", null));
  }

  @Test
  void extractMethodOfStatementsCallsTheNewFunctionWithTheirInputsAndKeepsTheirOutput(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("e.php"), "<?php\nfunction f($a) {\n  $b = $a + 1;\n  $c = $b * 2;\n  return $c;\n}\n");
    // 3:3-4:15 selects the two assignments. $a is defined before the selection, so it becomes the
    // parameter. $c is read after it, so calc returns $c and the call assigns it, while $b stays
    // local to calc. The new function follows f, named by the typed "calc".
    assertEquals(("--- " + file + "<?php function f($a) { $c = calc($a); return $c; }" +
                  "/** * @param $a * @return mixed */ function calc($a) { $b = $a + 1; $c = $b * 2; return $c; }").replaceAll("\\s+", ""),
                 action("ExtractMethod", file, "3:3-4:15", "calc"));
  }

  @Test
  void extractMethodOfACommentAndTheStatementAfterItInAnIfWithoutBraces(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("e.php"), "<?php\nfunction f($x) {\n  if ($x)\n    // note\n    echo $x;\n  return 0;\n}\n");
    // 4:5-5:13 selects the comment and the echo that the braceless if governs. The if keeps no
    // braces and now calls calc($x), and the comment moves into calc. Nothing is returned, so the
    // docblock says @return void, and the "\n" after the comment is stripped like all other
    // whitespace.
    assertEquals(("--- " + file + "<?php function f($x) { if ($x) calc($x); return 0; }" +
                  "/** * @param $x * @return void */ function calc($x) { // note\n echo $x; }").replaceAll("\\s+", ""),
                 action("ExtractMethod", file, "4:5-5:13", "calc"));
  }

  @Test
  void inlineVariableKeepsTheBracketsOfATernaryInAConcatenation(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("a.php"), "<?php\nfunction p($s) {\n  $d = $s ? 28 : 21;\n  return 'P' . $d . 'D';\n}\n");
    // The caret 3:4 falls on $d in its assignment. Without brackets, "'P' . $s ? 28 : 21 . 'D'"
    // would make the whole concatenation the ternary's condition.
    assertEquals(("--- " + file + "<?php function p($s) { return 'P' . ($s ? 28 : 21) . 'D'; }").replaceAll("\\s+", ""),
                 action("Inline", file, "3:4", null));
  }

  @Test
  void inlineVariableBracketsATernaryUsedAsAConditionOrAReceiver(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("a.php"), "<?php\nfunction p($w, $a, $b) {\n  $r = $w ? $a : $b;\n  return $r ? $r->run() : 0;\n}\n");
    // $r is read twice, once as a condition and once as a receiver, and each read gets its own
    // bracketed copy of the ternary.
    assertEquals(("--- " + file + "<?php function p($w, $a, $b) { return ($w ? $a : $b) ? ($w ? $a : $b)->run() : 0; }").replaceAll("\\s+", ""),
                 action("Inline", file, "3:4", null));
  }

  @Test
  void inlineVariableUnderANegationReplacesItsOneRead(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("a.php"), "<?php\nfunction o($a, $b) {\n  $ok = $a && $b;\n  return !$ok;\n}\n");
    // ! binds tighter than &&, so without brackets "!$a && $b" would negate only $a.
    assertEquals(("--- " + file + "<?php function o($a, $b) { return !($a && $b); }").replaceAll("\\s+", ""),
                 action("Inline", file, "3:4", null));
  }

  @Test
  void inlineVariableReplacesTheOneReadInsideBrackets(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("a.php"), "<?php\nfunction g($n) {\n  $who = $n ?? 'guest';\n  return ($who);\n}\n");
    // The read already sits inside brackets, so no second pair is added.
    assertEquals(("--- " + file + "<?php function g($n) { return ($n ?? 'guest'); }").replaceAll("\\s+", ""),
                 action("Inline", file, "3:4", null));
  }

  @Test
  void inlineVariableFindsTheReadOfAMatchSubjectBeforeATrueArm(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("a.php"), "<?php\nfunction s($g) {\n  $h = $g > 9;\n  return match ($h) { true => 1, false => 0 };\n}\n");
    // The variable read is the match subject, and it takes the comparison $g > 9 in place.
    assertEquals(("--- " + file + "<?php function s($g) { return match ($g > 9) { true => 1, false => 0 }; }").replaceAll("\\s+", ""),
                 action("Inline", file, "3:4", null));
  }

  @Test
  void inlineVariableBracketsACloneUsedAsAReceiver(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("a.php"), "<?php\nfunction l($s) {\n  $d = clone $s;\n  return $d->modify('+1 day');\n}\n");
    // A clone expression used as a method receiver gets brackets.
    assertEquals(("--- " + file + "<?php function l($s) { return (clone $s)->modify('+1 day'); }").replaceAll("\\s+", ""),
                 action("Inline", file, "3:4", null));
  }

  @Test
  void inlineVariableBracketsARequireOrAnAssignmentUsedAsAReceiver(@TempDir Path dir) throws Exception {
    // Each case inlines one of the two variables, and the other assignment stays as it is.
    String text = "<?php\nfunction b($o) {\n  $a = require 'app.php';\n  $b = $o->app = new A();\n  return $a->run() . $b->run();\n}\n";
    Path file = Files.writeString(dir.resolve("a.php"), text);
    // The caret 3:4 falls on $a, so the require expression is bracketed as the receiver of run().
    assertEquals(("--- " + file + "<?php function b($o) { $b = $o->app = new A(); return (require 'app.php')->run() . $b->run(); }")
                   .replaceAll("\\s+", ""), action("Inline", file, "3:4", null));
    // The text is restored, and the caret 4:4 falls on $b, whose chained assignment is bracketed
    // the same way.
    Files.writeString(file, text);
    assertEquals(("--- " + file + "<?php function b($o) { $a = require 'app.php'; return $a->run() . ($o->app = new A())->run(); }")
                   .replaceAll("\\s+", ""), action("Inline", file, "4:4", null));
  }

  @Test
  void inlineVariableRefusesAnExpressionValueInAString(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("a.php"), "<?php\nfunction g($n) {\n  $who = $n ?? 'guest';\n  return \"Hi $who!\";\n}\n");
    // The only read sits inside the double-quoted string "Hi $who!", where $n ?? 'guest' cannot
    // stand, so the action refuses.
    assertEquals("", action("Inline", file, "3:4", null));
  }

  @Test
  void inlineFunctionReplacesEveryCallWithTheBodyOfItsArguments(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("i.php"), "<?php\nfunction sq($x) {\n  return $x * $x;\n}\necho sq(2);\necho 1 - sq($a + 1);\n");
    // The caret 2:11 falls on sq, and the definition disappears. sq(2) becomes 2 * 2, and the
    // argument $a + 1 is bracketed at each use, since "$a + 1 * $a + 1" would multiply first.
    assertEquals(("--- " + file + "<?php echo 2 * 2; echo 1 - ($a + 1) * ($a + 1);").replaceAll("\\s+", ""),
                 action("Inline", file, "2:11", null));
  }

  @Test
  void inlineFunctionTakesTheDefaultOfAParameterThatTheCallLeavesOut(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("i.php"), "<?php\nfunction inc($x, $step = 1) {\n  return $x + ($step *= 2);\n}\necho inc(5);\n");
    // inc(5) leaves out $step, and the body assigns to it with *=. So $step1 is declared with the
    // default 1 first and takes the place of $step.
    assertEquals(("--- " + file + "<?php $step1 = 1; echo 5 + ($step1 *= 2);").replaceAll("\\s+", ""),
                 action("Inline", file, "2:11", null));
    Files.writeString(file, "<?php\nfunction pad($s, $n = 2, ...$rest) {\n  return str_repeat($s, $n);\n}\necho pad('a');\n");
    // pad('a') leaves out $n = 2 and the variadic ...$rest. $n is only read, so 2 is written in
    // directly, and $rest leaves no trace.
    assertEquals(("--- " + file + "<?php echo str_repeat('a', 2);").replaceAll("\\s+", ""), action("Inline", file, "2:11", null));
  }

  @Test
  void inlineStaticMethodIntoItsOwnClassKeepsTheCallOfItsProtectedMethod(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("i.php"), "<?php\nclass A {\n  protected static function p() { return 1; }\n" +
                                                        "  public static function q() { return static::p(); }\n  public static function r() { return self::q(); }\n}\n");
    // The caret 4:26 falls on q, so its definition goes and r takes q's body. static::p() becomes
    // A::p(), and p stays because r still calls it.
    assertEquals(("--- " + file + "<?php class A { protected static function p() { return 1; } public static function r() { return A::p(); } }")
                   .replaceAll("\\s+", ""), action("Inline", file, "4:26", null));
  }

  @Test
  void generateGettersInsertsFormattedAccessorsOfTheFields(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("g.php"), "<?php\nclass U {\n  private ?int $n = 1;\n\n}\n");
    // perform is called without the action helper, so whitespace survives and the exact formatted
    // text is compared; nothing sets the typed name here. The caret 4:1 is the blank line inside
    // U.
    String out = HostAction.perform("PhpGenerateGetters", file.toString(), "4:1", RefactoringHostTest.class.getClassLoader());
    // The getter is indented by four spaces, unlike the field's two, and ?int is documented as
    // int|null.
    assertEquals("--- " + file + "\n<?php\nclass U {\n  private ?int $n = 1;\n\n    /**\n     * @return int|null\n     */\n    public function getN()\n" +
                 "    {\n        return $this->n;\n    }\n\n}\n", out);
  }

  @Test
  void accessorsOfAStaticFieldUseSelf(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("g.php"), "<?php\nclass U {\n  private static $loaded = false;\n\n}\n");
    // For a static field the getter is static and reads self::$loaded, and it is named isLoaded.
    assertTrue(action("PhpGenerateGetters", file, "4:1", null).contains("publicstaticfunctionisLoaded(){returnself::$loaded;}"));
    // The setter is static as well and takes a parameter named after the field.
    assertTrue(action("PhpGenerateSetters", file, "4:1", null).contains("publicstaticfunctionsetLoaded($loaded){self::$loaded=$loaded;}"));
  }

  @Test
  void generateTestMethodInsertsThePhpUnitTestMethodTemplate(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("CalcTest.php"), "<?php\nclass CalcTest extends \\PHPUnit\\Framework\\TestCase {\n\n}\n");
    // The caret 3:1 is the blank line inside the test class, where an empty testName method is
    // inserted.
    assertEquals(("--- " + file + "<?php class CalcTest extends \\PHPUnit\\Framework\\TestCase { public function testName() { } }").replaceAll("\\s+", ""),
                 action("PhpUniGenerateTestMethodAction", file, "3:1", null));
  }

  @Test
  void newPhpUnitTestOfAClassIsNamedByTheDialogAndExtendsTheTestCaseOfTheProjectsPhpUnit(@TempDir Path dir) throws Exception {
    Files.createDirectories(dir.resolve(".idea"));
    // This project file records a local PHPUnit version for the test directory.
    Files.writeString(dir.resolve(".idea/php-test-framework.xml"), "<project version=\"4\"><component name=\"PhpTestFrameworkVersionCache\"><tools_cache>" +
      "<tool tool_name=\"PHPUnit\"><cache><versions><info id=\"Local\" version=\"9.6.7\"/></versions></cache></tool></tools_cache></component></project>");
    Path file = Files.writeString(dir.resolve("Calc.php"), "<?php\nclass Calc {\n}\n");
    // The header marks CalcTest.php, created beside Calc.php, with " (new)". The caret 2:8 falls
    // on Calc, and the new class extends TestCase imported from PHPUnit\Framework.
    assertEquals(("--- " + dir.resolve("CalcTest.php") + " (new)<?php use PHPUnit\\Framework\\TestCase; class CalcTest extends TestCase { }").replaceAll("\\s+", ""),
                 action("PhpUnitNewTestFromClassAction", file, "2:8", null));
  }

  @Test
  void newSpecOfAClassInNoNamespaceImportsItIntoTheSpecNamespace(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("Calc.php"), "<?php\nclass Calc {\n}\n");
    // Calc has no namespace, so the spec is placed in namespace spec and imports Calc by its bare
    // name.
    assertTrue(action("PhpSpecNewSpecFromClassAction", file, "2:8", null).contains("namespacespec;useCalc;"));
  }

  @Test
  void changeSignatureDialogRenamesOrAddsAParameterWhereACallLeavesOutAnOptionalOne(@TempDir Path dir) throws Exception {
    // The calls cover three shapes: both arguments by position, the optional $note left out, and
    // named arguments given in reverse order.
    String calls = "$g = new Greeter();\necho $g->greet('ann', '!'), $g->greet('bob'), $g->greet(note: '?', name: 'cy');\n";
    for (String edit : new String[]{"memo", "loud"}) {
      // Each pass gets its own folder, composer.json and a.php, so the second pass starts from
      // unedited source.
      Files.writeString(Files.createDirectories(dir.resolve(edit)).resolve("composer.json"), "{\"require\":{\"php\":\"^8.2\"}}");
      Path file = Files.writeString(dir.resolve(edit + "/a.php"),
                                    "<?php\nfinal class Greeter { public function greet(string $name, string $note = ''): string { return $name . $note; } }\n" + calls);
      // The file is opened as PSI, and edits are checked through psi.getText() rather than a
      // report.
      com.intellij.psi.PsiFile psi = com.intellij.ide.plugins.ExampleHost.openFile(file);
      // greet is the only method in the file, so the first Method found is greet.
      com.jetbrains.php.lang.psi.elements.Method greet = com.intellij.psi.util.PsiTreeUtil.findChildOfType(psi, com.jetbrains.php.lang.psi.elements.Method.class);
      // The dialog as PhpChangeSignatureHandler opens it; the user edits the parameter table and presses OK.
      PhpChangeSignatureDialog dialog = new PhpChangeSignatureDialog(psi.getProject(), new PhpMethodDescriptor(greet), greet);
      // The rows hold $name at index 0 and $note at index 1.
      java.util.List<PhpParameterInfo> parameters = dialog.getParameters();
      // "memo" renames the second row, while "loud" appends a row whose index -1 marks a parameter
      // absent from the old signature.
      if (edit.equals("memo")) parameters.get(1).setName("memo");
      else parameters.add(new PhpParameterInfo(-1, "loud", "bool", "", "false", false, false));
      dialog.setParameterInfos(parameters);
      dialog.show();
      // Only the memo pass renames $note.
      String note = edit.equals("memo") ? "memo" : "note";
      // The signature and body use the new name, and loud is appended with default false. No
      // positional call gains an argument, because the fourth constructor argument is empty,
      // unlike the next test. The named call is reordered into declaration order under the current
      // parameter name.
      assertEquals("<?php\nfinal class Greeter { public function greet(string $name, string $" + note + " = ''" + (edit.equals("loud") ? ", bool $loud = false" : "") +
                   "): string { return $name . $" + note + "; } }\n" + calls.replace("(note: '?', name: 'cy')", "(name: 'cy', " + note + ": '?')"), psi.getText());
    }
  }

  @Test
  void changeSignatureDialogNamesTheAddedArgumentWhereACallLeavesOutAnOptionalOne(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("composer.json"), "{\"require\":{\"php\":\"^8.2\"}}");
    String greeter = "<?php\nfinal class Greeter { public function greet(string $name, string $note = ''): string { return $name . $note; } }\n";
    Path file = Files.writeString(dir.resolve("a.php"), greeter + "$g = new Greeter();\necho $g->greet('ann', '!'), $g->greet('bob');\n");
    com.intellij.psi.PsiFile psi = com.intellij.ide.plugins.ExampleHost.openFile(file);
    com.jetbrains.php.lang.psi.elements.Method greet = com.intellij.psi.util.PsiTreeUtil.findChildOfType(psi, com.jetbrains.php.lang.psi.elements.Method.class);
    PhpChangeSignatureDialog dialog = new PhpChangeSignatureDialog(psi.getProject(), new PhpMethodDescriptor(greet), greet);
    java.util.List<PhpParameterInfo> parameters = dialog.getParameters();
    // Unlike "loud" above, the fourth argument here is "false", so every call gains it.
    // greet('bob') leaves $note out, and a second positional argument would bind to $note, so it
    // gets loud:false by name.
    parameters.add(new PhpParameterInfo(-1, "loud", "bool", "false", "false", false, false));
    dialog.setParameterInfos(parameters);
    dialog.show();
    assertEquals(greeter.replace("$note = ''", "$note = '', bool $loud = false") + "$g = new Greeter();\necho $g->greet('ann', '!', false), $g->greet('bob', loud:false);\n",
                 psi.getText());
  }

  @Test
  void changeSignatureRenamesTheParameterInTheBodyOfAConcreteMethodOfAnAbstractClass(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("composer.json"), "{\"require\":{\"php\":\"^8.2\"}}");
    Path file = Files.writeString(dir.resolve("a.php"), "<?php\nabstract class Greeter { public function greet(string $name): string { return $name; } }\n");
    com.intellij.psi.PsiFile psi = com.intellij.ide.plugins.ExampleHost.openFile(file);
    com.jetbrains.php.lang.psi.elements.Method greet = com.intellij.psi.util.PsiTreeUtil.findChildOfType(psi, com.jetbrains.php.lang.psi.elements.Method.class);
    PhpChangeSignatureDialog dialog = new PhpChangeSignatureDialog(psi.getProject(), new PhpMethodDescriptor(greet), greet);
    java.util.List<PhpParameterInfo> parameters = dialog.getParameters();
    parameters.get(0).setName("who");
    dialog.setParameterInfos(parameters);
    dialog.show();
    // The rename also reaches the read of $name in the body of the concrete method in the abstract
    // class.
    assertEquals("<?php\nabstract class Greeter { public function greet(string $who): string { return $who; } }\n", psi.getText());
  }

  @Test
  void changeSignatureRenamesTheParameterOfAMethodWithANullableReturnType(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("composer.json"), "{\"require\":{\"php\":\"^8.2\"}}");
    Path file = Files.writeString(dir.resolve("a.php"), "<?php\nclass Greeter { public function greet(string $name): ?string { return $name; } }\n");
    com.intellij.psi.PsiFile psi = com.intellij.ide.plugins.ExampleHost.openFile(file);
    com.jetbrains.php.lang.psi.elements.Method greet = com.intellij.psi.util.PsiTreeUtil.findChildOfType(psi, com.jetbrains.php.lang.psi.elements.Method.class);
    PhpChangeSignatureDialog dialog = new PhpChangeSignatureDialog(psi.getProject(), new PhpMethodDescriptor(greet), greet);
    java.util.List<PhpParameterInfo> parameters = dialog.getParameters();
    parameters.get(0).setName("who");
    dialog.setParameterInfos(parameters);
    dialog.show();
    // The rename leaves the nullable return type ?string as it was.
    assertEquals("<?php\nclass Greeter { public function greet(string $who): ?string { return $who; } }\n", psi.getText());
  }

  @Test
  void changeSignaturePropagatesTwoAddedParametersUnderDistinctNames(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("composer.json"), "{\"require\":{\"php\":\"^8.2\"}}");
    Path file = Files.writeString(dir.resolve("a.php"), "<?php\nfunction greet($x) { return $x; }\nfunction outer($a) { return greet($a); }\n");
    com.intellij.psi.PsiFile psi = com.intellij.ide.plugins.ExampleHost.openFile(file);
    // Functions come in source order, so index 0 is greet and index 1 is outer, which calls greet.
    java.util.List<com.jetbrains.php.lang.psi.elements.Function> functions =
      new java.util.ArrayList<>(com.intellij.psi.util.PsiTreeUtil.findChildrenOfType(psi, com.jetbrains.php.lang.psi.elements.Function.class));
    com.jetbrains.php.lang.psi.elements.Function greet = functions.get(0);
    // $x keeps its old index 0. The two new rows, named a1 and a with index -1, carry 1 and 2.
    PhpParameterInfo[] parameters = {new PhpParameterInfo(0, greet.getParameters()[0]),
      new PhpParameterInfo(-1, "a1", "", "1", "", false, false), new PhpParameterInfo(-1, "a", "", "2", "", false, false)};
    new com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureProcessor(psi.getProject(), new PhpMethodDescriptor(greet), null, "greet", null,
      parameters, java.util.Set.of(functions.get(1)), false).run();
    // greet takes both names as given. outer already has $a, so a1 stays a1, and a, clashing with
    // both $a and the new $a1, becomes $a2. outer's call then passes all three.
    assertEquals("<?php\nfunction greet($x, $a1, $a) { return $x; }\nfunction outer($a, $a1, $a2) { return greet($a, $a1, $a2); }\n", psi.getText());
  }

  @Test
  void changeSignatureChecksAKeptParameterMovedPastTheOldCountAgainstItsOwnArgument(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("composer.json"), "{\"require\":{\"php\":\"^8.2\"}}");
    Path file = Files.writeString(dir.resolve("a.php"), "<?php\nfunction f(int $a, int $b) { return $a + $b; }\necho f(1, 2);\n");
    com.intellij.psi.PsiFile psi = com.intellij.ide.plugins.ExampleHost.openFile(file);
    com.jetbrains.php.lang.psi.elements.Function f = com.intellij.psi.util.PsiTreeUtil.findChildOfType(psi, com.jetbrains.php.lang.psi.elements.Function.class);
    // $b keeps its old index 1 but changes its type to float.
    PhpParameterInfo b = new PhpParameterInfo(1, f.getParameters()[1]);
    b.setType(com.jetbrains.php.lang.psi.resolve.types.PhpType.FLOAT, "float");
    // The new $x comes first, which moves $b from position two to three, past the old count of
    // two.
    PhpParameterInfo[] parameters = {new PhpParameterInfo(-1, "x", "", "5", "", false, false), new PhpParameterInfo(0, f.getParameters()[0]), b};
    new com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureProcessor(psi.getProject(), new PhpMethodDescriptor(f), null, "f", null,
      parameters, java.util.Set.of(), false).run();
    // f(1, 2) becomes f(5, 1, 2): 5 is x's value, 1 stays with $a and 2 stays with $b, whose float
    // type accepts it.
    assertEquals("<?php\nfunction f($x, int $a, float $b) { return $a + $b; }\necho f(5, 1, 2);\n", psi.getText());
  }

  @Test
  void moveFileConstantsTogetherKeepsTheValueThatRefersToAnotherOfThemInTheClass(@TempDir Path dir) throws Exception {
    // B's value refers to A, and the file-level echo reads B.
    Path file = Files.writeString(dir.resolve("c.php"), "<?php\nconst A = 1;\nconst B = A + 1;\nclass Box {}\necho B;\n");
    com.intellij.psi.PsiFile psi = com.intellij.ide.plugins.ExampleHost.openFile(file);
    // Both file-level constants A and B are collected, in source order.
    java.util.List<com.jetbrains.php.lang.psi.elements.Constant> constants =
      new java.util.ArrayList<>(com.intellij.psi.util.PsiTreeUtil.findChildrenOfType(psi, com.jetbrains.php.lang.psi.elements.Constant.class));
    // As the move delegate runs it when both constants are selected and the dialog names Box.
    new com.jetbrains.php.refactoring.move.constant.PhpMoveFileConstantProcessor(
      constants, com.intellij.psi.util.PsiTreeUtil.findChildOfType(psi, com.jetbrains.php.lang.psi.elements.PhpClass.class)).run();
    // Box declares both constants, and the reference to A inside B and the file-level echo of B
    // are both qualified as \Box::.
    assertEquals("<?phpclassBox{constA=1;constB=\\Box::A+1;}echo\\Box::B;", psi.getText().replaceAll("\\s+", ""));
  }

  @Test
  void refusalsOfInlineVariableExtractInterfaceAndPushDownSayWhatTheirChecksFound(@TempDir Path dir) throws Exception {
    // $a is assigned 1 and, under the if, 2, so the echo may read either value.
    Path file = Files.writeString(dir.resolve("a.php"), "<?php\nclass Shape {\n  function f($c) {\n    $a = 1;\n    if ($c) $a = 2;\n    echo $a;\n  }\n}\n");
    // The original stream is kept so it can be put back in finally.
    java.io.PrintStream err = System.err;
    java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
    // Autoflush makes every message the actions print land in bytes at once.
    System.setErr(new java.io.PrintStream(bytes, true));
    try {
      // The caret 4:6 falls on $a in "$a = 1;". Only the message is checked, not the report.
      action("Inline", file, "4:6", null);
      // The caret 2:8 falls on Shape, and the typed interface name is the same as the existing
      // class's name.
      action("ExtractInterface", file, "2:8", "Shape");
      // Solo has no subclass, so the push is refused with an empty report.
      assertEquals("", action("MemberPushDown", Files.writeString(dir.resolve("s.php"), "<?php\nclass Solo {\n  public function run() {}\n}\n"), "3:20", null));
      // C extends V, but w is called on a plain V, so pushing it down is refused.
      assertEquals("", action("MemberPushDown", Files.writeString(dir.resolve("v.php"), "<?php\nclass V {\n  public function w() {}\n}\nclass C extends V {}\n(new V())->w();\n"), "3:20", null));
    }
    finally {
      // Restored before the assertions, so failures print to the real stream.
      System.setErr(err);
    }
    // Each assertion passes the captured text as its message, so a failure shows everything the
    // actions printed.
    assertTrue(bytes.toString().contains("No read of the variable here takes its value from this assignment alone"), bytes.toString());
    assertTrue(bytes.toString().contains("A class of this name already exists in 'a.php'"), bytes.toString());
    assertTrue(bytes.toString().contains("Push Members Down: Class Solo does not have inheritors"), bytes.toString());
    assertTrue(bytes.toString().contains("Push Members Down: class V uses method w, which is pushed down"), bytes.toString());
  }
}
