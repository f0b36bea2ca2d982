/*
 * Exercises PHP code completion end to end. Each test writes PHP text into a temporary folder,
 * with "|" marking the caret, and asks the example host to complete there using the contributors
 * it loads through this class's class loader. Side files written into the same folder, such as
 * library code or a composer.json requiring PHP 8.2 or later, are in view because they share the
 * folder. Results are checked either as an exact list, sorted where order is not part of the
 * expectation, or by membership where other variants may also appear.
 */
package com.jetbrains.php.completion;

import com.intellij.ide.plugins.ExampleHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** PHP completion as the host runs the registered contributors: "|" marks the caret. */
class PhpCompletionThroughHostTest {
  /**
   * JUnit injects a temporary folder per test method, so files written by one test are not seen by
   * another.
   */
  @TempDir Path dir;

  /**
   * Writes the text without the marker and uses the marker's index as the caret offset; because
   * the marker is removed, that index is exactly the offset of the character that followed it.
   * Only the first "|" sets the caret.
   */
  private List<String> complete(String name, String text) throws Exception {
    Path file = Files.writeString(dir.resolve(name), text.replace("|", ""));
    return ExampleHost.complete(file.toString(), text.indexOf('|'), getClass().getClassLoader());
  }

  @Test
  void offersTheColumnsThatAnSqlQueryOfTheArraySelects() throws Exception {
    // The select list yields id, the alias title instead of u.name, and city; sorting makes the
    // check independent of the order in which contributors return the variants.
    assertEquals(List.of("city", "id", "title"), complete("sql.php", "<?php\n$rows = $pdo->query(/** @lang SQL */ " +
      "\"SELECT id, u.name AS title, city FROM users u\");\nforeach ($rows as $row) { echo $row['|']; }\n").stream().sorted().toList());
  }

  @Test
  void offersTheColumnsThatAnSqlHeredocSelects() throws Exception {
    // The language comment marks the heredoc as SQL, and the row is the result of fetch() on the
    // query built from that variable.
    assertEquals(List.of("city", "email"), complete("h.php", "<?php\n// language=SQL\n$sql = <<<SQL\nselect email, city from people\nSQL;\n" +
      "$one = $pdo->query($sql)->fetch();\necho $one['|'];\n").stream().sorted().toList());
  }

  @Test
  void offersTheSelectedColumnsWhenAVariableStandsForTheTable() throws Exception {
    // The interpolated `$t` in FROM and `$id` in WHERE do not stop the select list from being
    // read.
    assertEquals(List.of("first", "last"), complete("t.php", "<?php\n// language=SQL\n$sql = \"SELECT first, last FROM {$t} WHERE id = $id\";\n" +
      "$p = $pdo->query($sql)->fetch();\necho $p['|'];\n").stream().sorted().toList());
  }

  @Test
  void offersTheColumnsThatAMysqlQueryCallSelects() throws Exception {
    // The mysql_query result is followed through mysql_fetch_assoc to the row array whose keys are
    // completed.
    assertEquals(List.of("id", "name"), complete("m.php", "<?php\n$r = mysql_query(\"SELECT id, name FROM users\");\n" +
      "$row = mysql_fetch_assoc($r);\necho $row['|'];\n").stream().sorted().toList());
  }

  @Test
  void offersKeywordsThatMatchThePrefix() throws Exception {
    // Exact list: among all variants, only the while keyword matches the prefix "whi".
    List<String> variants = complete("k.php", "<?php\nwhi|\n");
    assertEquals(List.of("while"), variants);
  }

  @Test
  void offersNoBreakInAClosureInsideALoop() throws Exception {
    // The closure body is its own function scope, so the enclosing foreach does not make break
    // valid there.
    List<String> variants = complete("b.php", "<?php\nforeach ([1] as $i) {\n  $f = function () {\n    brea|\n  };\n}\n");
    assertFalse(variants.contains("break"), variants.toString());
  }

  @Test
  void offersTheVariablesInScopeWithoutTheDollarSign() throws Exception {
    // The prefix after the dollar sign is "t", so `$total` matches and the parameter `$count` is
    // filtered out; variants come without the leading dollar.
    List<String> variants = complete("v.php", "<?php\nfunction f($count) {\n  $total = 1;\n  return $t|;\n}\n");
    assertTrue(variants.contains("total"), variants.toString());
    assertFalse(variants.contains("count"), variants.toString());
  }

  @Test
  void offersFunctionsAndClassesDeclaredInTheFolder() throws Exception {
    // lib.php is never opened, yet helperInLib must appear, and the class Helpful must match the
    // lowercase prefix "hel" as well.
    Files.writeString(dir.resolve("lib.php"), "<?php\nfunction helperInLib($y) {}\n");
    List<String> variants = complete("f.php", "<?php\nfunction helper($x) {}\nclass Helpful {}\nhel|\n");
    assertTrue(variants.containsAll(List.of("helper", "helperInLib", "Helpful")), variants.toString());
  }

  @Test
  void offersTheMembersOfTheVariablesClass() throws Exception {
    // The prefix "b" keeps the method bar and the property baz and filters out other from the same
    // class.
    List<String> variants = complete("m.php", "<?php\nclass Foo { function bar() {} public $baz; function other() {} }\n$value = new Foo();\n$value->b|\n");
    assertTrue(variants.containsAll(List.of("bar", "baz")), variants.toString());
    assertFalse(variants.contains("other"), variants.toString());
  }

  @Test
  void offersBothPropertiesWhoseNamesDifferOnlyInCase() throws Exception {
    // PHP property names are case-sensitive, so `$name` and `$Name` must remain two separate
    // variants.
    List<String> variants = complete("n.php", "<?php\nclass Foo { public $name; public $Name; }\n$value = new Foo();\n$value->|\n");
    assertTrue(variants.containsAll(List.of("name", "Name")), variants.toString());
  }

  @Test
  void offersTheMembersOfATypeReachedThroughAChainOfCallsDeclaredInAnotherFile() throws Exception {
    // Trace through lib.php: makeCar gives Car, getEngine gives Engine, part gives Part, owner
    // gives Car, getEngine gives Engine, so only start matches "st".
    Files.writeString(dir.resolve("lib.php"), "<?php\nclass Engine { function start() {} function part(): Part { return new Part(); } }\n" +
                                              "class Part { function owner(): Car { return new Car(); } }\n" +
                                              "class Car { function getEngine(): Engine { return new Engine(); } }\n" +
                                              "function makeCar(): Car { return new Car(); }\n");
    assertEquals(List.of("start"), complete("c.php", "<?php\nmakeCar()->getEngine()->part()->owner()->getEngine()->st|\n"));
  }

  @Test
  void offersTheMembersOfATypedPropertysClass() throws Exception {
    Files.writeString(dir.resolve("composer.json"), "{\"require\": {\"php\": \">=8.2\"}}");
    // `$this->box` resolves through the declared property type Box, whose single method open
    // matches "op".
    assertEquals(List.of("open"), complete("p.php", "<?php\nclass Box { function open() {} }\n" +
                                                    "class Shelf { private Box $box; function f() { $this->box->op| } }\n"));
  }

  @Test
  void offersTheTemplatesClassAfterACallOnACollectionOfObjectsMadeFromVariables() throws Exception {
    Files.writeString(dir.resolve("composer.json"), "{\"require\": {\"php\": \">=8.2\"}}");
    // Trace: Coll is built from a list of Post, so T is Post; filter returns Coll<T>, first
    // returns T, and the nullsafe access offers Post's promoted properties author and title.
    assertEquals(List.of("author", "title"), complete("c.php", "<?php\nclass Author { function __construct(public string $name) {} }\n" +
      "class Post { function __construct(public string $title, public Author $author) {} }\n/** @template T */\nclass Coll {\n" +
      "  /** @param list<T> $items */\n  function __construct(private array $items) {}\n  /** @return Coll<T> */\n" +
      "  function filter(callable $keep): Coll {}\n  /** @return T */\n  function first() {}\n}\n$bob = new Author('bob');\n" +
      "$p1 = new Post('Tea', $bob);\n$p2 = new Post('Coffee', $bob);\n$posts = new Coll([$p1, $p2]);\n" +
      "echo $posts->filter(fn (Post $p): bool => true)->first()?->|;\n").stream().sorted().toList());
  }

  @Test
  void offersTheMembersOfTheClassAMethodTagReturningSelfNames() throws Exception {
    // create is a static @method returning self, so its result is Query; both the tag-declared
    // where and the real method sql must then be among the variants.
    List<String> variants = complete("q.php", "<?php\n/**\n * @method static self create()\n * @method $this where(string $c)\n */\n" +
                                              "class Query { public function sql(): string { return ''; } }\nQuery::create()->|\n");
    assertTrue(variants.containsAll(List.of("sql", "where")), variants.toString());
  }

  @Test
  void offersTheMembersOfTheTemplateThatAnExtendsTagBinds() throws Exception {
    // Users binds T to User through @extends, so find yields User despite its declared Entity
    // return type, offering User's name and the inherited id.
    assertEquals(List.of("id", "name"), complete("r.php", "<?php\nclass Entity { function id() {} }\nclass User extends Entity { function name() {} }\n" +
      "/** @template T of Entity */\nabstract class Repo {\n  /** @return T */\n  function find(int $id): Entity {}\n}\n" +
      "/** @extends Repo<User> */\nclass Users extends Repo {}\n$r = new Users();\n$r->find(1)->|;\n").stream().sorted().toList());
  }

  @Test
  void offersTheMembersOfTheTemplateThatAnExtendsTagBindsOnABaseImportedByUse() throws Exception {
    Files.writeString(dir.resolve("repo.php"), "<?php\nnamespace A;\n/** @template T */\nabstract class Repo {\n  /** @return T */\n  function find(int $id) {}\n}\n");
    // The base named in @extends is resolved through the use import to the Repo declared in
    // repo.php, so find returns the User declared here.
    assertEquals(List.of("name"), complete("u.php", "<?php\nnamespace B;\nuse A\\Repo;\nclass User { function name() {} }\n" +
      "/** @extends Repo<User> */\nclass Users extends Repo {}\n$r = new Users();\n$r->find(1)->|;\n"));
  }

  @Test
  void offersTheMembersOfTheTemplateBoundFromAnArrayOfAVariableHoldingAStaticCallOnANewExpression() throws Exception {
    // withId comes from a trait and returns static, so calling it on a User yields User.
    Files.writeString(dir.resolve("d.php"), "<?php\nnamespace Domain;\ntrait HasId { function withId(int $id): static { return $this; } }\n" +
                                            "class User { use HasId; function __construct(string $n) {} function name() {} }\n");
    Files.writeString(dir.resolve("p.php"), "<?php\nnamespace Store;\n/** @template T */\nclass Page {\n  /** @param list<T> $items */\n" +
                                            "  function __construct(array $items) {}\n  /** @return T */\n  function first() {}\n}\n");
    // Trace: `(new User("dee"))->withId(3)` is a User, so `[$u2]` is a list of User and binds
    // Page's T to User; first() then offers name and the trait method withId.
    assertEquals(List.of("name", "withId"), complete("m.php", "<?php\nuse Domain\\User;\nuse Store\\Page;\n" +
      "$u2 = (new User(\"dee\"))->withId(3);\n(new Page([$u2]))->first()->|;\n").stream().sorted().toList());
  }

  @Test
  void offersTheMethodsOfAnAnonymousClassHeldInAVariable() throws Exception {
    // The anonymous class's own methods are offered, including title, which the Sluggable
    // interface does not declare.
    assertEquals(List.of("slug", "title"), complete("a.php", "<?php\ninterface Sluggable { function slug(): string; }\n" +
      "$about = new class implements Sluggable { function slug(): string { return 'a'; } function title() {} };\n$about->|;\n")
      .stream().sorted().toList());
  }

  @Test
  void offersTheMembersOfTheTemplateThatAClosuresReturnTypeBinds() throws Exception {
    Files.writeString(dir.resolve("composer.json"), "{\"require\": {\"php\": \">=8.2\"}}");
    // The @var tag types `$c` as Coll<Post>; the closure's declared return type Author binds U, so
    // first() on Coll<Author> offers name.
    assertEquals(List.of("name"), complete("m.php", "<?php\nclass Author { function name() {} }\nclass Post { public Author $author; }\n" +
      "/** @template T */\nclass Coll {\n  /**\n   * @template U\n   * @param callable(T): U $f\n   * @return Coll<U>\n   */\n" +
      "  function map(callable $f): Coll {}\n  /** @return T */\n  function first() {}\n}\n/** @var Coll<Post> $c */\n" +
      "$c->map(fn (Post $p): Author => $p->author)->first()->|;\n"));
  }

  @Test
  void offersTheCasesOfAnEnumAfterItsName() throws Exception {
    Files.writeString(dir.resolve("composer.json"), "{\"require\": {\"php\": \">=8.2\"}}");
    // Of Suit's two cases, only Hearts matches the prefix "He".
    assertEquals(List.of("Hearts"), complete("e.php", "<?php\nenum Suit { case Hearts; case Spades; }\necho Suit::He|;\n"));
  }

  @Test
  void offersTheMethodsOfAnEnumCaseTakenFromCases() throws Exception {
    Files.writeString(dir.resolve("composer.json"), "{\"require\": {\"php\": \">=8.2\"}}");
    // Size::cases() gives a list of Size, so the foreach variable `$s` is a Size and its method
    // raw is offered.
    assertEquals(List.of("raw"), complete("s.php", "<?php\nenum Size: int { case Small = 1; public function raw(): int { return 1; } }\n" +
                                                   "foreach (Size::cases() as $s) { echo $s->ra|(); }\n"));
  }

  @Test
  void offersChildNamespacesInTheCaseTheyAreDeclaredIn() throws Exception {
    Files.writeString(dir.resolve("m.php"), "<?php\nnamespace App\\Models;\nclass User {}\n");
    // After "use App\" only the child namespace Models, declared in m.php, is offered, spelled as
    // in its declaration.
    assertEquals(List.of("Models"), complete("u.php", "<?php\nuse App\\|\n"));
    // After a leading backslash both the namespace App and the built-in class AppendIterator match
    // "Ap", and the exact list fixes their order.
    assertEquals(List.of("App", "AppendIterator"), complete("n.php", "<?php\n$u = new \\Ap|"));
  }

  @Test
  void offersEachVariableOfTheScopeOnceAndNoneOfANestedFunctionOrClass() throws Exception {
    // `$cookie` and `$coat` also start with "co" but live in a function and a method, so only the
    // two global variables are offered, each once and in declaration order.
    List<String> variants = complete("g.php", "<?php\n$counter = 1;\n$color = 2;\nfunction f() { $cookie = 3; }\n" +
                                              "class K { function m() { $coat = 4; } }\necho $co|;\n");
    assertEquals(List.of("counter", "color"), variants);
  }

  @Test
  void offersOnlyTheOtherTestMethodsAfterDependsAsItsContributorComesFirst() throws Exception {
    // The file declares its own TestCase in a bracketed PHPUnit\Framework namespace; after
    // @depends only testOne is offered, not testTwo, which the tag annotates, and no other
    // contributor's variants appear.
    List<String> variants = complete("FooTest.php", "<?php\nnamespace PHPUnit\\Framework { class TestCase {} }\nnamespace {\n" +
                                                    "class FooTest extends \\PHPUnit\\Framework\\TestCase {\n" +
                                                    "  public function testOne() {}\n  /**\n   * @depends t|\n   */\n  public function testTwo() {}\n}\n}\n");
    assertEquals(List.of("testOne"), variants);
  }
}
