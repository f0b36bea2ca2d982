/*
 * Keeps the test tree's root duration current during a parallel run. Each test or suite event sets
 * the root duration to the wall-clock time elapsed since testing started, using the shared start
 * time reset in onTestingStarted. When a suite finishes, its own duration becomes the sum of its
 * children's durations. A final "Time: mm:ss.mmm, Memory: ..." output line overwrites the root
 * duration with the parsed value.
 */
package com.jetbrains.php.testFramework.run;

import com.intellij.execution.testframework.sm.runner.SMTRunnerEventsAdapter;
import com.intellij.execution.testframework.sm.runner.SMTestProxy;
import com.intellij.openapi.util.Clock;
import com.intellij.openapi.util.Key;
import com.intellij.util.ObjectUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@ApiStatus.Internal
public class PhpParallelTestSMTEventsAdapter extends SMTRunnerEventsAdapter {

  // Time: mm:ss.mmm, Memory: x
  private static final @NotNull Pattern DURATION_PATTERN = Pattern.compile("Time: (\\d\\d:\\d\\d\\.\\d\\d\\d), Memory: \\d+\\.?\\d* \\w+\\s*$");

  /**
   * Set at construction too, so events arriving before onTestingStarted still measure from a
   * defined point.
   */
  private long myStarted = Clock.getTime();

  @Override
  public void onTestingStarted(SMTestProxy.@NotNull SMRootTestProxy testsRoot) {
    myStarted = Clock.getTime();
  }

  @Override
  public void onTestStarted(@NotNull SMTestProxy test) {
    updateTestRootDuration(test.getRoot());
  }

  @Override
  public void onTestFinished(@NotNull SMTestProxy test) {
    updateTestRootDuration(test.getRoot());
  }

  @Override
  public void onTestFailed(@NotNull SMTestProxy test) {
    updateTestRootDuration(test.getRoot());
  }

  @Override
  public void onSuiteStarted(@NotNull SMTestProxy suite) {
    updateTestRootDuration(suite.getRoot());
  }

  @Override
  public void onSuiteStarted(@NotNull SMTestProxy suite, @Nullable String nodeId, @Nullable String parentNodeId) {
    onSuiteStarted(suite);
  }

  @Override
  public void onSuiteFinished(@NotNull SMTestProxy suite) {
    updateTestRootDuration(suite.getRoot());

    // Children without a duration count as 0; for example, children of 120 ms and null give the
    // suite 120 ms.
    suite.setDuration(getChildrenDuration(suite));
  }

  @Override
  public void onSuiteFinished(@NotNull SMTestProxy suite, @Nullable String nodeId) {
    onSuiteFinished(suite);
  }

  @Override
  public void onUncapturedOutput(@NotNull SMTestProxy activeProxy, String text, Key outputType) {
    final Matcher matcher = DURATION_PATTERN.matcher(text);
    // matches() needs the whole text to fit, so the summary must be the entire output chunk.
    if (!matcher.matches()) {
      return;
    }

    final String[] duration = matcher.group(1).split("[:.]");
    if (duration.length != 3) {
      return;
    }

    // "01:02.345" splits into 01, 02 and 345, giving 1*60000 + 2*1000 + 345 = 62345 ms.
    final int millis = Integer.parseInt(duration[0]) * 60000 + Integer.parseInt(duration[1]) * 1000 + Integer.parseInt(duration[2]);

    // Later test or suite events replace this with the clock-based value again.
    activeProxy.getRoot().setDuration(millis);
  }

  private void updateTestRootDuration(SMTestProxy.@NotNull SMRootTestProxy testsRoot) {
    testsRoot.setDuration(Clock.getTime() - myStarted);
  }

  private static long getChildrenDuration(@NotNull SMTestProxy suite) {
    return suite.getChildren().stream()
      .mapToLong(it -> ObjectUtils.chooseNotNull(it.getDuration(), 0L))
      .sum();
  }
}
