/*
 * Tests how ComposerCommandRunner turns a ComposerExecution into a result. It uses a fake
 * execution whose process handler prints the command text and then ends with a chosen exit code,
 * never ends, or fails to start. Handler text must reach the caller's listener, only exit code
 * zero counts as success, and a start failure is kept as the result's exception. A cancel signal
 * must lead to cancelProcess on a process that never ends.
 */
package com.jetbrains.php.composer.actions;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.jetbrains.php.composer.execution.ComposerExecution;
import org.jdom.Element;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ComposerCommandRunnerTest {
  /**
   * The fake never touches the project, so a proxy answering null to every call is enough for the
   * Project parameter.
   */
  private static final Project PROJECT =
    (Project)Proxy.newProxyInstance(Project.class.getClassLoader(), new Class[]{Project.class}, (p, m, a) -> null);

  /** A process that prints its command and exits with the given code, or never exits when the code is null. */
  private static final class FakeExecution implements ComposerExecution {
    final Integer exitCode;
    final boolean failToStart;
    /**
     * Set when the runner asks the execution to cancel; read by the hanging-process test.
     */
    boolean cancelled;

    FakeExecution(Integer exitCode, boolean failToStart) {
      this.exitCode = exitCode;
      this.failToStart = failToStart;
    }

    @Override
    public ProcessHandler createProcessHandler(Project project, String workingDir, List<String> command, String commandText)
      throws ExecutionException {
      // Thrown before any handler exists, so the runner must report the failure without a process.
      if (failToStart) throw new ExecutionException("composer not found");
      return new ProcessHandler() {
        @Override
        public void startNotify() {
          // The only output is the command text followed by the working directory, for example
          // "show -a in /p".
          notifyTextAvailable(commandText + " in " + workingDir);
          // A null code means termination is never announced, so the process appears to run
          // forever.
          if (exitCode != null) notifyProcessTerminated(exitCode);
        }

        @Override
        public void destroyProcess() {
        }
      };
    }

    @Override
    public void cancelProcess(ProcessHandler handler) {
      // Only records the request; the handler itself keeps running.
      cancelled = true;
    }

    @Override
    public boolean isWellConfigured(Project project, boolean quick) {
      return true;
    }

    @Override
    public Element save() {
      return new Element("fake");
    }
  }

  @Test
  void outputReachesTheListenerAndOnlyExitCodeZeroSucceeds() {
    List<String> output = new ArrayList<>();
    ProcessAdapter listener = new ProcessAdapter() {
      @Override
      public void onTextAvailable(ProcessEvent event, Key outputType) {
        output.add(event.getText());
      }
    };
    // The fourth constructor argument is null here, while the hanging test passes a supplier
    // answering true.
    assertTrue(new ComposerCommandRunner(new FakeExecution(0, false), PROJECT, "/p", null).runCommand(List.of("show", "-a"), listener).isSuccess());
    assertEquals(List.of("show -a in /p"), output);

    // Exit code 1 gives a failed result that is not marked as cancelled.
    ComposerCommandRunner.ExecutionResult failed = new ComposerCommandRunner(new FakeExecution(1, false), PROJECT, "/p", null).runCommand(List.of("show"), null);
    assertFalse(failed.isSuccess());
    assertFalse(failed.myProgressIndicatorCancelled);

    // With failToStart the exit code 0 is never reached; the ExecutionException's message is kept
    // in myException.
    ComposerCommandRunner.ExecutionResult notStarted = new ComposerCommandRunner(new FakeExecution(0, true), PROJECT, "/p", null).runCommand(List.of("show"), null);
    assertFalse(notStarted.isSuccess());
    assertEquals("composer not found", notStarted.myException.getMessage());
  }

  @Test
  void cancellingTheIndicatorStopsAProcessThatDoesNotEnd() {
    FakeExecution hanging = new FakeExecution(null, false);
    // The supplier answers true at once, so the result is marked cancelled, is not a success, and
    // the execution's cancelProcess has been called on the hanging handler.
    ComposerCommandRunner.ExecutionResult result = new ComposerCommandRunner(hanging, PROJECT, "/p", () -> true).runCommand(List.of("install"), null);
    assertTrue(result.myProgressIndicatorCancelled);
    assertFalse(result.isSuccess());
    assertTrue(hanging.cancelled);
  }
}
