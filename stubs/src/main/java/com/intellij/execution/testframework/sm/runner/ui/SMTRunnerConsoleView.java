// Stand-in for the IDE platform's SMTRunnerConsoleView: a console that shows test results as a tree. Attached to a test
// process, it reads the service messages (##teamcity[...] lines) of its output and prints each test with its result as
// it ends (a suite's name as it starts; under a failure its expected/actual diff and where it failed), then the counts once
// the process ends; other output (but blank lines) is printed as it comes. The results tree's root holds the tests started.
package com.intellij.execution.testframework.sm.runner.ui;

import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.util.Key;
import com.github.difflib.DiffUtils;
import com.github.difflib.UnifiedDiffUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SMTRunnerConsoleView extends ConsoleViewImpl {
  private static final Pattern MESSAGE = Pattern.compile("##teamcity\\[(\\w+)(.*)]\\s*");
  private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)='((?:[^|']|\\|.)*)'");

  private final SMTRunnerConsoleProperties myProperties;
  private final SMTestRunnerResultsForm myResultsViewer = new SMTestRunnerResultsForm();
  /** The failure or ignore message of each test that has started and not yet finished. */
  private final Map<String, String> myOutcome = new HashMap<>();
  private int myPassed, myFailed, myIgnored;
  private boolean myFinished;

  public SMTRunnerConsoleView(SMTRunnerConsoleProperties properties) {
    super(null, true);
    myProperties = properties;
  }

  public SMTRunnerConsoleProperties getProperties() {
    return myProperties;
  }

  public SMTestRunnerResultsForm getResultsViewer() {
    return myResultsViewer;
  }

  @Override
  public void attachToProcess(ProcessHandler processHandler) {
    myProcesses.add(processHandler);
    processHandler.addProcessListener(new ProcessAdapter() {
      @Override
      public void onTextAvailable(ProcessEvent event, Key outputType) {
        Matcher message = MESSAGE.matcher(event.getText());
        if (message.matches()) {
          serviceMessage(message.group(1), attributes(message.group(2)));
        }
        else if (!event.getText().isBlank()) {
          print(event.getText(), ConsoleViewContentType.getConsoleViewType(outputType));
        }
      }

      @Override
      public void processTerminated(ProcessEvent event) {
        // The run's tests end once, though the console shows a debug session's handler besides the tests' process.
        if (myFinished) return;
        myFinished = true;
        print("Tests: " + (myPassed + myFailed + myIgnored) + ", passed: " + myPassed + ", failed: " + myFailed + ", ignored: " + myIgnored +
              "\n", ConsoleViewContentType.NORMAL_OUTPUT);
      }
    });
  }

  private void serviceMessage(String name, Map<String, String> attributes) {
    String test = attributes.get("name");
    // A test reporter speaks: the results tree's root knows it, and each test started is a node of the tree.
    myResultsViewer.getRoot().setTestsReporterAttached();
    switch (name) {
      case "testSuiteStarted" -> print(test + "\n", ConsoleViewContentType.NORMAL_OUTPUT);
      case "testStarted" -> {
        myOutcome.put(test, null);
        myResultsViewer.getRoot().addChild(new com.intellij.execution.testframework.sm.runner.SMTestProxy(test, false, attributes.get("locationHint")));
      }
      case "testFailed" -> myOutcome.put(test, "failed: " + attributes.getOrDefault("message", "") + failure(attributes));
      case "testIgnored" -> myOutcome.put(test, "ignored: " + attributes.getOrDefault("message", ""));
      case "testFinished" -> {
        String outcome = myOutcome.remove(test);
        if (outcome == null) myPassed++;
        else if (outcome.startsWith("failed")) myFailed++;
        else myIgnored++;
        print("  " + test + ": " + (outcome == null ? "passed" : outcome) + "\n", ConsoleViewContentType.NORMAL_OUTPUT);
      }
      default -> {
      }
    }
  }

  /** What the console shows under a failure, each line indented: the expected and the actual value as a line diff where the
   * failure has them, then where it failed (its details). */
  private static String failure(Map<String, String> attributes) {
    StringBuilder out = new StringBuilder();
    String expected = attributes.get("expected"), actual = attributes.get("actual");
    if (expected != null && actual != null) {
      List<String> a = List.of(expected.split("\n", -1));
      // one unified diff with the whole text as context, its hunk header left out
      for (String line : UnifiedDiffUtils.generateUnifiedDiff("Expected", "Actual", a, DiffUtils.diff(a, List.of(actual.split("\n", -1))), a.size())) {
        if (!line.startsWith("@@")) out.append("\n").append(line);
      }
    }
    for (String line : attributes.getOrDefault("details", "").split("\n")) {
      if (!line.isBlank()) out.append("\n").append(line.strip());
    }
    return out.toString().replace("\n", "\n    ");
  }

  /** The attributes of a service message, their |-escapes undone. */
  private static Map<String, String> attributes(String text) {
    Map<String, String> result = new HashMap<>();
    Matcher attribute = ATTRIBUTE.matcher(text);
    while (attribute.find()) {
      StringBuilder value = new StringBuilder();
      String escaped = attribute.group(2);
      for (int i = 0; i < escaped.length(); i++) {
        char c = escaped.charAt(i);
        if (c != '|' || i + 1 == escaped.length()) {
          value.append(c);
          continue;
        }
        char next = escaped.charAt(++i);
        value.append(next == 'n' ? '\n' : next == 'r' ? '\r' : next);
      }
      result.put(attribute.group(1), value.toString());
    }
    return result;
  }
}
