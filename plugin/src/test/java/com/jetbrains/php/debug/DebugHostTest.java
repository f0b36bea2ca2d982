/*
 * Drives the example host's debugger and run configurations end to end against a real PHP
 * interpreter with Xdebug, and checks the exact text they print. Most tests go through script,
 * which writes a PHP file into the project folder and gives the project interpreter Xdebug options
 * whose client port matches the project's debug settings. They then call HostDebug.debug or listen
 * with a breakpoint and a list of commands, or HostRun.run with a stored configuration, while
 * RunHostTest.printed collects the output. A few tests need no interpreter and build sessions,
 * frames, dialogs or the listener directly. Listener and project settings outlive a test, so tests
 * that change them set them back.
 */
package com.jetbrains.php.debug;

import com.intellij.ide.plugins.ExampleHost;
import com.intellij.ide.plugins.HostDebug;
import com.intellij.ide.plugins.HostRun;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.interpreters.PhpConfigurationOptionData;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.servers.PhpServer;
import com.jetbrains.php.debug.common.PhpEvaluator;
import com.jetbrains.php.debug.listener.PhpDebugExternalConnectionsAccepter;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.run.RunHostTest;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.xdebugger.XDebuggerManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.xdebugger.impl.XDebugSessionImpl;
import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.common.PhpDebugProcessFactory;
import com.jetbrains.php.debug.common.PhpDebuggerConsoleExecuteActionHandler;
import com.jetbrains.php.debug.common.PhpLocalDebugStrategy;
import com.jetbrains.php.debug.ui.PhpDebugFileChooserDialog;
import com.jetbrains.php.debug.ui.PhpDebugProjectChooserDialog;
import com.jetbrains.php.debug.xdebug.connection.XdebugServerConnectionManager;
import com.jetbrains.php.debug.zend.connection.ZendDebuggerConnection;
import com.jetbrains.php.debug.zend.debugger.ZendDebuggerDriver;
import com.jetbrains.php.debug.zend.debugger.ZendDebuggerStackFrame;
import com.jetbrains.php.util.connection.ServerConnectionStatus;
import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class DebugHostTest {
  private static final String TWICE = "<?php\nfunction twice($n) {\n  $r = $n * 2;\n  return $r;\n}\n";

  /** Writes the script into the project and sets up its interpreter as a user sets up Xdebug 3 on it: its options, with the
   * client port of the project's debug settings. */
  private static Path script(String name, String text) throws Exception {
    // Skips the test, rather than failing it, on a machine with no Xdebug module installed for PHP
    // 8.2.
    assumeTrue(Files.exists(Path.of("/etc/php/8.2/mods-available/xdebug.ini")), "no Xdebug");
    Path file = Files.writeString(RunHostTest.projectFolder().resolve(name), text).toAbsolutePath();
    RunHostTest.useProjectInterpreter(file);
    PhpInterpreter interpreter = PhpProjectConfigurationFacade.getInstance(ExampleHost.project()).getInterpreter();
    interpreter.setDebuggerId(PhpDebugUtil.XDEBUG_DEBUGGER_ID);
    // The port is read from the project's debug settings, so Xdebug calls back on the port the IDE
    // listens on.
    int port = PhpProjectDebugConfiguration.getInstance(ExampleHost.project()).getState().getXDebugDebugPort();
    // With mode debug and start_with_request yes, Xdebug connects on every run of the script.
    interpreter.setConfigurationOptions(List.of(new PhpConfigurationOptionData("xdebug.mode", "debug"),
                                                new PhpConfigurationOptionData("xdebug.start_with_request", "yes"),
                                                new PhpConfigurationOptionData("xdebug.client_port", String.valueOf(port))));
    return file;
  }

  @Test
  void debugStopsAtTheLineBreakpointAndPrintsTheFramesAndVariables() throws Exception {
    Path file = script("d.php", TWICE + "echo twice(21), \"\\n\";\nexit(3);\n");
    String printed = RunHostTest.printed(() -> HostDebug.debug(file.toString(), "4", List.of(), getClass().getClassLoader()));
    assertTrue(printed.contains("Stopped at " + file + ":4\n  frame " + file + ":4\n  frame " + file + ":6\n"), printed);
    assertTrue(printed.contains("  $n = {int} 21\n  $r = {int} 42\n"), printed);
    // The script's own exit(3) becomes the reported exit code.
    assertTrue(printed.endsWith("42\n\nProcess finished with exit code 3\n"), printed);
  }

  @Test
  void stepsIntoOverAndOutAndEvaluatesAtAStop() throws Exception {
    Path file = script("s.php", TWICE + "$x = 21;\necho twice($x), \"\\n\";\n");
    String printed = RunHostTest.printed(
      () -> HostDebug.debug(file.toString(), "7", List.of("into", "over", "eval:$r + 1", "eval:\"a\" . $r", "out"), getClass().getClassLoader()));
    // The top level's variable once: Xdebug 3 lists the globals in its superglobals context too.
    assertTrue(printed.contains("Stopped at " + file + ":7\n  frame " + file + ":7\n  $x = {int} 21\n  $_SERVER = {array["), printed);
    assertTrue(printed.contains("Stopped at " + file + ":3\n  frame " + file + ":3\n  frame " + file + ":7\n  $n = {int} 21\n"), printed);
    assertTrue(printed.contains("Stopped at " + file + ":4\n"), printed);
    // Evaluation results print under the stop they were made at, before the stop that "out"
    // reaches.
    assertTrue(printed.contains("  $r + 1 = {int} 43\n  \"a\" . $r = \"a42\"\nStopped at " + file + ":7\n"), printed);
  }

  @Test
  void aNegatedCallCountsAsASideEffectSoItsValueHintIsNotEvaluated() throws Exception {
    // No Xdebug is needed: the file is only parsed.
    PsiFile file = ExampleHost.openFile(Files.writeString(RunHostTest.projectFolder().resolve("h.php"), "<?php\nif (!save()) {}\n"));
    // The first unary expression in the file is "!save()"; because its operand is a call, the
    // evaluator treats it as able to cause side effects.
    assertTrue(PhpEvaluator.canCauseSideEffects(PsiTreeUtil.findChildOfType(file, UnaryExpression.class)));
  }

  @Test
  void treeActionsCopyTheSelectedVariableAndAToggleShowsAtTheNextStop() throws Exception {
    Path file = script("t.php", "<?php\nclass Box { public $items = [1, 2]; }\n$box = new Box();\n$n = count($box->items);\necho $n;\n");
    // The superglobals toggle is set back at the next stop, as the project's setting outlives the test.
    String printed = RunHostTest.printed(() -> HostDebug.debug(file.toString(), "4", List.of(
      "action:PhpCopyPathAction:$box/items", "action:PhpCopyTypeAction:$box", "action:PhpDebugHideEmptySuperGlobals", "over",
      "action:PhpDebugHideEmptySuperGlobals"), getClass().getClassLoader()));
    // The path of the nested items prints in PHP syntax as $box->items, and the type with its
    // leading namespace separator.
    assertTrue(printed.contains("  PhpCopyPathAction copied $box->items\n  PhpCopyTypeAction copied \\Box\n  PhpDebugHideEmptySuperGlobals is off\n"), printed);
    assertTrue(printed.contains("Stopped at " + file + ":5\n") && printed.contains("  $_GET = {array[0]}\n"), printed);
  }

  @Test
  void anActionThatStepsOutHasItsStopPrintedBeforeTheNextCommands() throws Exception {
    // The step out takes a while: the function sleeps after the stop.
    Path file = script("k.php", "<?php\nfunction helper($x) {\n  $y = $x * 2;\n  usleep(300000);\n  return $y;\n}\n$a = helper(1);\n" +
                                "$b = helper(2);\necho $a + $b;\n");
    String printed = RunHostTest.printed(() -> HostDebug.debug(file.toString(), "3", List.of(
      "action:XdebugAddMethodToSkipListAction", "eval:isset($x) ? $x : \"none\""), getClass().getClassLoader()));
    assertTrue(printed.contains("Stopped at " + file + ":8\n  frame " + file + ":8\n  $a = {int} 2\n"), printed);
    assertTrue(printed.contains("  isset($x) ? $x : \"none\" = \"none\"\nStopped at " + file + ":3\n"), printed);
  }

  @Test
  void debugsAPhpUnitTestUntilItsProcessHasEndedAndPrintedItsExitCode() throws Exception {
    // Skips when the PHPUnit autoloader is not installed.
    assumeTrue(Files.exists(Path.of("/usr/share/php/PHPUnit/Autoload.php")), "no PHPUnit");
    Path file = script("CalcTest.php", RunHostTest.CALC_TEST);
    String printed = RunHostTest.printed(() -> HostDebug.debug(file.toString(), "10", List.of(), getClass().getClassLoader()));
    assertTrue(printed.contains("Stopped at " + file + ":10\n  frame " + file + ":10\n"), printed);
    // The session ends with the connection; the run, once the tests' process has ended.
    assertTrue(printed.endsWith("\nProcess finished with exit code 1\nTests: 2, passed: 1, failed: 1, ignored: 0\n"), printed);
    // The exit code is 1 because one of the two tests fails, and splitting with limit -1 shows
    // exactly one summary line.
    assertEquals(1, printed.split("Tests: 2, passed", -1).length - 1, printed);
  }

  @Test
  void listeningForDebugConnectionsStopsAScriptStartedFromAShellAtTheBreakpoint() throws Exception {
    Path file = script("l.php", TWICE + "echo twice(21), \"\\n\";\n");
    int port = PhpProjectDebugConfiguration.getInstance(ExampleHost.project()).getState().getXDebugDebugPort();
    // The same three Xdebug options that script sets, passed as -d flags to a process the IDE did
    // not start.
    List<String> shell = List.of("php", "-dxdebug.mode=debug", "-dxdebug.start_with_request=yes", "-dxdebug.client_port=" + port, file.toString());
    String printed = RunHostTest.printed(() -> HostDebug.listen(file.toString(), "4", List.of("eval:$r + 1"), shell, getClass().getClassLoader()));
    assertTrue(printed.contains("Stopped at " + file + ":4\n  frame " + file + ":4\n  frame " + file + ":6\n  $n = {int} 21\n  $r = {int} 42\n"), printed);
    assertTrue(printed.contains("  $r + 1 = {int} 43\n"), printed);
    // The script has no exit call, so its exit code is 0.
    assertTrue(printed.endsWith("42\nProcess finished with exit code 0\n"), printed);
  }

  @Test
  void theRemoteDebugConfigurationListensAndStopsInTheScriptThatConnects() throws Exception {
    Path file = script("r.php", "<?php\n$n = 6;\nxdebug_break();\necho $n * 7;\n");
    int port = PhpProjectDebugConfiguration.getInstance(ExampleHost.project()).getState().getXDebugDebugPort();
    // A remote debug configuration with no server attribute.
    RunHostTest.storeConfigurations("<configuration name=\"Remote\" type=\"PhpRemoteDebugRunConfigurationType\"/>");
    // The user starts the script from a shell once the IDE listens.
    Thread user = new Thread(() -> {
      // The thread polls every 50 ms until the listener is started, then runs the script and waits
      // for it; any exception just ends the thread.
      try {
        while (!PhpDebugExternalConnectionsAccepter.getInstance(ExampleHost.project()).isStarted()) Thread.sleep(50);
        new ProcessBuilder("php", "-dxdebug.mode=debug", "-dxdebug.start_with_request=yes", "-dxdebug.client_port=" + port, file.toString())
          .start().waitFor();
      }
      catch (Exception ignored) {
      }
    });
    user.start();
    // Running the configuration with the Debug executor starts the listener that the thread waits
    // for.
    String printed = RunHostTest.printed(() -> HostRun.run("Remote", "Debug", getClass().getClassLoader()));
    // doSwitch toggles, so this turns the listener back off for later tests.
    PhpDebugExternalConnectionsAccepter.getInstance(ExampleHost.project()).doSwitch();
    assertTrue(printed.startsWith("0\nDebug 'Remote' (PHP Remote Debug)\n"), printed);
    assertTrue(printed.contains("Stopped at " + file + ":4\n  frame " + file + ":4\n  $n = {int} 6\n"), printed);
  }

  @Test
  void theRemoteDebugConfigurationWithAServerEndsWithItsConnectionAndIsNotRunWithRun() throws Exception {
    Path file = script("rs.php", "<?php\n$sq = 6 * 6;\nxdebug_break();\necho $sq;\n");
    int port = PhpProjectDebugConfiguration.getInstance(ExampleHost.project()).getState().getXDebugDebugPort();
    // addServer returns the name the server was stored under, which the configuration then refers
    // to.
    String server = PhpProjectConfigurationFacade.getInstance(ExampleHost.project())
      .addServer(new PhpServer("Local", "127.0.0.1", 80, PhpDebugUtil.XDEBUG_DEBUGGER_ID, false), "Local");
    RunHostTest.storeConfigurations("<configuration name=\"RD\" type=\"PhpRemoteDebugRunConfigurationType\" server_name=\"" + server +
                                    "\" session_id=\"RDKEY\"/>");
    // A remote debug configuration with a server has no runner for the plain Run executor, and the
    // message says so.
    assertEquals("No runner runs 'RD' with Run",
                 assertThrows(IllegalArgumentException.class, () -> HostRun.run("RD", getClass().getClassLoader())).getMessage());
    // The user starts the script from a shell once the session waits.
    Thread user = new Thread(() -> {
      // Here the thread waits for a debug session to exist, not for the listener.
      try {
        while (XDebuggerManager.getInstance(ExampleHost.project()).getCurrentSession() == null) Thread.sleep(50);
        // With start_with_request=trigger, Xdebug connects only when triggered; the XDEBUG_SESSION
        // variable carries the configuration's session id, RDKEY.
        ProcessBuilder shell = new ProcessBuilder("php", "-dxdebug.mode=debug", "-dxdebug.start_with_request=trigger",
                                                  "-dxdebug.client_port=" + port, file.toString());
        shell.environment().put("XDEBUG_SESSION", "RDKEY");
        // The script's output is discarded, so only the IDE's printing is checked.
        shell.redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
      }
      catch (Exception ignored) {
      }
    });
    user.start();
    String printed = RunHostTest.printed(() -> HostRun.run("RD", "Debug", getClass().getClassLoader()));
    assertTrue(printed.contains("Stopped at " + file + ":4\n  frame " + file + ":4\n  $sq = {int} 36\n"), printed);
  }

  @Test
  void aWebPageIsOpenedOnItsServerAndDebuggedWhereThePageBreaks() throws Exception {
    Path file = script("page.php", "<?php\n$who = 'web';\nxdebug_break();\necho \"Hello $who\";\n");
    int debugPort = PhpProjectDebugConfiguration.getInstance(ExampleHost.project()).getState().getXDebugDebugPort(), port;
    // Port 0 makes the system pick a free port; the socket is closed at once so the PHP server can
    // bind it.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    // PHP's built-in web server serves the project folder; without start_with_request, Xdebug
    // connects only for requests that carry a trigger.
    Process php = new ProcessBuilder("php", "-dxdebug.mode=debug", "-dxdebug.client_port=" + debugPort, "-S", "127.0.0.1:" + port,
                                     "-t", file.getParent().toString()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    try {
      String server = PhpProjectConfigurationFacade.getInstance(ExampleHost.project())
        .addServer(new PhpServer("Local", "127.0.0.1", port, PhpDebugUtil.XDEBUG_DEBUGGER_ID, false), "Local");
      // Four configurations: Page on the server, Gone naming a server that does not exist, Secure
      // asking for https, and NoSlash whose start URL lacks a leading slash.
      RunHostTest.storeConfigurations("<configuration name=\"Page\" type=\"PhpWebAppRunConfigurationType\" server_name=\"" + server +
                                      "\" start_url=\"/page.php\"/><configuration name=\"Gone\" type=\"PhpWebAppRunConfigurationType\" " +
                                      "server_name=\"Gone\"/><configuration name=\"Secure\" type=\"PhpWebAppRunConfigurationType\" server_name=\"" +
                                      server + "\" start_url=\"/page.php\" is_https=\"true\"/><configuration name=\"NoSlash\" " +
                                      "type=\"PhpWebAppRunConfigurationType\" server_name=\"" + server + "\" start_url=\"page.php?x=2\"/>");
      // The loop below polls until the server accepts connections, so the first request does not
      // race the server's start.
      String url = "http://127.0.0.1:" + port + "/page.php";
      while (!serves(port)) Thread.sleep(50);
      String printed = RunHostTest.printed(() -> HostRun.run("Page", getClass().getClassLoader()));
      // Run opens the page and prints the response status and body.
      assertTrue(printed.endsWith("Opening " + url + "\nGET " + url + ": 200\nHello web\n"), printed);
      printed = RunHostTest.printed(() -> HostRun.run("Page", "Debug", getClass().getClassLoader()));
      // Debug adds the XDEBUG_SESSION_START parameter to the URL, which triggers Xdebug for that
      // request, and the page stops after xdebug_break().
      assertTrue(printed.contains("Opening " + url + "?XDEBUG_SESSION_START="), printed);
      assertTrue(printed.contains("Stopped at " + file + ":4\n  frame " + file + ":4\n  $who = \"web\"\n"), printed);
      assertTrue(printed.endsWith(": 200\nHello web\n"), printed);
      printed = RunHostTest.printed(() -> HostRun.run("Secure", getClass().getClassLoader()));
      assertTrue(printed.contains("Opening https://127.0.0.1:" + port + "/page.php\n"), printed);
      printed = RunHostTest.printed(() -> HostRun.run("NoSlash", getClass().getClassLoader()));
      // The start URL without a leading slash is requested as it stands, "page.php?x=2", and fails
      // for lack of a scheme.
      assertTrue(printed.endsWith("GET page.php?x=2: java.lang.IllegalArgumentException: URI with undefined scheme\n"), printed);
      printed = RunHostTest.printed(() -> HostRun.run("Gone", getClass().getClassLoader()));
      // A missing server ends the run with an error naming it.
      assertTrue(printed.endsWith("Error running 'Gone': Server 'Gone' does not exist\n"), printed);
    }
    finally {
      // Stops the web server even when an assertion fails.
      php.destroy();
    }
  }

  /**
   * Returns true once a TCP connection to the port on the local address succeeds, and false on any
   * I/O error.
   */
  private static boolean serves(int port) {
    try (java.net.Socket ignored = new java.net.Socket("127.0.0.1", port)) {
      return true;
    }
    catch (java.io.IOException e) {
      return false;
    }
  }

  @Test
  void aStoredConfigurationDebuggedPrintsItsStopsAndResumes() throws Exception {
    Path file = script("b.php", "<?php\n$n = 6;\nxdebug_break();\necho $n * 7;\n");
    // A stored local run configuration whose path attribute is the script.
    RunHostTest.storeConfigurations("<configuration name=\"Brk\" type=\"PhpLocalRunConfigurationType\" path=\"" + file + "\"/>");
    // Debugging the configuration stops where xdebug_break() leaves the script and then resumes to
    // the end, with exit code 0.
    String printed = RunHostTest.printed(() -> HostRun.run("Brk", "Debug", getClass().getClassLoader()));
    assertTrue(printed.contains("Stopped at " + file + ":4\n  frame " + file + ":4\n  $n = {int} 6\n"), printed);
    assertTrue(printed.endsWith("42\n\nProcess finished with exit code 0\n"), printed);
  }

  @Test
  void theExceptionBreakpointStopsAtTheThrow() throws Exception {
    Path file = script("e.php", "<?php\nfunction check($n) {\n  if ($n > 1) throw new RuntimeException(\"too big\");\n  return $n;\n}\n" +
                                "check(1);\necho check(2), \"\\n\";\n");
    // The breakpoint argument names an exception class instead of a line.
    String printed = RunHostTest.printed(
      () -> HostDebug.debug(file.toString(), "exception:RuntimeException", List.of(), getClass().getClassLoader()));
    // The thrown exception is listed as a variable ahead of the frame's own variables.
    assertTrue(printed.contains("Stopped at " + file + ":3\n  frame " + file + ":3\n  frame " + file + ":7\n" +
                                "  Exception = {RuntimeException}\n  $n = {int} 2\n"), printed);
    // Exactly one stop, since the call with 1 throws nothing.
    assertEquals(1, printed.split("Stopped at ", -1).length - 1, printed);
  }

  @Test
  void anOuterZendDebuggerFrameListsTheArgumentsItWasReportedWith() throws Exception {
    // No script setup and no Xdebug: the session, process and frame are built in memory.
    Path file = Files.writeString(RunHostTest.projectFolder().resolve("z.php"), TWICE + "echo twice(21);\n").toAbsolutePath();
    ExampleHost.openFile(file);
    XDebugSessionImpl session = new XDebugSessionImpl(ExampleHost.project(), "Zend", null, s -> { });
    PhpDebugProcess<ZendDebuggerConnection> process = PhpDebugProcessFactory.forExternalConnection(session, null, ZendDebuggerDriver.INSTANCE);
    // An empty input stream and a discarded output stream, so the connection sends and receives
    // nothing.
    process.connect(new ZendDebuggerConnection(InputStream.nullInputStream(), OutputStream.nullOutputStream()));
    // The frame of the caller (depth 1), with the argument the debugger reported for it; the tree takes the first complete list.
    List<Integer> completed = new ArrayList<>();
    // The frame is the caller's at depth 1, in twice, with $n reported in PHP's serialized form;
    // the callback records a batch's size only when it is marked last.
    new ZendDebuggerStackFrame(process, 1, 2, file.toString(), 6, "twice", List.of(Pair.create("$n", "i:21;")), () -> { })
      .computeChildren((children, last) -> { if (last) completed.add(children.size()); });
    // One last batch holding one child, the argument $n.
    assertEquals(List.of(1), completed);
  }

  @Test
  void listeningStopsAtTheNextToggleAfterItsServerReportedThatItHasStarted() throws Exception {
    // The project's debug state, changed below and restored in finally.
    PhpProjectDebugConfiguration.State state = PhpProjectDebugConfiguration.getInstance(ExampleHost.project()).getState();
    PhpDebugExternalConnectionsAccepter accepter = PhpDebugExternalConnectionsAccepter.getInstance(ExampleHost.project());
    // doSwitch toggles, so listening left on by an earlier test is turned off first.
    if (accepter.isStarted()) accepter.doSwitch();
    // A user who debugs with Xdebug only.
    state.setZendDebuggerCanAcceptExternalConnections(false);
    // With Zend Debugger connections switched off just above, only the Xdebug server takes part;
    // the toggle then starts listening.
    try {
      accepter.doSwitch();
      // The Xdebug connection manager starts a server on the project's port, and the accepter is
      // told it has started, as that server would report.
      accepter.statusChanged(XdebugServerConnectionManager.getInstance().start(state.getXDebugDebugPort()), ServerConnectionStatus.STARTED);
      assertTrue(accepter.isStarted());
    }
    finally {
      // Toggles listening off and restores the Zend setting, even if an assertion failed.
      accepter.doSwitch();
      state.setZendDebuggerCanAcceptExternalConnections(true);
    }
    // The toggle after the started report has stopped listening.
    assertFalse(accepter.isStarted());
  }

  @Test
  void theIncomingConnectionProjectChooserTakesNoOkBeforeAProjectIsSelected() {
    PhpServer server = new PhpServer("Local", "127.0.0.1", 80, PhpDebugUtil.XDEBUG_DEBUGGER_ID, false);
    PhpDebugProjectChooserDialog dialog =
      new PhpDebugProjectChooserDialog("Xdebug", Map.of(ExampleHost.project(), server), "/srv/www/index.php", "127.0.0.1", 80, "/index.php");
    // Shown with no project selected, the dialog does not report OK.
    dialog.show();
    assertFalse(dialog.isOK());
  }

  @Test
  void theIncomingConnectionFileChooserTakesNoOkBeforeAProjectOrFileIsSelected() {
    // No file of the project has the remote file's name, so nothing is preselected.
    PhpDebugFileChooserDialog dialog = new PhpDebugFileChooserDialog("Xdebug", new Project[]{ExampleHost.project()}, "/srv/www/nowhere.php",
                                                                     "127.0.0.1", 80, "/nowhere.php");
    // The remote file's name matches no file in the project, so with nothing preselected the
    // dialog does not report OK.
    dialog.show();
    assertFalse(dialog.isOK());
  }

  @Test
  void disposingTheDebuggerConsoleHandlerLeavesTheDebugProcessToItsSession() {
    XDebugSessionImpl session = new XDebugSessionImpl(ExampleHost.project(), "Console", null, s -> { });
    // A one-element array lets the anonymous subclass record the call from inside its override.
    boolean[] disposed = {false};
    // A process whose dispose only records that it was called.
    PhpDebugProcess<ZendDebuggerConnection> process =
      new PhpDebugProcess<>(session, ZendDebuggerDriver.INSTANCE, new PhpLocalDebugStrategy(ExampleHost.project()), null, false) {
        @Override
        public void dispose() {
          disposed[0] = true;
        }
      };
    // Disposing the console handler must not dispose the process, which stays owned by its
    // session.
    new PhpDebuggerConsoleExecuteActionHandler(process).dispose();
    assertFalse(disposed[0]);
  }
}
