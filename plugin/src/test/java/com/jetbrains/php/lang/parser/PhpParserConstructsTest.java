/*
 * Checks that PHP text parses, through a project opened by the host, into a tree that covers the
 * text exactly and has no error nodes, and that PSI accessors and usage types read the expected
 * parts of that tree. Each test writes the PHP into a JUnit temp directory. parse then opens a new
 * HostProject over that directory, loads a language level into PhpProjectSharedConfiguration and
 * only after that asks PsiManager for the file. errors turns every error node into one "offset:
 * description" line, so an empty string means none were found. The later tests pass a file or
 * directory to ExampleHost.inspect and search the printed report, or drive one local inspection,
 * go to or completion directly.
 */
package com.jetbrains.php.lang.parser;

import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.ide.plugins.ExampleHost;
import com.intellij.ide.plugins.HostProject;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.config.PhpProjectSharedConfiguration;
import com.jetbrains.php.lang.findUsages.PhpUsageTypeProvider;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.PhpCallableFunction;
import com.jetbrains.php.lang.psi.elements.PhpCallableMethod;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpIsset;
import com.jetbrains.php.lang.psi.elements.PhpMatchExpression;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.impl.MultiassignmentExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Valid PHP of every language level gets its tree through the registered parser definition, as the
 * host builds it for a file of the opened project.
 */
class PhpParserConstructsTest {
  /**
   * Writes the text to dir/name and builds a fresh HostProject over dir. The language level is
   * loaded into the project's shared PHP configuration before findFile is called, so it is already
   * set when the file is looked up. A second call in the same directory, as with "b.php" or
   * "old.php", again makes a new project.
   */
  private static PsiFile parse(Path dir, String name, String text, String level) throws Exception {
    Path file = Files.writeString(dir.resolve(name), text);
    HostProject project = new HostProject(dir);
    PhpProjectSharedConfiguration.State state = new PhpProjectSharedConfiguration.State();
    state.setSerializedLanguageLevel(level);
    project.getService(PhpProjectSharedConfiguration.class).loadState(state);
    // The local file system lookup gets the absolute path with every backslash turned into a
    // forward slash.
    VirtualFile virtualFile = LocalFileSystem.getInstance().findFileByPath(file.toAbsolutePath().toString().replace('\\', '/'));
    PsiFile psiFile = PsiManager.getInstance(project).findFile(virtualFile);
    // A tree that drops or repeats any character fails here, before a caller inspects it.
    assertEquals(text, psiFile.getText(), "the tree covers the text exactly");
    return psiFile;
  }

  /**
   * Joins one line per PsiErrorElement, giving its start offset and description. Comparing the
   * result with "" therefore prints every error in the failure message.
   */
  private static String errors(PsiFile file) {
    return PsiTreeUtil.findChildrenOfType(file, PsiErrorElement.class).stream()
      .map(e -> e.getTextRange().getStartOffset() + ": " + e.getErrorDescription()).collect(Collectors.joining("\n"));
  }

  /**
   * The matches are copied into an unmodifiable list so that tests can index them, as with get(0).
   */
  private static <T extends PsiElement> List<T> find(PsiFile file, Class<T> aClass) {
    return List.copyOf(PsiTreeUtil.findChildrenOfType(file, aClass));
  }

  @Test
  void validCodeOfEveryConstructFamilyHasNoErrorNode(@TempDir Path dir) throws Exception {
    // Inside the Java text block "\\" yields a single backslash in the PHP, so "A\{B, ...}" is a
    // group use and "\B\C" a fully qualified name. The sample includes trailing commas in use,
    // parameter, closure-use, unset and isset lists. It also has DNF and intersection types,
    // asymmetric visibility, property hooks, attributes on closures and arrow functions, enums
    // with constants and trait use, readonly classes, spreads, nested destructuring, interpolation
    // forms, multi-catch, first-class callables, trait adaptations and an empty statement right
    // after the switch brace.
    String text = """
      <?php
      namespace App;
      use function f; use const C; use A\\{B, C as D, function g, const K,};
      class P { public A&B $x; public function __construct(private(set) int $a, public int $b { get => 1; },) {} }
      $o = new ($cls . "X");
      function t(A&B $x, (A&B)|null $y, ?int $z): (A&B)|C {}
      function u(): ?T {} function v(): A|B {}
      #[Attr] function w() {}
      class M { #[A, B(1)] public static function m() {} public private(set) int $p; protected(set) string $q; }
      $f = #[A] function () use ($a, $b,) {}; $g = #[A] fn($x) => $x; $h = #[A] static fn() => 1;
      enum E: string { const X = 1; case A = "a"; use T; public function m() {} #[Attr] case B = "b"; }
      readonly class R { readonly public int $x; readonly int $y; } final readonly class S {}
      unset($a, $b,); $x = [...$a, ...$b, 1];
      foreach ($x as [$a, $b]) {} foreach ($x as $k => [$a, [$b]]) {}
      $r = isset($a, $b["x"],) && !empty($c); eval("echo 1;");
      $s = "${x} $a{$b} $a?->b ${x["k"]}"; $u = `ls $a`;
      try {} catch (A|\\B\\C $e) {} catch (D) {}
      list($a, list($b, $c)) = $x; [$a, [$b]] = $x; ['k' => $a] = $x;
      $c1 = strlen(...); $c2 = $o->m(...); $c3 = A::s(...);
      class U { use T1, T2 { T1::x insteadof \\B\\C, D; T2::y as protected z; } }
      switch ($a) {; case 1: break; }
      """;
    // Level 8.4 is needed for the hook and asymmetric visibility syntax in the sample above.
    assertEquals("", errors(parse(dir, "a.php", text, "8.4")));
  }

  @Test
  void formsOfOlderLevelsHaveNoErrorNode(@TempDir Path dir) throws Exception {
    // at 5.6 "match" is a name; {index} may follow an index or a field; the file may open with "<?="
    String text = "<?= $a ?>\n<?php match($a); function match() {} $s[0]{1}; $o->p{0}; A::$s{1};\n";
    // At 8.4 the name "match" and the "{1}" offsets would be read differently, so this sample is
    // parsed at 5.6.
    assertEquals("", errors(parse(dir, "a.php", text, "5.6")));
    // The text after "__halt_compiler();" holds an unbalanced brace and parenthesis, yet no error
    // node is expected for it.
    PsiFile halted = parse(dir, "b.php", "<?php echo 1; __halt_compiler(); } not ( code", "8.4");
    assertEquals("", errors(halted));
    // The assertion below expects the halt data two levels down, as the last child of the file's
    // last child.
    PsiElement data = halted.getLastChild().getLastChild();
    assertEquals(" } not ( code", data.getText(), "the data after __halt_compiler(); is one node");
  }

  @Test
  void constructsGetTheNodesTheirPsiReads(@TempDir Path dir) throws Exception {
    // Each line feeds one assertion below: a doc comment and attribute on a function after the
    // namespace, an attribute on a method, a hooked property in a readonly class, a two-type
    // catch, the list() and the short destructuring forms, and a function import.
    String text = """
      <?php
      namespace X;

      /** doc */
      #[Attr] function f() { return isset($a, $b) ? strlen(...) : $o->m(...); }
      class A { #[Attr] public function m() {} const B = 1; }
      readonly class R { public int $v { get => 1; } }
      try {} catch (E1|E2 $e) {}
      list($a, list($b)) = $x;
      [$c, [$d]] = $x;
      use function g;
      """;
    PsiFile file = parse(dir, "a.php", text, "8.4");
    assertEquals("", errors(file));
    // The Function type is filtered by name so that the top-level f is the node that is checked.
    Function function = find(file, Function.class).stream().filter(f -> f.getName().equals("f")).findFirst().orElseThrow();
    assertEquals(1, function.getAttributes().size());
    assertNotNull(function.getDocComment(), "the doc comment after the namespace belongs to the function");
    // get(0) takes the first Method in tree order, which is m of class A.
    Method method = find(file, Method.class).get(0);
    assertEquals(1, method.getAttributes().size());
    // Class R is picked by isReadonly rather than by position.
    PhpClass readonlyClass = find(file, PhpClass.class).stream().filter(PhpClass::isReadonly).findFirst().orElseThrow();
    // The hook body "{ get => 1; }" must not be read as the property's default value.
    assertNull(readonlyClass.findOwnFieldByName("v", false).getDefaultValue(), "hooks are no default value");
    // a plain constant has no modifier list
    assertNull(PhpPsiUtil.getChildOfType(find(file, PhpClass.class).get(0).findOwnFieldByName("B", true).getParent(),
                                         PhpElementTypes.MODIFIER_LIST));
    // isset($a, $b) yields both of its arguments as variables.
    assertEquals(2, find(file, PhpIsset.class).get(0).getVariables().length);
    // The only method callable is $o->m(...), so the count is 1.
    assertEquals(1, find(file, PhpCallableMethod.class).size());
    // strlen(...) plus $o->m(...) gives 2, because the method callable is counted as a callable
    // function too.
    assertEquals(2, find(file, PhpCallableFunction.class).size(), "a callable method is a callable function too");
    // catch (E1|E2 $e) lists two exception types.
    assertEquals(2, find(file, Catch.class).get(0).getExceptionTypes().size());
    // "use function g" is the first PhpUse in the file, so isOfFunction must report it as a
    // function import.
    assertTrue(PhpUseImpl.isOfFunction(find(file, PhpUse.class).get(0)));
    // In text order, get(0) is the list($a, list($b)) assignment and get(1) is the [$c, [$d]] one.
    List<MultiassignmentExpression> assignments = find(file, MultiassignmentExpression.class);
    // the nested list is a node of its own, led by "list", whose targets getChildren takes in
    PsiElement nested = PhpPsiUtil.getChildOfType(assignments.get(0), PhpElementTypes.ARRAY_VALUE);
    assertTrue(PhpPsiUtil.isOfType(nested.getFirstChild(), PhpTokenTypes.kwLIST));
    // getChildren flattens the nested list, so the targets come out as $a and then $b.
    assertEquals(List.of("$a", "$b"),
                 MultiassignmentExpressionImpl.getChildren(assignments.get(0)).stream().map(PsiElement::getText).toList());
    // The short form also yields its nested target, giving $c and then $d.
    assertEquals(List.of("$c", "$d"), MultiassignmentExpressionImpl.getUnpackedVariablesFromMultiAssignment(assignments.get(1))
      .stream().map(PsiElement::getText).toList());
  }

  @Test
  void heredocLinesThatOnlyStartWithTheClosingLabelStayInTheBody(@TempDir Path dir) throws Exception {
    // The lines "EOTX", "EOT_1 $x" and "EOTS" begin with the label but carry more name characters
    // after it, so only "EOT;" ends each body. "echo 1;" must then parse as a statement of its
    // own.
    PsiFile file = parse(dir, "a.php", "<?php\n$a = <<<EOT\nEOTX\nEOT_1 $x\nEOT;\n$b = <<<'EOT'\nraw\nEOTS\nEOT;\necho 1;\n", "8.4");
    assertEquals("", errors(file));
  }

  @Test
  void staticVariableVariableIsOneFieldReference(@TempDir Path dir) throws Exception {
    // Both the $$name form and the ${'x'} form of a static property name must parse at 8.4 without
    // an error node.
    assertEquals("", errors(parse(dir, "a.php", "<?php\necho A::$$name, A::${'x'};\n", "8.4")));
  }

  @Test
  void findUsagesTellsTypeHintsAndReturnTypes(@TempDir Path dir) throws Exception {
    // A is a plain parameter type, (B&C)|null is a DNF parameter type and D is the return type.
    PsiFile file = parse(dir, "a.php", "<?php\nfunction f(A $a, (B&C)|null $b): D {}\n", "8.4");
    // Each ClassReference, in tree order, is rendered as its text plus the usage type that a new
    // PhpUsageTypeProvider gives it.
    List<String> types = find(file, ClassReference.class).stream()
      .map(reference -> reference.getText() + ": " + new PhpUsageTypeProvider().getUsageType(reference)).toList();
    // The null inside the DNF type is a ClassReference too, and it counts as type hinting like A,
    // B and C. Only D, after the colon, is a return type usage.
    assertEquals(List.of("A: Usage in type hinting", "B: Usage in type hinting", "C: Usage in type hinting",
                         "null: Usage in type hinting", "D: Usage in return type"), types);
  }

  @Test
  void inspectReportsNoUndefinedFunctionForLanguageConstructsNorVisibilityOfAPlainConstant(@TempDir Path dir) throws Exception {
    // isset and empty are language constructs, and LIMIT is declared without any visibility
    // modifier.
    Path file = Files.writeString(dir.resolve("a.php"), "<?php\nclass Checks {\n  const LIMIT = 1;\n" +
                                                        "  function check($value) { return isset($value) || empty($value); }\n}\n");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The report is written through an auto-flushing UTF-8 PrintStream into the buffer. It is then
    // searched as text.
    ExampleHost.inspect(List.of(file.toString()), getClass().getClassLoader(), new PrintStream(out, true, StandardCharsets.UTF_8));
    String printed = out.toString(StandardCharsets.UTF_8);
    assertFalse(printed.contains("Undefined function"), printed);
    assertFalse(printed.contains("Class constant visibility"), printed);
  }

  @Test
  void inspectReportsNothingOnValidCodeOfPhp84(@TempDir Path dir) throws Exception {
    // .idea/php.xml sets the project's language level to 8.4, because inspect is given the whole
    // directory below.
    Files.createDirectories(dir.resolve(".idea"));
    Files.writeString(dir.resolve(".idea/php.xml"),
                      "<project version=\"4\"><component name=\"PhpProjectSharedConfiguration\" php_language_level=\"8.4\"/></project>");
    // in a namespace: a backed enum's case values, "private(set)" beside "public", typed constants and properties, a
    // dynamic constant fetch, hooked properties in an interface and abstract, a nowdoc whose closing label is indented,
    // a statement after "?? throw", an enum's value, built-in methods and case as a default, a closure (or one that may be
    // null "??" a closure) as a Closure, as a callable and called, yields whose results go unused, promoted parameters, a
    // built-in attribute, a magic constant, a generator's return value, "self" as a return type of a class and of a trait
    Files.writeString(dir.resolve("a.php"), """
      <?php
      namespace App;
      enum Suit: string { case Hearts = 'H'; }
      interface HasId { public int $id { get; } }
      abstract class Named { abstract public string $name { get; } }
      final class Box { const string KIND = 'box'; public private(set) int $size = 0;
          public function grow(): string { $this->size++; $k = 'KIND'; return self::{$k}; }
          public function __construct(public int $w = 1, #[\\SensitiveParameter] public string $key = '') { echo __DIR__; } }
      final class Job { private \\Closure $run;
          public function __construct(?\\Closure $c, public Suit $suit = Suit::Hearts) {
              $this->run = $c ?? fn() => 1; array_map($this->run, []); $f = $this->run; echo $f(2); } }
      function ints(): iterable { yield 1; return 2; }
      trait Fluent { public function me(): self { return $this; } public static function of(): self { return new self(); } }
      final class Car { use Fluent; public function go(): int { return Job2::make()->go(); } }
      final class Job2 { public static function make(): self { return new self(); } public function go(): int { return (new Car())->me()->go(); } }
      function gen(?string $a): \\Generator {
          $n = $a ?? throw new \\LogicException();
          echo Suit::Hearts->value, count(Suit::cases()), Suit::tryFrom('H') === null;
          yield $n => 1;
          yield from [<<<'EOT'
              raw
              EOT];
      }
      """);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Inspecting the directory rather than the file lets the project settings in .idea apply.
    ExampleHost.inspect(List.of(dir.toString()), getClass().getClassLoader(), new PrintStream(out, true, StandardCharsets.UTF_8));
    String printed = out.toString(StandardCharsets.UTF_8);
    // Each entry is a fragment of a message that would show up in the report. The whole report is
    // used as the failure message.
    for (String wrong : List.of("SyntaxError", "non backed enum", "Multiple modifiers", "may not include member variables",
                                "Unused private field", "can be nowdoc", "Unreachable statement", "Expression result is not used",
                                "Undefined class", "is illegal", "non string type", "cannot be declared abstract", "Unused local",
                                "is never used", "not an attribute", "Undefined constant", "not found in", "Cannot call abstract",
                                "does not match the assigned", "Expected parameter of type", "Method call passes",
                                "Argument passed must be", "Return value type")) {
      assertFalse(printed.contains(wrong), printed);
    }
  }

  @Test
  void inspectTakesNestedAndKeyedDestructuringTargetsAsAssigned(@TempDir Path dir) throws Exception {
    // composer.json requires PHP 8.0 or later for the inspected directory.
    Files.writeString(dir.resolve("composer.json"), "{\"require\": {\"php\": \">=8.0\"}}");
    Files.writeString(dir.resolve("a.php"), "<?php\n[$c, [$d]] = [1, [2]];\nlist($a, list('k' => $b)) = [1, ['k' => 2]];\n" +
                                            "[$w[0], ['m' => [$g]]] = [1, ['m' => [2]]];\necho $c, $d, $a, $b, $w[0], $g, $none;\n");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ExampleHost.inspect(List.of(dir.toString()), getClass().getClassLoader(), new PrintStream(out, true, StandardCharsets.UTF_8));
    // Only lines from PhpUndefinedVariableInspection are kept, and each one is cut from its last
    // "a.php". This drops the temp directory prefix from the comparison.
    List<String> undefined = out.toString(StandardCharsets.UTF_8).lines().filter(line -> line.contains("PhpUndefinedVariableInspection"))
      .map(line -> line.substring(line.lastIndexOf("a.php"))).toList();
    // Only $none may be reported. In "echo $c, $d, $a, $b, $w[0], $g, $none;" the "$" of $none is
    // at column 33, counting from 1.
    assertEquals(List.of("a.php:5:33: PhpUndefinedVariableInspection: Undefined variable '$none'  [fix: Initialize with a value]"), undefined);
  }

  @Test
  void inspectAsksNoComposerEntryForACoreExtension(@TempDir Path dir) throws Exception {
    // random_int is in PHP 8.2's extension "random", which is always there
    Files.writeString(dir.resolve("composer.json"), "{\"require\": {\"php\": \">=8.2\"}}");
    // The sample calls random_int and strlen.
    Files.writeString(dir.resolve("a.php"), "<?php\necho random_int(1, 2), strlen('a');\n");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ExampleHost.inspect(List.of(dir.toString()), getClass().getClassLoader(), new PrintStream(out, true, StandardCharsets.UTF_8));
    // Neither call may be reported as needing an entry in composer.json.
    assertFalse(out.toString(StandardCharsets.UTF_8).contains("is missing in composer.json"), out.toString(StandardCharsets.UTF_8));
  }

  @Test
  void matchInspectionsReportWhereMatchExpressionsAreOn(@TempDir Path dir) throws Exception {
    // "match (" starts a match expression from 8.0 on; below that it is a call of a function named match
    for (String[] sample : new String[][]{{"PhpMatchExpressionCanBeReplacedWithTernaryInspection", "3"},
                                          {"PhpUnusedMatchConditionInspection", "4"}}) {
      String text;
      // The sample is read as UTF-8 from the classpath resource /inspections-php80/<short
      // name>.php.
      try (var in = getClass().getResourceAsStream("/inspections-php80/" + sample[0] + ".php")) {
        text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
      // Parsed at 8.0, so "match (" is read as a match expression.
      PsiFile file = parse(dir, sample[0] + ".php", text, "8.0");
      // The inspection is found among the localInspection descriptor entries by its shortName. Its
      // implementationClass is then instantiated through ExampleHost.create.
      Element entry = ExampleHost.descriptorEntries(getClass().getClassLoader(), "localInspection").stream()
        .filter(e -> e.getAttribute("shortName").equals(sample[0])).findFirst().orElseThrow();
      LocalInspectionTool tool = (LocalInspectionTool)ExampleHost.create("localInspection", entry.getAttribute("implementationClass"), "",
                                                                         getClass().getClassLoader()).instanceOrFail();
      // The holder collects the problems. The visitor is applied to every element of the file, and
      // processElements continues because the callback returns true.
      ProblemsHolder holder = new ProblemsHolder(file);
      PsiElementVisitor visitor = tool.buildVisitor(holder, false);
      PsiTreeUtil.processElements(file, element -> {
        element.accept(visitor);
        return true;
      });
      List<String> lines = holder.getResults().stream()
        .map(problem -> String.valueOf(text.substring(0, problem.getPsiElement().getTextRange().getStartOffset()).split("\n", -1).length))
        .toList();
      assertTrue(lines.contains(sample[1]), sample[0] + " " + lines);
      // Parsed again at 5.6, the same text must contain no PhpMatchExpression node.
      assertFalse(PsiTreeUtil.findChildrenOfType(parse(dir, "old.php", text, "5.6"), PhpMatchExpression.class).iterator().hasNext());
    }
  }

  @Test
  void completionOffersExtendsAfterAClassName(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("a.php"), "<?php\nclass B ext {}\n");
    // The caret offset is the end of "ext", and "extends" must be the only completion offered
    // there.
    assertEquals(List.of("extends"), ExampleHost.complete(file.toString(), "<?php\nclass B ext".length(), getClass().getClassLoader()));
  }
}
