/*
 * Builds a process listener that waits for the first output starting with "##teamcity[" and then
 * injects one service message asking the test runner for the manual duration strategy. After that
 * single injection, it ignores all further output.
 */
package com.jetbrains.php.testFramework.run;

import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessListener;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.openapi.util.Key;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;

@ApiStatus.Internal
public final class PhpParallelTestingUtils {
  private PhpParallelTestingUtils() {
  }

  public static @NotNull ProcessListener createManualDurationStrategyListener() {
    return new ProcessListener() {
      private boolean isExecuted = false;

      @Override
      public void onTextAvailable(@NotNull ProcessEvent event, @NotNull Key outputType) {
        if (isExecuted) {
          return;
        }

        if (event.getText().startsWith("##teamcity[")) {
          // The flag is set before notifying because the injected text also starts with
          // "##teamcity[" and is delivered back to listeners; setting it first stops this one from
          // injecting again.
          isExecuted = true;
          event.getProcessHandler().notifyTextAvailable(
            "##teamcity[enteredTheMatrix durationStrategy='MANUAL']", ProcessOutputTypes.STDOUT);
        }
      }
    };
  }
}
