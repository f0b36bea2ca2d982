// Stand-in for the IDE platform's AsyncDocumentFormattingService: a formatting service that formats a document by an outside task.
package com.intellij.formatting.service;

import com.intellij.formatting.FormattingContext;
import com.intellij.openapi.actionSystem.AnAction;

public abstract class AsyncDocumentFormattingService implements FormattingService {
  /** A running formatting job. */
  public interface FormattingTask extends Runnable {
    boolean cancel();

    default boolean isRunUnderProgress() {
      return false;
    }
  }

  /** The job for a request, or null when there is nothing to run. */
  protected abstract FormattingTask createFormattingTask(AsyncFormattingRequest formattingRequest);

  protected abstract String getNotificationGroupId();

  protected abstract String getName();

  /** Whether the document is updated from the job's text even when it came out unchanged. */
  protected boolean needToUpdate() {
    return true;
  }

  /** Actions offered when the job runs out of time; none by default. */
  protected AnAction[] getTimeoutActions(FormattingContext context) {
    return new AnAction[0];
  }
}
