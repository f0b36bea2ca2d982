package com.jetbrains.php.run;

import com.intellij.execution.configurations.RunProfile;

/**
 * A run configuration that PhpAsyncProgramRunner runs: its state is started on a pooled thread.
 */
public interface PhpAsyncRunConfiguration extends RunProfile {
}
