/*
 * Exercises the host's run support end to end with real processes. Each test makes a fresh folder,
 * writes its files, and sometimes writes .idea or application settings. The interpreter comes
 * either from useProjectInterpreter or from php.xml and workspace.xml. A test then runs a file, a
 * file:line, a folder or a configuration stored with storeConfigurations, and checks the captured
 * text. printed puts the run's returned number, asserted as its exit code, ahead of the output, so
 * expectations start with that number and a "Run '<name>' (<type>)" line. Tests needing PHP,
 * PHPUnit or Phing are skipped through assumptions when those are absent.
 */
package com.jetbrains.php.run;

import com.intellij.execution.RunManager;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.ide.plugins.ExampleHost;
import com.intellij.ide.plugins.HostPhing;
import com.intellij.ide.plugins.HostRun;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.xdebugger.DefaultDebugProcessHandler;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.phing.PhingStateService;
import com.jetbrains.php.run.httpRequest.PhpHttpRequestRunConfiguration;
import com.jetbrains.php.util.QueryString;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

public class RunHostTest {
  public static final String CALC_TEST = "<?php\nuse PHPUnit\\Framework\\TestCase;\n\nclass CalcTest extends TestCase {\n" +
                                         "  public function testAdds() {\n    $this->assertSame(2, 1 + 1);\n  }\n\n" +
                                         "  public function testFails() {\n    $this->assertSame(3, 1 + 1);\n  }\n}\n";

  /** Opens the file's folder in the host's project and names the php on the PATH as the project's interpreter, as a user
   * does on the PHP settings screen. */
  public static void useProjectInterpreter(Path file) throws Exception {
    Path php = Path.of("/usr/bin/php");
    // assumeTrue skips the calling test instead of failing it when no executable PHP is at that
    // path.
    assumeTrue(Files.isExecutable(php), "no PHP CLI");
    ExampleHost.openFile(file);
    PhpInterpreter interpreter = new PhpInterpreter();
    interpreter.setName("PHP");
    // The home path is the binary's folder, /usr/bin, not the binary itself.
    interpreter.setHomePath(php.getParent().toString());
    interpreter.setIsProjectLevel(true);
    PhpInterpretersManagerImpl manager = PhpInterpretersManagerImpl.getInstance(ExampleHost.project());
    // The guard keeps repeated calls against the host's project from registering a second
    // interpreter named PHP.
    if (manager.findInterpreter("PHP") == null) manager.addInterpreter(interpreter);
    // The project's selection refers to the interpreter by name, so this name must match the one
    // registered above.
    PhpProjectConfigurationFacade.getInstance(ExampleHost.project()).updateSelectedInterpreterName(null, "PHP");
  }

  /** What the job printed, with its result first. */
  public static String printed(Callable<Object> job) throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Autoflush pushes each print into the buffer straight away, so nothing is still pending when
    // the buffer is read.
    System.setOut(new PrintStream(bytes, true));
    try {
      // Java evaluates job.call() before bytes is turned into text, so the captured part holds
      // everything the job printed. A null result appears as the word null.
      return job.call() + "\n" + bytes;
    }
    finally {
      // Restoring in finally keeps a failing job from leaving standard output redirected for the
      // tests that follow.
      System.setOut(out);
    }
  }

  /** A fresh folder outside the folder the tests run in (where the other test fork writes its files), opened as the project. */
  public static Path projectFolder() throws Exception {
    return Files.createTempDirectory("run");
  }

  @Test
  void runsAPhpScriptAndPrintsItsOutputAndExitCode() throws Exception {
    Path dir = projectFolder();
    // The script writes to both streams and exits with 3, so the checks below can tell stdout,
    // stderr and the exit code apart.
    Path file = Files.writeString(dir.resolve("hello.php"), "<?php\necho \"Hello\\n\";\nfwrite(STDERR, \"warned\\n\");\nexit(3);\n");
    useProjectInterpreter(file);
    String printed = printed(() -> HostRun.run(file.toString(), getClass().getClassLoader()));
    // The leading 3 is the number printed puts first, and it matches the exit code in the closing
    // line.
    assertTrue(printed.startsWith("3\nRun 'hello.php' (PHP Script)\n"), printed);
    // Text written to standard error shows up in the captured output beside standard output.
    assertTrue(printed.contains("Hello\n") && printed.contains("warned\n"), printed);
    assertTrue(printed.endsWith("Process finished with exit code 3\n"), printed);
  }

  @Test
  void runsAPhpUnitTestMethodAndItsClassWithTheResultsTheTestConsoleParses() throws Exception {
    Path dir = projectFolder();
    Path file = Files.writeString(dir.resolve("CalcTest.php"), CALC_TEST);
    assumeTrue(Files.exists(Path.of("/usr/share/php/PHPUnit/Autoload.php")), "no PHPUnit");
    useProjectInterpreter(file);
    // file:5 is the testAdds declaration in CALC_TEST, so only that method runs and testFails
    // never appears.
    String method = printed(() -> HostRun.run(file + ":5", getClass().getClassLoader()));
    assertTrue(method.startsWith("0\nRun 'CalcTest.testAdds' (PHPUnit)\n"), method);
    assertTrue(method.contains("CalcTest\n  testAdds: passed\n") && !method.contains("testFails"), method);
    String all = printed(() -> HostRun.run(file.toString(), getClass().getClassLoader()));
    // The whole class yields 1 because testFails fails, against 0 for the single passing method.
    assertTrue(all.startsWith("1\nRun 'CalcTest' (PHPUnit)\n"), all);
    assertTrue(all.contains("  testFails: failed: Failed asserting that 2 is identical to 3.\n"), all);
    assertTrue(all.contains("Tests: 2, passed: 1, failed: 1, ignored: 0\n"), all);
  }

  @Test
  void runsAPhpUnitTestMethodAndItsClassInANamespace() throws Exception {
    Path dir = projectFolder();
    Path file = Files.writeString(dir.resolve("CalcTest.php"), CALC_TEST.replace("<?php\n", "<?php\nnamespace Shop\\Tests;\n"));
    assumeTrue(Files.exists(Path.of("/usr/share/php/PHPUnit/Autoload.php")), "no PHPUnit");
    useProjectInterpreter(file);
    String method = printed(() -> HostRun.run(file + ":6", getClass().getClassLoader()));
    // The suite is named by the fully qualified class name, namespace included.
    assertTrue(method.contains("Shop\\Tests\\CalcTest\n  testAdds: passed\n") && !method.contains("testFails"), method);
    String all = printed(() -> HostRun.run(file.toString(), getClass().getClassLoader()));
    assertTrue(all.contains("Tests: 2, passed: 1, failed: 1, ignored: 0\n"), all);
  }

  @Test
  void aTestClassWhoseBaseTestCaseIsInAnotherFolderRunsAsPhpUnitFromTheProjectFolder() throws Exception {
    assumeTrue(Files.exists(Path.of("/usr/share/php/PHPUnit/Autoload.php")), "no PHPUnit");
    Path dir = projectFolder();
    // php.xml declares the interpreter and workspace.xml selects it, so this project gets its
    // interpreter from its settings files alone, without useProjectInterpreter.
    Files.writeString(Files.createDirectories(dir.resolve(".idea")).resolve("php.xml"), "<project><component name=\"PhpInterpreters\"><interpreters>" +
      "<interpreter id=\"1\" name=\"PHP\" home=\"/usr/bin/php\"/></interpreters></component></project>");
    Files.writeString(dir.resolve(".idea/workspace.xml"), "<project><component name=\"PhpWorkspaceProjectConfiguration\" interpreter_name=\"PHP\"/></project>");
    Files.writeString(Files.createDirectories(dir.resolve("base")).resolve("ShopTestCase.php"), "<?php\nabstract class ShopTestCase extends PHPUnit\\Framework\\TestCase {}\n");
    // The base class is loaded by a path relative to the test file itself, so it resolves whatever
    // the working directory is.
    Files.writeString(Files.createDirectories(dir.resolve("cart")).resolve("CartTest.php"), "<?php\nrequire_once __DIR__ . '/../base/ShopTestCase.php';\n" +
      "class CartTest extends ShopTestCase {\n  public function testTotal() {\n    $this->assertSame(1, 1);\n  }\n}\n");
    // The host as it is run in the project's folder.
    Process host = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
                                      ExampleHost.class.getName(), "run", "cart/CartTest.php").directory(dir.toFile()).redirectErrorStream(true).start();
    // Reading to the end of the stream collects the child's merged stdout and stderr until it
    // closes them.
    String out = new String(host.getInputStream().readAllBytes());
    assertTrue(out.contains("Run 'CartTest' (PHPUnit)\n") && out.contains("Tests: 1, passed: 1, failed: 0, ignored: 0\n"), out);
  }

  @Test
  void phpUnitSettingsOfADirectoryBasedProjectAreReadFromPhpXmlThoughMiscXmlHoldsTheComponent() throws Exception {
    assumeTrue(Files.exists(Path.of("/usr/share/php/PHPUnit/Autoload.php")), "no PHPUnit");
    Path dir = projectFolder();
    // sign() is defined only in the bootstrap named by phpunit.xml, and SignTest does not include
    // it. The test can therefore pass only if the configuration file named in php.xml is used.
    Files.writeString(dir.resolve("phpunit.xml"), "<phpunit bootstrap=\"Sign.php\"/>\n");
    Files.writeString(dir.resolve("Sign.php"), "<?php\nfunction sign(int $n): int { return $n <=> 0; }\n");
    Files.writeString(dir.resolve("SignTest.php"), "<?php\nclass SignTest extends PHPUnit\\Framework\\TestCase {\n" +
      "  public function testSign() {\n    $this->assertSame(-1, sign(-5));\n  }\n}\n");
    Files.writeString(Files.createDirectories(dir.resolve(".idea")).resolve("php.xml"), "<project version=\"4\"><component name=\"PhpInterpreters\">" +
      "<interpreters><interpreter id=\"1\" name=\"PHP\" home=\"/usr/bin/php\"/></interpreters></component><component name=\"PhpUnit\">" +
      "<phpunit_settings><PhpUnitSettings use_configuration_file=\"true\" configuration_file_path=\"$PROJECT_DIR$/phpunit.xml\"/>" +
      "</phpunit_settings></component></project>");
    Files.writeString(dir.resolve(".idea/workspace.xml"), "<project><component name=\"PhpWorkspaceProjectConfiguration\" interpreter_name=\"PHP\"/></project>");
    // misc.xml ($PROJECT_FILE$) holding the component as an earlier host left it: php.xml is the project's storage of it
    String misc = "<project version=\"4\"><component name=\"PhpUnit\"><phpunit_settings><PhpUnitSettings /></phpunit_settings></component></project>";
    Files.writeString(dir.resolve(".idea/misc.xml"), misc);
    Process host = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
                                      ExampleHost.class.getName(), "run", "SignTest.php").directory(dir.toFile()).redirectErrorStream(true).start();
    String out = new String(host.getInputStream().readAllBytes());
    assertTrue(out.contains("Tests: 1, passed: 1, failed: 0, ignored: 0\n"), out);
    // The run must leave misc.xml exactly as it was written.
    assertEquals(misc, Files.readString(dir.resolve(".idea/misc.xml")));
  }

  @Test
  void aFailedComparisonPrintsItsDiffAndWhereItFailed() throws Exception {
    assumeTrue(Files.exists(Path.of("/usr/share/php/PHPUnit/Autoload.php")), "no PHPUnit");
    // The two arrays differ only at key b, which gives the single removal and addition lines in
    // the expected diff.
    Path file = Files.writeString(projectFolder().resolve("LinesTest.php"), "<?php\nclass LinesTest extends PHPUnit\\Framework\\TestCase {\n" +
                                                                           "  public function testLines() {\n    $this->assertSame(['a' => 1, 'b' => 2], ['a' => 1, 'b' => 3]);\n  }\n}\n");
    useProjectInterpreter(file);
    String printed = printed(() -> HostRun.run(file.toString(), getClass().getClassLoader()));
    // The diff is indented four spaces under the failure message and followed by the file's
    // location. toRealPath resolves links in the temporary path, and :4 is the assertSame line.
    assertTrue(printed.contains("  testLines: failed: Failed asserting that two arrays are identical.\n    --- Expected\n    +++ Actual\n" +
                                "     Array &0 (\n         'a' => 1\n    -    'b' => 2\n    +    'b' => 3\n     )\n    " +
                                file.toRealPath() + ":4\n"), printed);
  }

  @Test
  void aDataSetOfAProviderRunsAlone() throws Exception {
    assumeTrue(Files.exists(Path.of("/usr/share/php/PHPUnit/Autoload.php")), "no PHPUnit");
    Path dir = projectFolder();
    // The project's PHPUnit settings name its configuration file, beside which PHPUnit keeps its result cache.
    Files.writeString(dir.resolve("phpunit.xml"), "<phpunit/>\n");
    Files.writeString(Files.createDirectories(dir.resolve(".idea")).resolve("php.xml"), "<project><component name=\"PhpUnit\"><phpunit_settings>" +
      "<PhpUnitSettings use_configuration_file=\"true\" configuration_file_path=\"$PROJECT_DIR$/phpunit.xml\"/></phpunit_settings></component></project>");
    Path file = Files.writeString(dir.resolve("PriceTest.php"), "<?php\nclass PriceTest extends PHPUnit\\Framework\\TestCase {\n" +
      "  /** @dataProvider prices */\n  public function testParse($text, $cents) {\n    $this->assertSame($cents, (int)round($text * 100));\n  }\n" +
      "  public function prices() {\n    yield 'whole' => ['3', 300];\n    yield 'with cents' => ['3.25', 325];\n  }\n}\n");
    useProjectInterpreter(file);
    String printed = printed(() -> HostRun.run(file + ":9", getClass().getClassLoader()));
    assertTrue(printed.contains("  testParse with data set \"with cents\": passed\n") && printed.contains("Tests: 1, passed: 1, failed: 0"), printed);
  }

  @Test
  void runsTheTestsOfAFolderAsTheProjectViewsRunOnIt() throws Exception {
    assumeTrue(Files.exists(Path.of("/usr/share/php/PHPUnit/Autoload.php")), "no PHPUnit");
    // Two sibling folders under tests each hold a test class, and only Store is run.
    Path store = Files.createDirectories(projectFolder().resolve("tests/Store"));
    Files.writeString(store.resolve("CalcTest.php"), CALC_TEST);
    // resolveSibling turns tests/Store into tests/Text, and the copied class is renamed TextTest.
    Files.writeString(Files.createDirectories(store.resolveSibling("Text")).resolve("TextTest.php"), CALC_TEST.replace("CalcTest", "TextTest"));
    useProjectInterpreter(store);
    String printed = printed(() -> HostRun.run(store.toString(), getClass().getClassLoader()));
    // The header is named after the folder and the counts match CalcTest alone. The absence of
    // TextTest shows the sibling folder is not included.
    assertTrue(printed.startsWith("1\nRun 'Store' (PHPUnit)\n") && printed.contains("Tests: 2, passed: 1, failed: 1, ignored: 0\n") &&
               !printed.contains("TextTest"), printed);
  }

  /** Keeps the configurations as the run configurations dialog stores them in the workspace. */
  public static void storeConfigurations(String configurations) throws Exception {
    // loadState takes the RunManager component element itself, so the configurations are wrapped
    // in it before JDOM parses the text.
    String component = "<component name=\"RunManager\">" + configurations + "</component>";
    RunManager.getInstance(ExampleHost.project()).loadState(new org.jdom.input.SAXBuilder().build(new StringReader(component)).getRootElement());
  }

  @Test
  void runsTheStoredBuiltInWebServerWhichServesAPageUntilStopped() throws Exception {
    Path dir = projectFolder();
    Path file = Files.writeString(dir.resolve("index.php"), "<?php\necho 'Hello from ', $_SERVER['REQUEST_URI'];\n");
    useProjectInterpreter(file);
    int port;
    // Binding port 0 lets the system pick a free port. The socket is closed at once so the web
    // server can bind that port.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    // The stored configuration names that port and serves the project folder as its document root.
    storeConfigurations("<configuration name=\"Site\" type=\"PhpBuiltInWebServerConfigurationType\" host=\"localhost\" port=\"" + port +
                        "\" document_root=\"" + dir.toAbsolutePath() + "\"/>");
    String url = "http://localhost:" + port + "/index.php?x=1";
    // The extra argument is the URL the host fetches while the server runs, query string included.
    String printed = printed(() -> HostRun.run("Site", url, getClass().getClassLoader()));
    assertTrue(printed.startsWith("143\nRun 'Site' (PHP Built-in Web Server)\n"), printed);
    // The server's own request log line shows the status and the path it served.
    assertTrue(printed.contains("[200]: GET /index.php?x=1\n"), printed);
    // REQUEST_URI carries the path together with its query, so the body echoes /index.php?x=1.
    assertTrue(printed.contains("GET " + url + ": 200\nHello from /index.php?x=1\n"), printed);
  }

  @Test
  void runsAStoredPhpUnitConfigurationThroughParaTestWithTheParaTestExecutor() throws Exception {
    Path dir = projectFolder().toAbsolutePath();
    Path config = Files.writeString(dir.resolve("phpunit.xml"), "<phpunit/>\n");
    useProjectInterpreter(config);
    // The configuration runs by XML file and names a ParaTest path under vendor/bin that this
    // folder does not contain.
    storeConfigurations("<configuration name=\"Parallel\" type=\"PHPUnitRunConfigurationType\"><TestRunner scope=\"XML\" configuration_file=\"" +
                        config + "\" use_alternative_configuration_file=\"true\"><option name=\"paraTestPath\" value=\"" + dir +
                        "/vendor/bin/paratest\"/></TestRunner></configuration>");
    // The third argument picks the ParaTest executor, which the header shows as "with ParaTest".
    String printed = printed(() -> HostRun.run("Parallel", "PhpParaTestExecutor", getClass().getClassLoader()));
    // ParaTest comes from Composer only: the interpreter is handed its path, which this project lacks.
    assertTrue(printed.startsWith("1\nRun 'Parallel' with ParaTest (PHPUnit)\n"), printed);
    assertTrue(printed.contains("Could not open input file: " + dir + "/vendor/bin/paratest\n"), printed);
  }

  @Test
  void runsAStoredPhpScriptConfigurationWithTheEnvironmentVariablesItKeeps() throws Exception {
    Path file = Files.writeString(projectFolder().resolve("env.php"), "<?php\necho 'env=', getenv('GREETING'), \"\\n\";\n");
    useProjectInterpreter(file);
    // GREETING is stored as an environment variable of the configuration's command line, and the
    // script prints it through getenv.
    storeConfigurations("<configuration name=\"Env\" type=\"PhpLocalRunConfigurationType\" path=\"" + file.toAbsolutePath() +
                        "\"><CommandLine><envs><env name=\"GREETING\" value=\"hi\"/></envs></CommandLine></configuration>");
    String printed = printed(() -> HostRun.run("Env", getClass().getClassLoader()));
    assertTrue(printed.contains("env=hi\n"), printed);
  }

  @Test
  void runsAPhingTargetFromThePhingToolWindowIntoATabOfTheMessagesToolWindow() throws Exception {
    assumeTrue(Files.isExecutable(Path.of("/usr/bin/phing")), "no Phing");
    Path file = Files.writeString(projectFolder().resolve("build.xml"), "<project name=\"demo\" default=\"hello\">\n" +
      "  <target name=\"hello\"><echo msg=\"Hello from Phing\"/></target>\n  <target name=\"broken\"><fail message=\"Stopped\"/></target>\n</project>\n");
    ExampleHost.openFile(file);
    // As on the Phing settings screen and with the tool window's Add button.
    PhingStateService phing = PhingStateService.getInstance(ExampleHost.project());
    phing.setPhingPath("/usr/bin/phing");
    phing.addBuildFile(LocalFileSystem.getInstance().findFileByPath(file.toAbsolutePath().toString()));
    // HostPhing.run returns the text it shows, so no capture through printed is needed.
    String printed = HostPhing.run(file.toString(), "broken", getClass().getClassLoader());
    assertTrue(printed.startsWith("--- Phing: build.xml\nBuildfile: " + file.toAbsolutePath()), printed);
    assertTrue(printed.contains("demo > broken:") && printed.contains("BUILD FAILED") && printed.contains(file.toAbsolutePath() + ":3:"), printed);
  }

  @Test
  void aRoboTaskWithoutRoboInstalledStopsAtTheConfigurationsError() throws Exception {
    Path file = Files.writeString(projectFolder().resolve("RoboFile.php"), "<?php\nclass RoboFile extends \\Robo\\Tasks {\n" +
                                                                            "  public function helloWorld() {\n    $this->say('Hello');\n  }\n}\n");
    useProjectInterpreter(file);
    String printed = printed(() -> HostRun.run(file + ":3", getClass().getClassLoader()));
    // The producer points the configuration at the project's vendor/bin/robo, which Composer did not install here.
    assertEquals("1\nRun 'robo hello:world' (Robo)\nError running 'robo hello:world': file is not specified or invalid\n", printed);
  }

  @Test
  void runsAStoredRectorConfigurationOnEachOfItsPathsWithItsOptions() throws Exception {
    Path dir = projectFolder().toAbsolutePath();
    Files.createDirectories(dir.resolve("src"));
    Files.createDirectories(dir.resolve("tests"));
    // Stands in for Composer's rector: prints the arguments it was given.
    Files.writeString(Files.createDirectories(dir.resolve("vendor/bin")).resolve("rector"), "<?php\necho json_encode(array_slice($argv, 1));\n");
    // Opening composer.json through the interpreter setup makes dir the project folder, and that
    // folder holds src, tests and vendor/bin.
    useProjectInterpreter(Files.writeString(dir.resolve("composer.json"), "{}\n"));
    storeConfigurations("<configuration name=\"Both\" type=\"RectorRunConfigurationType\"><option name=\"pathsToProcess\"><list><option " +
                        "value=\"src\"/><option value=\"tests\"/></list></option><option name=\"additionalOptions\" value=\"--debug  --clear-cache\"/>" +
                        "</configuration>");
    String printed = printed(() -> HostRun.run("Both", getClass().getClassLoader()));
    // The arguments arrive in this order: process, then the two paths in list order, then the two
    // flags the run adds, then the additional options split on whitespace. The double space
    // produces no empty argument.
    assertTrue(printed.contains("[\"process\",\"src\",\"tests\",\"--output-format=json\",\"--dry-run\",\"--debug\",\"--clear-cache\"]"), printed);
  }

  @Test
  void anHttpRequestWhoseServerIsNotFoundEndsAfterSayingSo() throws Exception {
    ExampleHost.openFile(Files.writeString(projectFolder().resolve("r.php"), "<?php\n"));
    DefaultDebugProcessHandler handler = new DefaultDebugProcessHandler();
    // The second constructor argument is null, and the run is expected to end by itself after
    // reporting the missing server.
    new PhpHttpRequestRunConfiguration(ExampleHost.project(), null, "request")
      .doExecute(handler, new ConsoleViewImpl(ExampleHost.project(), true), QueryString.empty());
    // waitFor returns false if the handler has not terminated within 3000 ms.
    assertTrue(handler.waitFor(3000), "the run never ends");
  }

  @Test
  void anHttpRequestWhoseServerIsNotFoundShowsTheErrorInItsConsole() throws Exception {
    ExampleHost.openFile(Files.writeString(projectFolder().resolve("r.php"), "<?php\n"));
    DefaultDebugProcessHandler handler = new DefaultDebugProcessHandler();
    ConsoleViewImpl console = new ConsoleViewImpl(ExampleHost.project(), true);
    new PhpHttpRequestRunConfiguration(ExampleHost.project(), null, "request").doExecute(handler, console, QueryString.empty());
    assertTrue(handler.waitFor(3000), "the run never ends");
    // The console's component is read as a Swing text component to get the text a user would see.
    String shown = ((javax.swing.text.JTextComponent)console.getComponent()).getText();
    assertTrue(shown.startsWith("Server configuration error: Server "), shown);
  }

  @Test
  void aTaskDoubleClickedInTheRoboToolWindowRunsAsARoboConfiguration() throws Exception {
    Path dir = projectFolder();
    Path file = Files.writeString(dir.resolve("RoboFile.php"), "<?php\nclass RoboFile extends \\Robo\\Tasks {\n  public function helloWorld() {}\n}\n");
    // A robo of our own where Composer would install it: it prints what it is asked to run.
    Files.writeString(dir.resolve("composer.json"), "{}\n");
    // The script echoes its first argument, so the output shows which task the Robo run was asked
    // for.
    Files.writeString(Files.createDirectories(dir.resolve("vendor/bin")).resolve("robo"), "<?php\necho 'robo ', $argv[1], \"\\n\";\n");
    useProjectInterpreter(file);
    // The RoboFile is opened in an editor before runTask is called, since runTask receives only
    // the task name and the project.
    com.intellij.openapi.fileEditor.FileEditorManager.getInstance(ExampleHost.project())
      .openFile(LocalFileSystem.getInstance().findFileByPath(file.toAbsolutePath().toString()), true);
    // The lambda returns an empty string, so the first captured line is empty and no exit code is
    // checked.
    String printed = printed(() -> { com.jetbrains.php.robo.run.RoboTasksViewerKt.runTask("hello:world", ExampleHost.project()); return ""; });
    // The second check is the script's own echo, showing hello:world reached it as the task
    // argument.
    assertTrue(printed.contains("Run 'robo hello:world' (Robo)\n") && printed.contains("robo hello:world\n"), printed);
  }

  @Test
  void aPhpScratchOpensWithTheScratchEditorAndRunsAsAPhpScript(@TempDir Path scratches) throws Exception {
    // The property points the scratch location at the temp folder, which makes scratch.php a
    // scratch file for the editor provider check.
    System.setProperty("idea.scratch.path", scratches.toString());
    try {
      Path file = Files.writeString(scratches.resolve("scratch.php"), "<?php\necho 'from a scratch';\n");
      useProjectInterpreter(file);
      com.intellij.openapi.vfs.VirtualFile scratch = LocalFileSystem.getInstance().findFileByPath(file.toString());
      assertTrue(new com.jetbrains.php.eval.scratch.PhpEvalScratchFileEditorProvider().accept(ExampleHost.project(), scratch));
      String printed = printed(() -> HostRun.run(file.toString(), getClass().getClassLoader()));
      assertTrue(printed.startsWith("0\nRun 'scratch.php' (PHP Script)\nfrom a scratch"), printed);
    }
    finally {
      // Cleared in finally so later tests see the default scratch location again.
      System.clearProperty("idea.scratch.path");
    }
  }

  @Test
  void runsAStoredPhpUnitConfigurationWithCoverageAndPrintsTheCoveredLines() throws Exception {
    assumeTrue(Files.exists(Path.of("/usr/share/php/PHPUnit/Autoload.php")), "no PHPUnit");
    Path dir = projectFolder().toAbsolutePath();
    Files.writeString(dir.resolve("Sign.php"), "<?php\nfunction sign($a) {\n  if ($a >= 0) {\n    return 1;\n  }\n  return -1;\n}\n");
    Path test = Files.writeString(dir.resolve("SignTest.php"), "<?php\nrequire_once 'Sign.php';\nclass SignTest extends PHPUnit\\Framework\\TestCase {\n" +
                                                           "  public function testSign() {\n    $this->assertSame(1, sign(5));\n  }\n}\n");
    // The coverage include limits the report to Sign.php.
    Path config = Files.writeString(dir.resolve("phpunit.xml"), "<phpunit><testsuites><testsuite name=\"all\"><file>SignTest.php</file>" +
      "</testsuite></testsuites><coverage><include><file>Sign.php</file></include></coverage></phpunit>\n");
    useProjectInterpreter(test);
    storeConfigurations("<configuration name=\"Covered\" type=\"PHPUnitRunConfigurationType\"><TestRunner scope=\"XML\" configuration_file=\"" +
                        config + "\" use_alternative_configuration_file=\"true\"/></configuration>");
    // The executor argument Coverage selects a coverage run, shown in the header as "with
    // Coverage".
    String printed = printed(() -> HostRun.run("Covered", "Coverage", getClass().getClassLoader()));
    assertTrue(printed.startsWith("0\nRun 'Covered' with Coverage (PHPUnit)\n"), printed);
    assertTrue(printed.contains("Sign.php: covered [3, 4] uncovered [6]\n"), printed);
  }

  @Test
  void aScriptRunWithADockerInterpreterGoesToTheDockerEngineWithItsImage(@TempDir Path dir) throws Exception {
    // As the settings store them: the Docker account in the IDE's settings, the interpreter with its image in the project.
    Files.writeString(Files.createDirectories(dir.resolve("config/options")).resolve("remote-servers.xml"), "<application><component " +
      "name=\"RemoteServers\"><remote-server name=\"Docker\" type=\"docker\"><configuration/></remote-server></component></application>");
    // The interpreter's home holds the image and the php path inside it, and both reappear in the
    // docker command as image and entrypoint.
    Files.writeString(Files.createDirectories(dir.resolve("p/.idea")).resolve("php.xml"), "<project version=\"4\"><component " +
      "name=\"PhpInterpreters\"><interpreters><interpreter id=\"1\" name=\"Docker\" home=\"docker://php:8.2-cli/usr/local/bin/php\">" +
      "<remote_data DOCKER_ACCOUNT_NAME=\"Docker\" DOCKER_IMAGE_NAME=\"php:8.2-cli\"/></interpreter></interpreters></component></project>");
    Files.writeString(dir.resolve("p/.idea/workspace.xml"), "<project version=\"4\"><component name=\"PhpWorkspaceProjectConfiguration\" " +
                                                            "interpreter_name=\"Docker\"/></project>");
    Path file = Files.writeString(dir.resolve("p/a.php"), "<?php\necho 'hi';\n");
    // idea.config.path makes the host read application settings from dir/config, and it is cleared
    // in finally.
    System.setProperty("idea.config.path", dir.resolve("config").toString());
    try {
      String printed = printed(() -> HostRun.run(file.toString(), getClass().getClassLoader()));
      assertTrue(printed.contains(" --entrypoint /usr/local/bin/php php:8.2-cli " + file.toRealPath() + "\n"), printed);
      // With no engine available, the run prints the command it would use and then ends with this
      // error.
      assertTrue(printed.endsWith("Error running 'a.php': No Docker engine to run image php:8.2-cli\n"), printed);
    }
    finally {
      System.clearProperty("idea.config.path");
    }
  }

  @Test
  void aPhpUnitTestRunsOnTheRemoteProjectInterpreterWithTheHelpersUploadedAndAMissingNamedOneIsRefused(@TempDir Path dir) throws Exception {
    assumeTrue(Files.exists(Path.of("/usr/share/php/PHPUnit/Autoload.php")), "no PHPUnit");
    // An SSH interpreter (its stand-in runs the command here) with a helpers folder of its own, as the project's interpreter.
    Files.writeString(Files.createDirectories(dir.resolve(".idea")).resolve("php.xml"), "<project version=\"4\"><component name=\"" +
      "PhpInterpreters\"><interpreters><interpreter id=\"1\" name=\"SSH\" home=\"ssh://me@localhost:22/usr/bin/php\"><remote_data " +
      "HOST=\"localhost\" PORT=\"22\" USERNAME=\"me\" HELPERS_PATH=\"" + dir.resolve("helpers") + "\"/></interpreter></interpreters>" +
      "</component></project>");
    Files.writeString(dir.resolve(".idea/workspace.xml"), "<project version=\"4\"><component name=\"PhpWorkspaceProjectConfiguration\" " +
                                                          "interpreter_name=\"SSH\"/></project>");
    Path test = Files.writeString(dir.resolve("CalcTest.php"), CALC_TEST);
    String printed = printed(() -> HostRun.run(test.toString(), getClass().getClassLoader()));
    assertTrue(printed.startsWith("1\nRun 'CalcTest' (PHPUnit)\n") && printed.contains("Tests: 2, passed: 1, failed: 1, ignored: 0\n"), printed);
    // Both helper scripts must exist in the helpers folder after the run.
    assertTrue(Files.exists(dir.resolve("helpers/phpunit.php")) && Files.exists(dir.resolve("helpers/codeception_24_70.php")));
    // This configuration names an interpreter that php.xml does not declare.
    storeConfigurations("<configuration name=\"Missing\" type=\"PHPUnitRunConfigurationType\"><TestRunner scope=\"Class\" file=\"" + test +
                        "\" class=\"CalcTest\"/><CommandLine interpreter_name=\"Nonexistent\"/></configuration>");
    // The run is refused before it starts, yielding 1 and the interpreter error.
    assertEquals("1\nRun 'Missing' (PHPUnit)\nError running 'Missing': Interpreter is not specified or invalid\n",
                 printed(() -> HostRun.run("Missing", getClass().getClassLoader())));
  }

  @Test
  void runsAStoredPhpUnitOnServerConfigurationOnPhpsBuiltInWebServerServingTheProjectFolder(@TempDir Path dir) throws Exception {
    assumeTrue(Files.exists(Path.of("/usr/share/php/PHPUnit/Autoload.php")), "no PHPUnit");
    Path test = Files.writeString(dir.resolve("CalcTest.php"), CALC_TEST);
    int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    // A deployment server of the "local or mounted folder" kind, reached at localhost, mapped onto the project folder.
    Files.writeString(Files.createDirectories(dir.resolve(".idea")).resolve("webServers.xml"), "<project><component name=\"WebServers\">" +
      "<option name=\"servers\"><webServer id=\"s1\" name=\"here\" url=\"http://localhost:" + port + "\"><fileTransfer accessType=\"LOCAL\" " +
      "rootFolder=\"$PROJECT_DIR$\"/></webServer></option></component></project>");
    // The mapping places the project folder at the web root, so the test file is reachable under
    // the server's URL.
    Files.writeString(dir.resolve(".idea/deployment.xml"), "<project><component name=\"PublishConfigData\" serverName=\"here\"><serverData>" +
      "<paths name=\"here\"><serverdata><mappings><mapping local=\"$PROJECT_DIR$\" web=\"/\"/></mappings></serverdata></paths>" +
      "</serverData></component></project>");
    useProjectInterpreter(test);
    storeConfigurations("<configuration name=\"On server\" type=\"PhpUnitRemoteRunConfigurationType\" path=\"" + test + "\" scope=\"Class\" class=\"CalcTest\"/>");
    // A PHP built-in server serves dir on the chosen port. Its output is discarded so an unread
    // pipe cannot fill and block it.
    Process server = new ProcessBuilder("/usr/bin/php", "-S", "localhost:" + port, "-t", dir.toString())
      .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    try {
      // Polls up to 100 times, 50 ms apart, for about five seconds, until the port accepts
      // connections. The run goes ahead even if it never does.
      for (int i = 0; i < 100 && !listening(port); i++) Thread.sleep(50);
      String printed = printed(() -> HostRun.run("On server", getClass().getClassLoader()));
      assertTrue(printed.contains("Executing tests\n"), printed);
      assertTrue(printed.contains("  testFails: failed: Failed asserting that 2 is identical to 3.\n"), printed);
      assertTrue(printed.contains("Tests: 2, passed: 1, failed: 1, ignored: 0\n"), printed);
    }
    finally {
      // destroy in finally stops the server whether or not the assertions pass.
      server.destroy();
    }
  }

  /**
   * Tries to connect: true if the connection is accepted, false on any IOException.
   * try-with-resources closes the socket at once.
   */
  private static boolean listening(int port) {
    try (Socket ignored = new Socket("localhost", port)) {
      return true;
    }
    catch (java.io.IOException e) {
      return false;
    }
  }
}
