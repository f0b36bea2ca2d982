/*
 * Events a profile parser sends to build a model. The builder expects each snapshot to open, then
 * run callStarted, its processSubCall steps and callFinished for each call, then close, with
 * onFinished last.
 */
package com.jetbrains.php.profiler.xdebug.model2;

import com.jetbrains.php.profiler.PhpSnapshotFormatException;

import org.jetbrains.annotations.NotNull;

public interface XModelBuilderInterface {

  void onFinished();

  void onSnapshotStarted() throws PhpSnapshotFormatException;

  void onSnapshotFinished() throws PhpSnapshotFormatException;

  void callStarted(@NotNull String fileName, @NotNull String functionName, int lineNumber, long ownTime) throws PhpSnapshotFormatException;

  void callFinished() throws PhpSnapshotFormatException;

  void processSubCall(long time) throws PhpSnapshotFormatException;
}
