// Stand-in for the IDE platform's ProgressIndicatorEx: a progress indicator others can watch.
package com.intellij.openapi.wm.ex;

import com.intellij.openapi.progress.ProgressIndicator;

public interface ProgressIndicatorEx extends ProgressIndicator {
}
