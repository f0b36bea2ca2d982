// Stand-in for the IDE platform's ProgressIndicator: the progress of a long task, which may be cancelled.
package com.intellij.openapi.progress;

public interface ProgressIndicator {
  boolean isCanceled();

  default boolean isRunning() {
    return false;
  }

  default void cancel() {
  }

  default void setText(String text) {
  }

  default void setIndeterminate(boolean indeterminate) {
  }

  default void setFraction(double fraction) {
  }

  default void checkCanceled() {
    if (isCanceled()) throw new ProcessCanceledException();
  }

  default String getText2() {
    return null;
  }

  default void setText2(String text) {
  }

  default com.intellij.openapi.application.ModalityState getModalityState() {
    return com.intellij.openapi.application.ModalityState.NON_MODAL;
  }
}
