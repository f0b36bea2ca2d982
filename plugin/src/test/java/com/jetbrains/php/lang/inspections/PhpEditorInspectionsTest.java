/*
 * Drives ExampleHost over PHP sources written into a JUnit temporary directory and checks its
 * printed reports, quick-fix results, completion lists and navigation targets. inspect writes name
 * and text pairs, runs the host over the whole directory and returns its report, whose lines read
 * path:line:column, then the inspection and message, with an optional two-space "[fix: ...]" tag.
 * fix writes one a.php and returns the text after applying a fix named by its display text at a
 * line:column position. Several tests first write composer.json or .idea settings to set the
 * project's PHP level or inspection profile. Files stay in a test's directory, so later calls in
 * the same test see earlier ones.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.ide.plugins.ExampleHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** PHP inspections, quick fixes and intentions as the host runs them in the editor's way: references found across the
 * project, the project's language level, PHPDoc types, parser errors, and fixes that leave valid code. */
class PhpEditorInspectionsTest {
  /**
   * Handed to the host's inspect, fix and complete calls; gotoTargets takes no loader.
   */
  private static final ClassLoader LOADER = PhpEditorInspectionsTest.class.getClassLoader();

  /**
   * Writes the pairs into dir (file name, then its text), overwriting any file of that name, and
   * then inspects the whole directory. Files left by earlier calls in the same test are therefore
   * inspected too, and with no pairs only what is already there is inspected. An odd count of
   * arguments fails on namesAndTexts[i + 1].
   */
  private static String inspect(Path dir, String... namesAndTexts) throws Exception {
    for (int i = 0; i < namesAndTexts.length; i += 2) Files.writeString(dir.resolve(namesAndTexts[i]), namesAndTexts[i + 1]);
    // The PrintStream and the later toString both use the platform charset, so the report text
    // decodes as it was written.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Autoflush makes each report line reach the buffer as it is printed, before toString reads
    // it.
    ExampleHost.inspect(List.of(dir.toString()), LOADER, new PrintStream(out, true));
    return out.toString();
  }

  /**
   * Writes text to a.php in every case, replacing any earlier a.php, and passes that path with the
   * position and the fix's display name to the host. The assertions treat the returned string as
   * the file's text after the fix.
   */
  private static String fix(Path dir, String text, String position, String name) throws Exception {
    return ExampleHost.fix(Files.writeString(dir.resolve("a.php"), text).toString(), position, name, LOADER);
  }

  /**
   * b.php imports App\Greeter, which it extends and instantiates, and App\Gone, which nothing in
   * b.php uses again.
   */
  @Test
  void usedImportsAndPrivateMethodsAreFoundAndAnUnusedParameterGoesFromTheCallToo(@TempDir Path dir) throws Exception {
    String b = "<?php\nnamespace Lib;\n\nuse App\\Greeter;\nuse App\\Gone;\n\nclass Tools extends Greeter {\n" +
               "    private function helper() { return 1; }\n    public function run() { return $this->helper() + (new Greeter())->hi(); }\n}\n";
    String out = inspect(dir, "a.php", "<?php\nnamespace App;\nclass Greeter { public function hi() { return 1; } }\nclass Gone {}\n",
                         "b.php", b);
    // The fifth line of b.php is the import of App\Gone; column 5 is where the name starts after
    // "use ".
    assertTrue(out.contains("b.php:5:5: PhpUnusedAliasInspection: Import 'App\\Gone' is never used"), out);
    // Greeter is used as the parent class and in new, and helper() is called through $this, so
    // neither may be reported.
    assertFalse(out.contains("'App\\Greeter' is never used") || out.contains("Unused private method"), out);
    // Every file is one file, whichever way its path is written.
    assertFalse(out.contains("Another definition with the same name exists"), out);
    // The fix replaces the Greeter file with a new a.php; $c is not read in the body of sum, so
    // removing it also drops the third argument from the call.
    assertEquals("<?php\nfunction sum($a, $b) { return $a + $b; }\necho sum(1, 2);\n",
                 fix(dir, "<?php\nfunction sum($a, $b, $c) { return $a + $b; }\necho sum(1, 2, 3);\n", "2:24", "Remove unused parameter"));
  }

  /**
   * a.php holds an undefined method, a missing semicolon after $a = 1 and a static method called
   * through an instance; the Blade file holds two broken echo expressions.
   */
  @Test
  void runsAsTheEditorDoesOnlyWhereTheLanguageLevelAllowsAndShowsParserErrors(@TempDir Path dir) throws Exception {
    String out = inspect(dir, "a.php", "<?php\nclass Speaker { static function make() { return new Speaker(); } }\n$s = new Speaker();\n" +
                                       "$s->volume(sum(1, 2));\n$a = 1\necho $a;\nSpeaker::make()->make();\n", "b.blade.php", "{{ $x + }}\n{{ f( }}\n");
    // Column 5 of the fourth line is the v of volume, just after "$s->".
    assertTrue(out.contains("a.php:4:5: PhpUndefinedMethodInspection: Method 'volume' not found in Speaker  [fix: Add method]"), out);
    // Raised by the missing semicolon after $a = 1.
    assertTrue(out.contains("SyntaxError: Expected: ;"), out);
    // Before PHP 7.0 the inspection gives a null fix for a call on a call: no fix.
    assertTrue(out.contains("a.php:7:1: PhpStaticAsDynamicMethodCallInspection: Static method 'make' is called as an instance method\n"), out);
    // Each error sits where the expression breaks: in "{{ $x + }}" the + is column 7, so the
    // missing operand is reported at 8; in "{{ f( }}" the closing parenthesis is expected at
    // column 7.
    assertTrue(out.contains("b.blade.php:1:8: SyntaxError: Expression expected") && out.contains("b.blade.php:2:7: SyntaxError: Expected: )"), out);
    // Named arguments come with PHP 8.0, after the project's level.
    assertFalse(out.contains("PhpArgumentWithoutNamedIdentifierInspection"), out);
  }

  @Test
  void aBladeElseifConditionIsNoUnusedExpressionButAnInvalidOneIsStillAnError(@TempDir Path dir) throws Exception {
    String out = inspect(dir, "ei.blade.php", "@if ($a > 1)\nbig\n@elseif ($a === 0)\nzero\n@elseif ($a ===)\n@else\nsmall\n@endif\n");
    // The valid conditions on the first and third lines must not be taken for statements whose
    // value is thrown away.
    assertFalse(out.contains("PhpExpressionResultUnusedInspection"), out);
    // The fifth line is "@elseif ($a ===)": the === ends at column 15, so the error lands at 16,
    // on the closing parenthesis.
    assertTrue(out.contains("ei.blade.php:5:16: SyntaxError: Expression expected"), out);
  }

  @Test
  void aMissingRightOperandIsASyntaxErrorAtItsPlace(@TempDir Path dir) throws Exception {
    String out = inspect(dir, "m.php", "<?php $a = 1; echo strlen($a . ); foo($a && ); $c = [$a | ];\n$b = $a * ;\n");
    // Each position is one column past its operator: in "$b = $a * ;" the * is column 9, so the
    // report is at 2:10; on the first line the ., && and | end at columns 30, 43 and 57.
    for (String at : List.of("1:31", "1:44", "1:58", "2:10")) assertTrue(out.contains("m.php:" + at + ": SyntaxError: Expression expected"), out);
  }

  @Test
  void phpDocTypesAreTypes(@TempDir Path dir) throws Exception {
    String text = "<?php\nclass Engine { public function start() {} }\nclass Car {\n    /** @var Engine */\n    public $eng;\n" +
                  "    /**\n     * @param int $speed\n     * @return string\n     */\n    public function drive($speed) {\n" +
                  "        $this->eng->start();\n        return 42;\n    }\n}\n";
    String out = inspect(dir, "a.php", text);
    // @var Engine and the @param and @return tags must resolve as types and agree with the
    // signature, so no undefined-class or signature report may appear.
    assertFalse(out.contains("Undefined class") || out.contains("PhpDocSignatureInspection"), out);
    // The body returns 42 while @return says string; column 9 of the twelfth line is the return
    // after eight spaces of indent.
    assertTrue(out.contains("a.php:12:9: PhpIncompatibleReturnTypeInspection: Return value type is 'int', but the declared type is 'string'"), out);
    // The caret is one character into start in the call; its target is column 16 of the second
    // line, where "public function start" begins. The expected path uses forward slashes, the form
    // the assertion compares on any platform.
    assertEquals(List.of(dir.resolve("a.php").toString().replace('\\', '/') + ":2:16"),
                 ExampleHost.gotoTargets(dir.resolve("a.php").toString(), text.indexOf("start();") + 1));
  }

  @Test
  void noUnusedResultOnCallsAndIncrementsNoMismatchOnMixedOrSelfButDuplicateMembers(@TempDir Path dir) throws Exception {
    String out = inspect(dir, "a.php", "<?php\nclass Bag {\n    private $items = [];\n    public function add($i) { $this->items[] = $i; }\n" +
                                       "    public function add($i) {}\n    const A = 1;\n    const A = 2;\n    public static function make(): self { return new self(); }\n}\n" +
                                       "(new Bag())->add(1);\n" +
                                       "$n = 1;\n$n++;\necho $n;\nfunction first(array $p): float { return $p[0]; }\n");
    // (new Bag())->add(1) and $n++ have effects, and first returns an element of an array with no
    // element type, so neither unused-result nor return-type reports may appear.
    assertFalse(out.contains("PhpExpressionResultUnusedInspection") || out.contains("PhpIncompatibleReturnTypeInspection"), out);
    // The second add: four spaces, "public function ", then the name at column 21 of the fifth
    // line.
    assertTrue(out.contains("a.php:5:21: PhpAnnotator: Method with same name already defined in this class"), out);
    // The name of the second const A is column 11 of the seventh line.
    assertTrue(out.contains("a.php:7:11: PhpAnnotator: Constant with the same name is already defined in this class"), out);
  }

  @Test
  void anUnusedCallAfterAnAndGetsNoCastToVoidThatWouldDropTheLeftOperand(@TempDir Path dir) throws Exception {
    // The php constraint in composer.json sets the project's level, here high enough for the
    // #[\NoDiscard] attribute.
    Files.writeString(dir.resolve("composer.json"), "{\"require\": {\"php\": \"^8.5\"}}");
    String out = inspect(dir, "a.php", "<?php\n#[\\NoDiscard]\nfunction kept(int $a): int { return $a; }\n" +
                                       "function plus(int $a): int { return $a + 1; }\nrand() && plus(1);\nrand() && kept(1);\n");
    // Column 11 is the call after "rand() && ": the right operand of each && is reported, the
    // plain plus call as well as the kept one.
    assertTrue(out.contains("a.php:5:11: PhpExpressionResultUnusedInspection") && out.contains("a.php:6:11: PhpExpressionResultUnusedInspection"), out);
    // No offered fix text may contain a (void) cast, which would wrap the whole && expression.
    assertFalse(out.contains("(void)"), out);
  }

  @Test
  void withFileScopeOffTheCodeOfABracedNamespaceIsNotCheckedButItsFunctionsAre(@TempDir Path dir) throws Exception {
    Files.createDirectories(dir.resolve(".idea/inspectionProfiles"));
    // An inspection profile at the project's default location turns ENABLE_IN_FILE_SCOPE off for
    // the undefined-variable check.
    Files.writeString(dir.resolve(".idea/inspectionProfiles/Project_Default.xml"),
                      "<component name=\"InspectionProjectProfileManager\">\n  <profile version=\"1.0\">\n" +
                      "    <option name=\"myName\" value=\"Project Default\" />\n" +
                      "    <inspection_tool class=\"PhpUndefinedVariableInspection\" enabled=\"true\" level=\"WARNING\" enabled_by_default=\"true\">\n" +
                      "      <option name=\"ENABLE_IN_FILE_SCOPE\" value=\"false\" />\n    </inspection_tool>\n  </profile>\n</component>\n");
    // $missing is read directly in the braced namespace block, $gone inside a function declared in
    // it.
    String out = inspect(dir, "a.php", "<?php\nnamespace App {\n    echo $missing;\n    function f() { return $gone; }\n}\n");
    assertFalse(out.contains("'$missing'"), out);
    // Column 27 of the fourth line is $gone after "return ".
    assertTrue(out.contains("a.php:4:27: PhpUndefinedVariableInspection: Undefined variable '$gone'"), out);
  }

  @Test
  void aClassDeclaredTwiceInEachOfSevenOtherFilesCountsEachFileOnce(@TempDir Path dir) throws Exception {
    // Seven files, b to h, each hold two declarations of Dup in the two branches of an if:
    // fourteen besides the one in a.php.
    for (String name : List.of("b", "c", "d", "e", "f", "g", "h")) {
      Files.writeString(dir.resolve(name + ".php"), "<?php\nif (PHP_OS === 'Linux') { class Dup {} } else { class Dup {} }\n");
    }
    // Column 7 of the second line is the name Dup in a.php.
    String out = inspect(dir, "a.php", "<?php\nclass Dup {}\n");
    // Five of the seven files are named; the other two are counted once each.
    assertTrue(out.matches("(?s).*a\\.php:2:7: PhpMultipleClassDeclarationsInspection: Class is also declared in [^\n]* and 2 more\n.*"), out);
  }

  @Test
  void fixesLeaveValidCode(@TempDir Path dir) throws Exception {
    // Offered on the tag, the fix finds its comment and writes the function's own types.
    String doc = fix(dir, "<?php\n/**\n * @param string $a\n * @return string\n */\nfunction f(int $a): int { return $a; }\n", "3:4",
                     "Update PHPDoc Comment");
    // The tags said string but the signature takes and returns int, so both tags are rewritten to
    // int.
    assertTrue(doc.startsWith("<?php\n/**\n * @param int $a\n * @return int\n */"), doc);
    // Shape declares an abstract method without being abstract; the fix at the class keyword
    // rewrites the class header.
    assertTrue(fix(dir, "<?php\nclass Shape {\n    abstract public function area();\n}\n", "2:1", "Make 'Shape' abstract")
                 .contains("abstract class Shape {"));
    Files.createDirectories(dir.resolve("m"));
    // A file under m declares App\Model\User, giving the import fix a class to resolve; it stays
    // in dir for the rest of this test.
    Files.writeString(dir.resolve("m/User.php"), "<?php\nnamespace App\\Model;\nclass User {}\n");
    // Column 10 of the fourth line is the leading backslash of \App\Model\User; the file must end
    // with the short name after the fix.
    assertTrue(fix(dir, "<?php\nnamespace Web;\n\n$u = new \\App\\Model\\User();\n", "4:10", "Import class").endsWith("$u = new User();\n"));
    // Column 14 of the third line falls inside $name.
    String getter = fix(dir, "<?php\nclass P {\n    private $name;\n    public function __construct() {}\n}\n", "3:14", "Add getter");
    // The new getter is placed after the constructor, not before it.
    assertTrue(getter.indexOf("function getName") > getter.indexOf("__construct"), getter);
    // The host is expected to throw IllegalArgumentException for this fix name on a class holding
    // only a public property.
    assertThrows(IllegalArgumentException.class, () -> fix(dir, "<?php\nclass Plain {\n    public $a;\n}\n", "2:8", "Convert class to enum"));
    // A problem the editor does not show (INFORMATION) still offers its fix there.
    assertFalse(inspect(dir, "a.php", "<?php\n$total = 1;\n$total = $total + 2;\necho $total;\n").contains("PhpAssignmentReplaceable"));
    // The same text as the one just inspected: "$total = $total + 2" at the start of the third
    // line becomes a compound assignment.
    String operator = fix(dir, "<?php\n$total = 1;\n$total = $total + 2;\necho $total;\n", "3:1", "Replace with '+'");
    // Checks both that += appears and that the long form is gone.
    assertTrue(operator.contains("+=") && !operator.contains("$total + 2"), operator);
  }

  @Test
  void aLoopTurnedIntoArrayMapPassesTheSourceArrayThatTheMappedValueReads(@TempDir Path dir) throws Exception {
    // The loop body reads count($src), so the closure must capture $src in its use list; the
    // result takes only $v as its parameter.
    String out = fix(dir, "<?php\n$src = [1, 2];\n$out = [];\nforeach ($src as $k => $v) {\n    $out[$k] = $v / count($src);\n}\n", "4:1",
                     "Convert the loop to 'array_map'");
    assertTrue(out.contains("$out = array_map(function ($v) use ($src) {"), out);
  }

  @Test
  void aHeredocBecomesAStringWithItsEscapes(@TempDir Path dir) throws Exception {
    // In the Java literals the heredoc body holds say "hi" followed by a backslash-n escape; the
    // string literal keeps that escape and puts a backslash before each quote.
    assertEquals("<?php\n$a = \"say \\\"hi\\\"\\n\";\n",
                 fix(dir, "<?php\n$a = <<<E\nsay \"hi\"\\n\nE;\n", "3:2", "Convert HEREDOC to string literal"));
  }

  @Test
  void replacingQuotesLeavesAStringThatInterpolates(@TempDir Path dir) throws Exception {
    String text = "<?php\n$b = 1;\n$a = \"x $b y\";\n";
    // $b is interpolated inside the double quotes, so the expected result is the unchanged text;
    // single quotes would stop the interpolation.
    assertEquals(text, fix(dir, text, "3:8", "Replace quotes"));
  }

  @Test
  void aVariableWhoseNameIsBeyondLatin1InterpolatesInAString(@TempDir Path dir) throws Exception {
    // $имя is assigned and then read only inside the double-quoted string; that read must be seen
    // so the variable is not reported unused.
    String out = inspect(dir, "a.php", "<?php\nfunction greet() {\n    $имя = 'x';\n    return \"a $имя b\";\n}\n");
    assertFalse(out.contains("PhpUnusedLocalVariableInspection"), out);
  }

  @Test
  void addingAnExtensionLeavesAComposerJsonWhoseRequireIsNoObject(@TempDir Path dir) throws Exception {
    // require is a JSON array here rather than an object.
    Files.writeString(dir.resolve("composer.json"), "{\"require\": []}");
    String text = "<?php\necho mb_strlen(\"abc\");\n";
    // The expected result is the unchanged PHP text.
    assertEquals(text, fix(dir, text, "2:6", "Add 'ext-mbstring' to composer.json"));
  }

  @Test
  void changingTheParameterTypeOfANewChangesTheConstructor(@TempDir Path dir) throws Exception {
    // strict_types with the ^8.2 level: new P('3') passes a string where the promoted parameter is
    // int.
    Files.writeString(dir.resolve("composer.json"), "{\"require\": {\"php\": \"^8.2\"}}");
    String out = fix(dir, "<?php\ndeclare(strict_types=1);\nfinal class P { public function __construct(public int $n) {} }\necho (new P('3'))->n;\n",
                     "4:13", "Change the parameter type from '\\int' to '\\string'");
    // Column 13 of the fourth line is the '3' argument; the fix rewrites the promoted parameter
    // inside the constructor.
    assertTrue(out.contains("__construct(public string $n)"), out);
  }

  @Test
  void changingTheSignatureToMatchANewChangesTheConstructor(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("composer.json"), "{\"require\": {\"php\": \"^8.2\"}}");
    // new P(3) passes one argument to a constructor with two parameters, so the fix drops $m and
    // keeps readonly int $n.
    String out = fix(dir, "<?php\nfinal class P { public function __construct(public readonly int $n, public int $m) {} }\necho (new P(3))->n;\n",
                     "3:13", "Change the function signature to match the call");
    assertTrue(out.contains("__construct(public readonly int $n) {}"), out);
  }

  @Test
  void changingTheSignatureToMatchANewKeepsAPromotedParameterTheClassReads(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("composer.json"), "{\"require\": {\"php\": \"^8.2\"}}");
    // late() reads $this->due, so removing $due to match new Loan('Dune') would break the class.
    String text = "<?php\nfinal class Loan { public function __construct(public readonly string $book, public readonly DateTimeImmutable $due) {}\n" +
                  "  public function late(DateTimeImmutable $today): bool { return $today > $this->due; } }\n$loan = new Loan('Dune');\n";
    // The expected result is the unchanged text.
    assertEquals(text, fix(dir, text, "4:18", "Change the function signature to match the call"));
  }

  @Test
  void anObjectsClassAsAKeyIsAStringAndKeepsTheElementType(@TempDir Path dir) throws Exception {
    // The @var gives string keys and Box elements, and $k::class is a string key, so $box is a
    // Box.
    String text = "<?php\nfinal class Box { public function open(): string { return 'o'; } }\nfinal class Reg {\n  /** @var array<string, Box> */\n" +
                  "  private array $boxes = [];\n  public function get(object $k): string { $box = $this->boxes[$k::class]; return $box->open(); }\n}\n";
    Path file = Files.writeString(dir.resolve("a.php"), text);
    // The caret sits at the start of open in $box->open(); with an empty prefix the only method of
    // Box offered is open.
    assertEquals(List.of("open"), ExampleHost.complete(file.toString(), text.indexOf("open();"), LOADER));
    // No pairs are passed, so inspect runs over the a.php just written.
    assertFalse(inspect(dir).contains("PhpIllegalArrayKeyType"));
  }

  @Test
  void templatesOfAFunctionOrOfItsClassAreTheirBounds(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("composer.json"), "{\"require\": {\"php\": \"^8.2\"}}");
    // ident and keep use an unbound T; many has T of \Countable against a \Countable parameter;
    // wrong has T of \Countable against int; Box puts its own class template on put; Bag reads
    // untyped data through __get.
    String out = inspect(dir, "a.php", "<?php\ninterface Shape {}\n/** @template T  @param T $v  @return T */\n" +
      "function ident(mixed $v): mixed { return $v; }\n/**\n * @template T\n * @param T $s\n */\nfunction keep(Shape $s): void {}\n" +
      "/**\n * @template T of \\Countable\n * @param T $c\n * @return T\n */\nfunction many(\\Countable $c): \\Countable { return $c; }\n" +
      "/**\n * @template T of \\Countable\n * @param T $c\n */\nfunction wrong(int $c): void {}\n" +
      "/** @template T */\nfinal class Box {\n    /**\n     * @param T $item\n     * @return T\n     */\n" +
      "    public function put(mixed $item): mixed { return $item; }\n}\n" +
      "final class Bag { private array $d = []; public function __get(string $k): mixed { return $this->d[$k] ?? null; } }\n");
    // A template name must not be looked up as a class, and mixed types covered by template tags
    // must not be reported as reducible.
    assertFalse(out.contains("Undefined class") || out.contains("can be reduced"), out);
    // A bounded template is its bound: only an int against \Countable does not match.
    assertEquals(1, out.split("PhpDocSignatureInspection").length - 1, out);
    // The eighteenth line is " * @param T $c" above wrong; column 4 is the @ of that tag.
    assertTrue(out.contains("a.php:18:4: PhpDocSignatureInspection: @param tag type does not match the parameter type"), out);
  }

  @Test
  void phpDocPseudoTypesAreTheirNativeTypesAndAGenericArrayHoldsItsLastArgument(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("composer.json"), "{\"require\": {\"php\": \"^8.2\"}}");
    // Each pseudo type faces a native type in the signature: non-empty-list and array, array-key
    // and int|string, positive-int and int<0, 10> and int, class-string and string.
    String text = "<?php\nclass Post { public function publish(): void {} }\n/**\n * @param non-empty-list<int> $a\n" +
                  " * @param array-key $k\n * @param positive-int $n\n * @param class-string<\\Countable> $c\n * @param int<0, 10> $r\n" +
                  " * @param array<int, Post> $posts\n */\nfunction f(array $a, int|string $k, int $n, string $c, int $r, array $posts): int {\n" +
                  "    foreach ($posts as $p) { $p->publish(); }\n    return count($a) + $n + $r + strlen($c) + (int)$k;\n}\n";
    String out = inspect(dir, "a.php", text);
    // No signature mismatch and no parameter report on the count, strlen and cast calls.
    assertFalse(out.contains("Undefined class") || out.contains("PhpDocSignatureInspection") || out.contains("PhpParamsInspection"), out);
    // indexOf plus 2 puts the caret after "pu" of publish, called on $p from array<int, Post>,
    // whose element type is Post.
    assertEquals(List.of("publish"), ExampleHost.complete(dir.resolve("a.php").toString(), text.indexOf("publish();") + 2, LOADER));
  }

  @Test
  void aParamTagNamingItsParameterWithoutTheDollarBelongsToThatParameter(@TempDir Path dir) throws Exception {
    // The tag "@param b" has no dollar sign, yet it must match parameter $b, so no mismatch is
    // reported.
    String out = inspect(dir, "a.php", "<?php\n/**\n * @param b\n * @param int $a\n */\nfunction add_up(int $a, string $b) { return $a . $b; }\n");
    assertFalse(out.contains("PhpDocSignatureInspection"), out);
  }

  @Test
  void anIntersectionTakesWhatIsEachOfItsPartsAndGivesEachPart(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("composer.json"), "{\"require\": {\"php\": \"^8.2\"}}");
    // One implements only \Countable, while ArrayObject is both Countable and Traversable.
    String out = inspect(dir, "a.php", "<?php\nfinal class One implements \\Countable { public function count(): int { return 0; } }\n" +
      "/** @param \\Countable&\\Traversable $items */\nfunction both(\\Countable&\\Traversable $items): int { return count($items) + iterator_count($items); }\n" +
      "function maybe((\\Countable&\\Traversable)|null $items): int { return $items === null ? 0 : count($items); }\n" +
      "function mk(): \\Countable&\\Traversable { return new One(); }\necho both(new ArrayObject([1])), maybe(null), both(new One());\n");
    assertFalse(out.contains("PhpDocSignatureInspection"), out);
    // split takes a regular expression, so the alternation counts both inspection names; the count
    // is pieces minus one, as "xAyAz" split on A gives three pieces for two reports. Trailing
    // empty pieces are dropped, which does not matter here because report lines end in a message.
    assertEquals(2, out.split("PhpParamsInspection|PhpIncompatibleReturnTypeInspection").length - 1, out);
    // mk returns new One(), which lacks Traversable.
    assertTrue(out.contains("a.php:6:42: PhpIncompatibleReturnTypeInspection: Return value type is 'One', but the declared type is 'Countable&\\Traversable'"), out);
    // The third both call passes new One(); the first passes an ArrayObject, and maybe(null) fits
    // the nullable union.
    assertTrue(out.contains("a.php:7:52: PhpParamsInspection: Expected parameter of type 'Countable&\\Traversable', 'One' provided  [fix: Make 'One' implements 'Traversable']"), out);
  }

  @Test
  void aClassNameConstantIsAStringUnderStrictTypes(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("composer.json"), "{\"require\": {\"php\": \"^8.2\"}}");
    // Lg::class goes to a plain string parameter and to a class-string<T> parameter under
    // strict_types; plain(5) passes an int.
    String out = inspect(dir, "a.php", "<?php\ndeclare(strict_types=1);\nfinal class Lg {}\nfunction plain(string $id): string { return $id; }\n" +
      "final class Box {\n    /**\n     * @template T\n     * @param class-string<T> $id\n     */\n" +
      "    public function get(string $id): string { return 'x'; }\n}\necho plain(Lg::class), (new Box())->get(Lg::class), plain(5);\n");
    // Only plain(5) may be reported; both Lg::class arguments count as strings.
    assertEquals(1, out.split("PhpStrictTypeCheckingInspection").length - 1, out);
    assertTrue(out.contains("a.php:12:59: PhpStrictTypeCheckingInspection: Parameter type is '\\string', but the argument type is 'int'"), out);
  }

  @Test
  void aUnionIsNarrowedWhereAnInstanceofOrIsCheckFails(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("composer.json"), "{\"require\": {\"php\": \"^8.2\"}}");
    String out = inspect(dir, "a.php", "<?php\nfinal class A {}\nfinal class B {}\n" +
      "function one(A|string $x): string { if ($x instanceof A) { return 'a'; } return strtoupper($x); }\n" +
      "function tern(A|string $x): string { return $x instanceof A ? 'a' : strtoupper($x); }\n" +
      "function notInt(int|string $x): string { if (!is_int($x)) { return strtoupper($x); } return 'i'; }\n" +
      "function chain(A|B|string $x): string { if ($x instanceof A) { return 'a'; } elseif ($x instanceof B) { return 'b'; } return strtoupper($x); }\n" +
      "function part(A|B|string $x): string { if ($x instanceof A) { return 'a'; } return strtoupper($x); }\n");
    // one, tern, notInt and chain leave only string after their checks, so strtoupper gets no
    // report there.
    assertEquals(1, out.split("PhpParamsInspection").length - 1, out);
    // part excludes only A, so strtoupper gets B|string on the eighth line.
    assertTrue(out.contains("a.php:8:95: PhpParamsInspection: Expected parameter of type 'string', 'B|string' provided"), out);
  }

  @Test
  void pastAFailedOrOfTwoInstanceofChecksTheUnionKeepsWhatNeitherHoldsFor(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("composer.json"), "{\"require\": {\"php\": \"^8.2\"}}");
    String out = inspect(dir, "a.php", "<?php\nfinal class A {}\nfinal class B {}\n" +
      "function both(A|B|string $x): string { if ($x instanceof A || $x instanceof B) { return 'o'; } return strtoupper($x); }\n" +
      "function one(A|B|string $x): int { if ($x instanceof A || is_string($x)) { return 1; } return strlen($x); }\n");
    // In both, A and B each return early, leaving string for strtoupper.
    assertEquals(1, out.split("PhpParamsInspection").length - 1, out);
    // In one, A and string return early, so strlen($x) on the fifth line gets B.
    assertTrue(out.contains("a.php:5:102: PhpParamsInspection: Expected parameter of type 'string', 'B' provided"), out);
  }

  @Test
  void methodTagsAreMethodsOfTheClassWithTheirReturnTypes(@TempDir Path dir) throws Exception {
    String text = "<?php\n/**\n * @method void ping()\n * @method static Magic make()\n */\n" +
                  "class Magic { public function __call(string $m, array $a): mixed { return 1; } }\nMagic::make()->ping();\n";
    // ping and make exist only as @method tags; the chain Magic::make()->ping() must not be
    // reported undefined.
    assertFalse(inspect(dir, "a.php", text).contains("PhpUndefinedMethodInspection"));
    // The caret one character into ping must offer ping, a method of the Magic that make()
    // returns.
    assertEquals(List.of("ping"), ExampleHost.complete(dir.resolve("a.php").toString(), text.indexOf("ping();") + 1, LOADER));
  }

  @Test
  void methodTagsReturningSelfOrThisAreTheClassAndAWriteThroughSetDeclaresNoProperty(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("composer.json"), "{\"require\": {\"php\": \"^8.2\"}}");
    String out = inspect(dir, "a.php", "<?php\n/**\n * @method static self make()\n * @method $this where(string $c)\n */\n" +
      "class Q { public function __call(string $m, array $a): static { return $this; } public function sql(): string { return ''; }\n" +
      "  public static function __callStatic(string $m, array $a): static { return new static(); } }\n" +
      "echo Q::make()->where('a')->sql(), (new Q())->where('b')->sql();\n" +
      "class Bag { public function __set(string $k, mixed $v): void {} }\nclass Sub extends Bag {}\nclass Plain {}\n" +
      "$s = new Sub();\n$s->x = 1;\n$p = new Plain();\n$p->y = 2;\n");
    // self and $this in the tags resolve to Q, so where and sql are found on both chains.
    assertFalse(out.contains("PhpUndefinedMethodInspection"), out);
    assertEquals(1, out.split("PhpDynamicFieldDeclarationInspection").length - 1, out);
    // Sub inherits __set from Bag, so $s->x is no dynamic property; only $p->y on Plain, column 5
    // of the fifteenth line, is reported.
    assertTrue(out.contains("a.php:15:5: PhpDynamicFieldDeclarationInspection: Property declared dynamically"), out);
  }

  @Test
  void foreachOverAnIteratorOrGeneratorOfAnotherFileGivesItsElements(@TempDir Path dir) throws Exception {
    // use.php, a separate file, iterates three methods of Shop from lib.php.
    String use = "<?php\nnamespace G5;\n$shop = new Shop();\nforeach ($shop->bag() as $a) { echo $a->area(); }\n" +
                 "foreach ($shop->gen() as $d) { echo $d->nope(), $d->area(); }\nforeach ($shop->items() as $i) { echo $i->nope(); }\n";
    String out = inspect(dir, "lib.php", "<?php\nnamespace G5;\nfinal class Item { public function area(): float { return 1.0; } }\n" +
      "final class Bag implements \\IteratorAggregate {\n    public function getIterator(): \\ArrayIterator { return new \\ArrayIterator([]); }\n}\n" +
      "interface Items extends \\Iterator { public function current(): Item; }\n" +
      "final class Shop {\n    public function bag(): Bag { return new Bag(); }\n    public function gen(): \\Generator { yield new Item(); }\n" +
      "    public function items(): Items { throw new \\LogicException(); }\n}\n", "use.php", use);
    // mixed only where nothing gives an element (the ArrayIterator's current()): what the yields and current() give is all.
    assertEquals(2, out.split("not found in Item  ").length - 1, out);
    // The items() loop: Items::current() returns Item, so nope on Item is reported.
    assertTrue(out.contains("use.php:6:43: PhpUndefinedMethodInspection: Method 'nope' not found in Item"), out);
    // lastIndexOf finds area in the gen() loop; with the caret at its start the only Item method
    // offered is area.
    assertEquals(List.of("area"), ExampleHost.complete(dir.resolve("use.php").toString(), use.lastIndexOf("area"), LOADER));
  }

  @Test
  void aCallTypedByItsFunctionShowsNoSignatureAndGetsTheMethodAdded(@TempDir Path dir) throws Exception {
    // $c takes its type only from the declared return of mk, Job2.
    String text = "<?php\nfinal class Job2 { public function run(): void {} }\nfunction mk(string $s): Job2 { return new Job2(); }\n" +
                  "$c = mk(\"x\");\n$c->nope();\n";
    String out = inspect(dir, "a.php", text);
    // The report carries the Add method fix.
    assertTrue(out.contains("a.php:5:5: PhpUndefinedMethodInspection: Method 'nope' not found in Job2  [fix: Add method]"), out);
    String fixed = fix(dir, text, "5:5", "Add method");
    // The new method must land before function mk, which in this text means inside Job2 on the
    // second line.
    assertTrue(fixed.indexOf("function nope()") > 0 && fixed.indexOf("function nope()") < fixed.indexOf("function mk"), fixed);
  }

  @Test
  void aMethodCalledOnAValueThatMayBeNullIsAddedToItsClass(@TempDir Path dir) throws Exception {
    String fixed = fix(dir, "<?php\nfinal class Item {}\nfinal class Store { public function find(): ?Item { return null; } }\n" +
                            "function a(Store $s): int { $o = $s->find(); return $o->weight(); }\n", "4:57", "Add method");
    // find() returns ?Item, so $o may be null; the fix at weight still adds the method to Item,
    // declared before class Store.
    assertTrue(fixed.indexOf("function weight()") > 0 && fixed.indexOf("function weight()") < fixed.indexOf("class Store"), fixed);
  }

  @Test
  void aFieldWhoseGetterGivesOnlyNullGetsNoTypeFix(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("composer.json"), "{\"require\": {\"php\": \"^8.2\"}}");
    String out = inspect(dir, "a.php", "<?php\nclass Account {\n    private $email = null;\n" +
      "    public function setEmail($email) { $this->email = $email; }\n    public function getEmail() { return $this->email; }\n}\n");
    // The report line ends right after its message, with no fix tag.
    assertTrue(out.contains("a.php:3:13: PhpMissingFieldTypeInspection: Missing property type\n"), out);
  }

  @Test
  void anUnqualifiedCallOfAFunctionOfTheNamespaceIsTypedByItAndGetsTheMethodAddedInItsFile(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("composer.json"), "{\"require\": {\"php\": \"^8.2\"}}");
    // make() is called unqualified inside namespace L6 in a.php and resolves to L6\make in
    // lib.php.
    String out = inspect(dir, "lib.php", "<?php\nnamespace L6;\nfinal class Item { public function area(): float { return 1.0; } }\n" +
      "function make(): Item { return new Item(); }\n", "a.php", "<?php\nnamespace L6;\n$m = make();\necho $m->nope2();\n" +
      "function f(int $x, float $y): float { return abs($x) + abs($y); }\n");
    assertTrue(out.contains("a.php:4:10: PhpUndefinedMethodInspection: Method 'nope2' not found in Item  [fix: Add method]"), out);
    // f returns abs($x) + abs($y) from an int and a float, which must fit the float return.
    assertFalse(out.contains("PhpIncompatibleReturnTypeInspection"), out);
    // Called on the host directly because the fix helper would rewrite a.php; here the file
    // already exists and the change lands in lib.php.
    String fixed = ExampleHost.fix(dir.resolve("a.php").toString(), "4:10", "Add method", LOADER);
    // The result starts with the changed file's name on its own line, then that file's text with
    // nope2 added after area.
    assertTrue(fixed.contains("lib.php\n<?php\nnamespace L6;\nfinal class Item { public function area(): float { return 1.0; }\n\n" +
                              "    public function nope2()\n"), fixed);
  }

  @Test
  void aValueOfUnknownTypeIsNeitherNotIterableNorAlwaysNull(@TempDir Path dir) throws Exception {
    String out = inspect(dir, "a.php", "<?php\nfunction f($rows, int $n) { foreach ($rows as $r) { echo $r; } foreach ($n as $v) { echo $v; } }\n" +
                                       "function head($xs): mixed { return $xs[0] ?? null; }\nfunction first(...$xs): mixed { return $xs[0] ?? null; }\n");
    // $rows, the untyped $xs and the variadic $xs have no known element or value type, so foreach
    // and ?? on them must not be reported.
    assertFalse(out.contains("PhpExpressionAlwaysNullInspection") || out.contains("type '' is not iterable"), out);
    // Only the int $n is reported as not iterable.
    assertTrue(out.contains("PhpWrongForeachArgumentTypeInspection: 'foreach' argument of type 'int' is not iterable"), out);
  }

  @Test
  void aShortTernaryIsAlsoItsCondition(@TempDir Path dir) throws Exception {
    String out = inspect(dir, "a.php", "<?php\nfunction name(string $s) { return $s ?: null; }\n");
    // $s ?: null yields $s when $s is truthy, so the expression is not null on every path.
    assertFalse(out.contains("PhpExpressionAlwaysNullInspection"), out);
  }

  @Test
  void anUntypedPropertyOrBranchIsNotAlwaysNull(@TempDir Path dir) throws Exception {
    String out = inspect(dir, "a.php", "<?php\nclass C { public $name; }\nfunction n(C $c) { return $c->name ?? null; }\n" +
                                       "function v($flag, $input) { $v = $flag ? $input : null; return $v ?? null; }\nfunction z() { $v = null; return $v; }\n");
    // 3:27 is $c->name ?? null on an untyped property; 4:64 is $v ?? null where $v may be $input.
    assertFalse(out.contains(":3:27: PhpExpressionAlwaysNull") || out.contains(":4:64: PhpExpressionAlwaysNull"), out);
    // In z, $v holds only null, so the read in return, column 34 of the fifth line, is reported.
    assertTrue(out.contains("a.php:5:34: PhpExpressionAlwaysNullInspection: Expression is always null"), out);
  }

  @Test
  void aLoopKeepingTheSmallestIsNotAlwaysNull(@TempDir Path dir) throws Exception {
    // $b starts as null and takes $q inside the loop, so return $b may give a Q.
    String out = inspect(dir, "a.php", "<?php\nclass Q { public int $c = 1; }\n/** @param Q[] $qs */\nfunction low(array $qs) { $b = null;\n" +
                                       "    foreach ($qs as $q) { if ($b === null || $q->c < $b->c) { $b = $q; } }\n    return $b;\n}\n");
    assertFalse(out.contains("PhpExpressionAlwaysNullInspection"), out);
  }

  @Test
  void aCoalesceOnAnUnboundTemplatesElementIsNotAlwaysNull(@TempDir Path dir) throws Exception {
    String out = inspect(dir, "a.php", "<?php\n/**\n * @template T\n * @param list<T> $xs\n * @return T|null\n */\n" +
                                       "function f(array $xs) { $v = $xs[0] ?? null; if (count($xs) > 1) { return $xs[1] ?? null; } return $v; }\n" +
                                       "function z() { $n = null; return $n ?? null; }\n");
    // In z, $n holds only null; column 34 of the eighth line is its coalesce.
    assertTrue(out.contains("a.php:8:34: PhpExpressionAlwaysNullInspection: Expression is always null"), out);
    // With that one report removed, no other always-null report may remain: the coalesces on
    // $xs[0] and $xs[1] in f stay quiet.
    assertFalse(out.replace("a.php:8:34: PhpExpressionAlwaysNull", "").contains("PhpExpressionAlwaysNull"), out);
  }

  @Test
  void anUntypedAssignmentMergedWithNullIsNotAlwaysNull(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("composer.json"), "{\"require\": {\"php\": \"^8.2\"}}");
    // After the if, $v is null or the untyped $input.
    String out = inspect(dir, "a.php", "<?php\nfunction m($input, bool $f): mixed { $v = null; if ($f) { $v = $input; } return $v ?? null; }\n");
    assertFalse(out.contains("PhpExpressionAlwaysNullInspection"), out);
  }

  @Test
  void aReturnTypeHoldingMixedIsNotReduced(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("composer.json"), "{\"require\": {\"php\": \"^8.2\"}}");
    String out = inspect(dir, "a.php", "<?php\nfunction t($a, bool $c): mixed { return ($c ? $a : null) ?? 'dflt'; }\n" +
                                       "function u(bool $c): mixed { return $c ? 1 : 'a'; }\n");
    // t's result can be the untyped $a, so mixed is not reducible; column 26 of the second line is
    // the mixed of t.
    assertFalse(out.contains("a.php:2:26: PhpMixedReturnTypeCanBeReducedInspection"), out);
    // u returns only 1 or 'a', so its mixed can be reduced to int|string.
    assertTrue(out.contains("a.php:3:22: PhpMixedReturnTypeCanBeReducedInspection: Type can be reduced to 'int|string'"), out);
  }

  @Test
  void completesAnArrayKeyWrittenIntoTheArray(@TempDir Path dir) throws Exception {
    String text = "<?php\nfunction f() {\n$arr = [];\n$arr['alpha'] = 1;\necho $arr['a'];\n}\n";
    Path file = Files.writeString(dir.resolve("a.php"), text);
    // indexOf("['a'") plus 3 puts the caret on the closing quote, right after the typed a; alpha,
    // written on the fourth line, is the only key offered.
    assertEquals(List.of("alpha"), ExampleHost.complete(file.toString(), text.indexOf("['a'") + 3, LOADER));
  }

  @Test
  void selfInAPluralOrGenericReturnTypeIsTheDeclaringClass(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("composer.json"), "{\"require\": {\"php\": \"^8.2\"}}");
    // list<self> and self[] must become lists of Tone, so label() is found on elements from both
    // methods.
    String out = inspect(dir, "a.php", "<?php\nenum Tone: string {\n    case Low = 'low';\n    public function label(): string { return $this->value; }\n" +
      "    /** @return list<self> */\n    public static function listed(): array { return self::cases(); }\n" +
      "    /** @return self[] */\n    public static function bracketed(): array { return self::cases(); }\n}\n" +
      "foreach (Tone::bracketed() as $t) { echo $t->label(); }\necho Tone::listed()[0]->label();\n");
    assertFalse(out.contains("PhpUndefinedMethodInspection"), out);
  }

  @Test
  void theVariablesOfAListInAForeachAreNoLoopValue(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("composer.json"), "{\"require\": {\"php\": \"^8.2\"}}");
    // list($id, $title) and [$id] take apart each row, so the variables get the shape types int
    // and string.
    String out = inspect(dir, "a.php", "<?php\nfunction label(int $id, string $title): string { return $id . $title; }\n" +
      "/** @param list<array{int, string}> $rows */\n" +
      "function rows(array $rows): string { $s = ''; foreach ($rows as list($id, $title)) { $s .= label($id, $title); } return $s; }\n" +
      "/** @param array<string, array{int}> $rows */\n" +
      "function doubled(array $rows): array { $out = []; foreach ($rows as $k => [$id]) { $out[$k] = $id * 2; } return $out; }\n");
    // No parameter report on label($id, $title), and no suggestion mentioning array_map for these
    // loops.
    assertFalse(out.contains("PhpParamsInspection") || out.contains("array_map"), out);
  }

  @Test
  void aVarAboveAForeachGivesItsKeyType(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("composer.json"), "{\"require\": {\"php\": \"^8.2\"}}");
    // The inline @var names $totals after load() returns a plain array, giving string keys to
    // $name and int values to $n for named().
    String out = inspect(dir, "a.php", "<?php\nfunction load(): array { return ['ann' => 2]; }\n" +
      "function named(string $name, int $n): string { return $name . $n; }\nfunction before(): string {\n    $totals = load();\n    $s = '';\n" +
      "    /** @var array<string, int> $totals */\n    foreach ($totals as $name => $n) { $s .= named($name, $n); }\n    return $s;\n}\n");
    assertFalse(out.contains("PhpParamsInspection"), out);
  }

  @Test
  void anUnboundTemplateTakesAnyValueAndNamesNoClassWhileABoundOneIsItsBinding(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("composer.json"), "{\"require\": {\"php\": \"^8.2\"}}");
    // same binds T from its argument, pick and made leave T unbound; the echo passes a string to
    // same, calls info on pick's result and nope on same(new Lg()).
    String out = inspect(dir, "a.php", "<?php\nfinal class Lg { public function info(): string { return 'lg'; } }\n" +
      "/**\n * @template T\n * @param T $x\n * @return T\n */\nfunction same($x) { return $x; }\n" +
      "/**\n * @template T\n * @return T\n */\nfunction pick() { return $GLOBALS['g']; }\n" +
      "/**\n * @template T\n * @return T\n */\nfunction made() { return new Lg(); }\n" +
      "echo same('x'), pick()->info(), same(new Lg())->nope();\n");
    // No type or class name may print as ? or as empty, which would leave two spaces after "not
    // found in".
    assertFalse(out.contains("'?'") || out.contains("not found in ?") || out.contains("not found in  "), out);
    // same(new Lg()) binds T to Lg, so nope is reported on Lg.
    assertTrue(out.contains("a.php:19:49: PhpUndefinedMethodInspection: Method 'nope' not found in Lg  [fix: Add method]"), out);
  }

  @Test
  void aWrongArgumentTypedInAnotherFileIsReportedButNotANarrowedOrBoundOne(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("composer.json"), "{\"require\": {\"php\": \"^8.2\"}}");
    // Three files: Rate, Clock, Sys and the Di template factory in r.php, Cur in c.php, the
    // strict-typed calls in e.php.
    String out = inspect(dir, "r.php", "<?php\nenum Rate: string { case Std = 'S'; }\ninterface Clock {}\nfinal class Sys implements Clock {}\n" +
      "final class Di {\n    /**\n     * @template T\n     * @param class-string<T> $cls\n     * @return T\n     */\n" +
      "    public static function make(string $cls): object { return new $cls(); }\n}\n",
      "c.php", "<?php\nenum Cur: string { case Usd = 'USD'; }\n",
      "e.php", "<?php\ndeclare(strict_types=1);\nfunction label(Rate $r): string { return $r->value; }\n" +
      "function next1(int $n): int { return $n; }\nfunction tick(Clock $c): string { return $c::class; }\n" +
      "$pos = strpos('abc', 'c');\necho label(Cur::Usd), $pos === false ? 0 : next1($pos + 1), tick(Di::make(Sys::class));\n");
    assertEquals(1, out.split("PhpParamsInspection").length - 1, out);
    // Only label(Cur::Usd) is wrong: column 12 of e.php's seventh line is the Cur argument. $pos +
    // 1 runs only where strpos did not return false, and Di::make(Sys::class) gives a Sys, which
    // is a Clock.
    assertTrue(out.contains("e.php:7:12: PhpParamsInspection: Expected parameter of type 'Rate', 'Cur' provided"), out);
  }

  @Test
  void aStaticFieldOfSelfGivesNoTypeToTheSameNamedFieldOfAnotherObject(@TempDir Path dir) throws Exception {
    String out = inspect(dir, "a.php", "<?php\nfunction show(string $s) {}\nclass Counter {\n    public static $total = 1;\n" +
      "    public function report($other) {\n        $mine = self::$total;\n        show($other->total);\n        return $mine;\n    }\n}\n");
    // $other is untyped, so $other->total must not take the type of self::$total, and show() gets
    // no report.
    assertFalse(out.contains("PhpParamsInspection"), out);
  }

  @Test
  void aMatchArmThatThrowsLeavesTheOtherArmsFlowButAllArmsThrowingEndIt(@TempDir Path dir) throws Exception {
    Files.createDirectories(dir.resolve(".idea"));
    // Here the PHP level 8.2 comes from .idea/php.xml rather than composer.json.
    Files.writeString(dir.resolve(".idea/php.xml"), "<project version=\"4\">\n  <component name=\"PhpProjectSharedConfiguration\" php_language_level=\"8.2\" />\n</project>\n");
    String out = inspect(dir, "a.php", "<?php\nfunction fee(int $code, int $extra): int\n{\n" +
      "    $fee = match ($code) { 1 => 5, 2 => throw new LogicException('two'), default => 7 };\n    return $fee + $extra;\n}\n" +
      "function never(string $kind): int\n{\n    $v = match ($kind) { 'a' => throw new LogicException('a'), default => throw new LogicException('b') };\n" +
      "    return $v;\n}\n");
    // $fee and $v are both read, so no unused-value report may appear.
    assertFalse(out.contains("is never used"), out);
    assertEquals(1, out.split("PhpUnreachableStatementInspection").length - 1, out);
    // Only return $v after the match whose arms all throw is unreachable, on the tenth line.
    assertTrue(out.contains("a.php:10:5: PhpUnreachableStatementInspection: Unreachable statement"), out);
  }

  @Test
  void aContinueInADoWhileGoesToTheConditionSoTheCodeAfterTheLoopIsReachable(@TempDir Path dir) throws Exception {
    String out = inspect(dir, "a.php", "<?php\nfunction f($n) {\n    do {\n        if ($n) continue;\n        return 1;\n" +
                                       "    } while (--$n);\n    return 2;\n}\n");
    // continue inside do-while jumps to the while (--$n) test, so the loop can end and return 2 is
    // reachable.
    assertFalse(out.contains("PhpUnreachableStatementInspection"), out);
  }

  @Test
  void anAssignmentInTheStepOfAForIsNoReadOfItsVariable(@TempDir Path dir) throws Exception {
    String out = inspect(dir, "a.php", "<?php\nfunction f() {\n    for ($i = 0; $i < 3; $i++, $last = $i) {\n        echo $i;\n    }\n}\n");
    // $last = $i in the step is written but not read; column 32 of the third line is $last.
    assertTrue(out.contains("a.php:3:32: PhpUnusedLocalVariableInspection: Unused local variable 'last'"), out);
  }

  @Test
  void pastAFailedOrOfTwoIssetNegationsBothVariablesAreDefined(@TempDir Path dir) throws Exception {
    String out = inspect(dir, "a.php", "<?php\nfunction sum(): int {\n    if (rand()) { $alpha = 1; $bravo = 2; }\n" +
                                       "    if (!isset($alpha) || !isset($bravo)) return 0;\n    return $alpha + $bravo;\n}\n");
    // Past the return, both !isset tests were false, so both variables are set where they are
    // added.
    assertFalse(out.contains("PhpUndefinedVariableInspection"), out);
  }

  @Test
  void anIteratorsKeysAreWhatItsKeyMethodItsGetIteratorOrItsImplementsTagGives(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("composer.json"), "{\"require\": {\"php\": \"^8.2\"}}");
    // Named and Numbered get their key type from key(), Tagged from its @implements tag, Listed
    // from the @return of getIterator.
    String out = inspect(dir, "a.php", "<?php\ndeclare(strict_types=1);\nfunction show(string $k): string { return $k; }\n" +
      "abstract class Base implements Iterator { public function current(): int { return 1; } public function next(): void {} " +
      "public function rewind(): void {} public function valid(): bool { return false; } }\n" +
      "final class Named extends Base { public function key(): string { return 'k'; } }\n" +
      "final class Numbered extends Base { public function key(): int { return 0; } }\n" +
      "/** @implements IteratorAggregate<string, int> */\n" +
      "final class Tagged implements IteratorAggregate { public function getIterator(): Traversable { yield 'a' => 1; } }\n" +
      "final class Listed implements IteratorAggregate { /** @return ArrayIterator<string, int> */ " +
      "public function getIterator(): ArrayIterator { return new ArrayIterator([]); } }\n" +
      "foreach (new Named() as $k => $v) echo show($k);\nforeach (new Tagged() as $k => $v) echo show($k);\n" +
      "foreach (new Listed() as $k => $v) echo show($k);\nforeach (new Numbered() as $k => $v) echo show($k);\n");
    // show requires string under strict_types, so only the int keys of Numbered on the thirteenth
    // line are wrong, with a cast offered. Each matching line is cut from its last "a.php" onward,
    // dropping the directory part of the path.
    assertEquals(List.of("a.php:13:48: PhpParamsInspection: Expected parameter of type 'string', 'int' provided  [fix: Cast '$k' to 'string']"),
                 out.lines().filter(line -> line.contains("PhpParamsInspection")).map(line -> line.substring(line.lastIndexOf("a.php"))).toList());
  }

  @Test
  void aTraitsStaticMethodReturnsTheObjectOfTheClassesUsingItButNoOther(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("composer.json"), "{\"require\": {\"php\": \"^8.2\"}}");
    String out = inspect(dir, "a.php", "<?php\ntrait Wither {\n    public function copied(): static { return clone $this; }\n" +
      "    public function bad(): static { return new ArrayObject(); }\n}\nfinal class Pen { use Wither; }\nfinal class Cup { use Wither; }\n");
    // bad returns an ArrayObject from a static method of the trait, reported with the trait's name
    // as the declared type.
    assertTrue(out.contains("a.php:4:37: PhpIncompatibleReturnTypeInspection: Return value type is 'ArrayObject', but the declared type is 'Wither'"), out);
    // copied returns clone $this and gets no report.
    assertEquals(1, out.split("PhpIncompatibleReturnTypeInspection").length - 1, out);
  }

  @Test
  void aSetterWhoseParameterTypeHoldsThePropertyNameBecomesASetHookWithThatType(@TempDir Path dir) throws Exception {
    // Property hooks need the ^8.4 level.
    Files.writeString(dir.resolve("composer.json"), "{\"require\": {\"php\": \"^8.4\"}}");
    // setArr takes ?array, which holds the array type of the property; the fix is started at the
    // property.
    String out = fix(dir, "<?php\nclass Box\n{\n    private array $arr = [];\n\n    public function getArr(): array { return $this->arr; }\n\n" +
                          "    public function setArr(?array $arr): void { $this->arr = $arr ?? []; }\n}\n",
                     "4:19", "Replace getter and setter with get and set hooks");
    // The set hook keeps the setter's parameter type ?array.
    assertTrue(out.contains("set(?array $value)"), out);
  }

  @Test
  void aTernaryUnderANegationIsReplacedWithItsConditionKeptInParentheses(@TempDir Path dir) throws Exception {
    // The ternary yields true or false from $a > 1, so it reduces to the condition, kept in
    // parentheses so that ! still negates the whole comparison rather than $a alone.
    assertEquals("<?php\nfunction check($a) {\n    return !($a > 1);\n}\n",
                 fix(dir, "<?php\nfunction check($a) {\n    return !($a > 1 ? true : false);\n}\n", "3:14", "Replace with '$a > 1'"));
  }

  @Test
  void aCallIsPureOnlyWhenEveryOverridingMethodIsPure(@TempDir Path dir) throws Exception {
    // Loud overrides value() of Base with an echo; Middle and Leaf override value() of Plain and
    // only return.
    String out = inspect(dir, "a.php", "<?php\nclass Base { public function value() { return 1; } }\n" +
                                       "class Quiet extends Base { public function value() { return 2; } }\n" +
                                       "class Loud extends Base { public function value() { echo 'x'; return 3; } }\n" +
                                       "class Plain { public function value() { return 1; } }\n" +
                                       "class Middle extends Plain { public function value() { return 2; } }\n" +
                                       "class Leaf extends Middle { public function value() { return 3; } }\n" +
                                       "function useIt(Base $b, Plain $p) {\n    $b->value();\n    $p->value();\n}\n");
    // $b->value() may reach the echo in Loud, so its unused result is not reported.
    assertFalse(out.contains("a.php:9:5: PhpExpressionResultUnusedInspection"), out);
    // Plain's value() and its overrides only return, so the unused $p->value() result is reported.
    assertTrue(out.contains("a.php:10:5: PhpExpressionResultUnusedInspection"), out);
  }

  @Test
  void aWriteReadOnOneBranchIsUsedThoughTheOtherBranchCapturesItInAClosure(@TempDir Path dir) throws Exception {
    String out = inspect(dir, "a.php", "<?php\nfunction pick($flag) {\n    $value = 1;\n    if ($flag) {\n" +
                                       "        $fn = function () use ($value) { return 2; };\n        return $fn();\n    }\n    return $value;\n}\n");
    // $value is captured by the closure on one branch and returned on the other, so it is read.
    assertFalse(out.contains("Unused local variable 'value'"), out);
  }

  @Test
  void anArrayFilterCallbackThatDoesNotEndInAReturnIsLeftAsItIs(@TempDir Path dir) throws Exception {
    String text = "<?php\nfunction g(array $items) {\n    $res = array_filter($items, function ($v) { if ($v > 1) { return true; } echo $v; });\n" +
                  "    return $res;\n}\n";
    // The callback ends with echo after an if that returns, not with a return, so the expected
    // result is the unchanged text.
    assertEquals(text, fix(dir, text, "3:12", "Convert 'array_filter' to a loop"));
  }

  @Test
  void updatingThePhpDocLeavesOutWhatAClosureInTheBodyThrows(@TempDir Path dir) throws Exception {
    String out = fix(dir, "<?php\n/**\n * Runs it.\n */\nfunction runIt($a) {\n    $f = function () {\n        throw new RuntimeException('x');\n    };\n" +
                          "    return $f;\n}\n", "5:16", "Update PHPDoc Comment");
    // The throw belongs to the closure, not to runIt; the rewritten PHPDoc adds @param $a but no
    // @throws.
    assertTrue(out.contains(" * @param $a\n") && !out.contains("@throws"), out);
  }

  @Test
  void valueIsUndefinedInAGetHookButNotInASetHook(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("composer.json"), "{\"require\": {\"php\": \"^8.4\"}}");
    String out = inspect(dir, "a.php", "<?php\nclass Temp {\n    public int $c {\n        get => $value * 2;\n        set => $value + 1;\n    }\n}\n");
    // In get, $value is undefined, column 16 of the fourth line; in set, it names the incoming
    // value.
    assertTrue(out.contains("a.php:4:16: PhpUndefinedVariableInspection") && !out.contains("a.php:5:16: PhpUndefinedVariableInspection"), out);
  }

  @Test
  void changingTheReturnTypeChangesTheReturnTagToo(@TempDir Path dir) throws Exception {
    // The fix widens the native return type to int|string and rewrites @return to match; in the
    // result the opening brace moves to its own line.
    assertEquals("<?php\n/**\n * @return int|string\n */\nfunction f(): int|string\n{\n    return \"x\";\n}\n",
                 fix(dir, "<?php\n/**\n * @return int\n */\nfunction f(): int {\n    return \"x\";\n}\n", "6:5",
                     "Change the return type from '\\int' to '\\int|\\string'"));
  }

  @Test
  void aBareReturnInAFunctionDeclaredToReturnAValueReturnsVoid(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("composer.json"), "{\"require\": {\"php\": \"^8.2\"}}");
    String out = inspect(dir, "a.php", "<?php\nfunction name(bool $f): string { if ($f) { return; } return 'x'; }\nfunction done(): void { return; }\n");
    // The bare return in name gives void against string, at column 44 of the second line; the bare
    // return in done matches its void.
    assertTrue(out.contains("a.php:2:44: PhpIncompatibleReturnTypeInspection: Return value type is 'void', but the declared type is 'string'"), out);
    // Exactly one return-type report in the whole output.
    assertEquals(1, out.split("PhpIncompatibleReturnTypeInspection").length - 1, out);
  }
}
