/*
 * Builds a profiler call model from a stream of snapshot events. callStarted opens a callable and
 * adds its own time and one invocation. processSubCall links the open callable to the most
 * recently finished callable with the given time. callFinished pushes the open callable onto a
 * stack of pending callables. Callables still pending when a snapshot ends become root calls, and
 * onFinished replaces their times with summary times; events out of this order throw
 * PhpSnapshotFormatException.
 */
package com.jetbrains.php.profiler.xdebug;

import com.jetbrains.php.profiler.PhpSnapshotFormatException;
import com.jetbrains.php.profiler.ProfilerModelWrapper;
import com.jetbrains.php.profiler.model.ProfilerModel;
import com.jetbrains.php.profiler.model.impl.CallImpl;
import com.jetbrains.php.profiler.model.impl.CallableImpl;
import com.jetbrains.php.profiler.model.impl.ProfilerModelBuilder;

import java.util.Deque;
import java.util.LinkedList;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XdebugProfilerModelBuilder extends ProfilerModelBuilder {
  @NotNull
  private Deque<CallableImpl> myPendingList = new LinkedList<CallableImpl>(); //stack
  /**
   * Non-null only between callStarted and callFinished, marking the call whose sub-calls are being
   * read.
   */
  private CallableImpl myCurrentCaller;


  public XdebugProfilerModelBuilder() {
    super(XdebugProfilerCallableCreator.INSTANCE);
  }

  public void onFinished() {
    // The null caller selects the root calls that onSnapshotFinished added.
    Map<? extends ProfilerModel.Callable, ? extends ProfilerModel.Call> callees = getModel().getCallees(null);
    for (ProfilerModel.Callable callable : callees.keySet()) {
      CallImpl call = (CallImpl) callees.get(callable);
      // Root calls were added with time 0, so their time is replaced here by the callable's
      // summary time from the model.
      call.myTime = ProfilerModelWrapper.getSummaryTime(getModel(), callable);
    }
  }

  @NotNull
  private static String getCallableId(@NotNull String functionName, @NotNull String fileName, int lineNumber) {
    // For example "foo" in "/a/b.php" gives "foo#/a/b.php"; the line number is not part of the id,
    // so every occurrence of a function in one file shares one callable.
    return functionName + "#" + fileName;
  }

  public void onSnapshotStarted() throws PhpSnapshotFormatException {
    // A snapshot must begin with no callable left pending from the previous one.
    if (myPendingList.size() > 0) {
      throw new PhpSnapshotFormatException("unbalanced calls");
    }
  }

  public void onSnapshotFinished() throws PhpSnapshotFormatException {
    if (myPendingList.size() == 0) {
      throw new PhpSnapshotFormatException("unbalanced calls");
    }
    // Each callable still pending had no caller in this snapshot, so it is added as a root call
    // with time 0.
    while (myPendingList.size() > 0) {
      processSubCall(null, myPendingList.pollLast(), 0);
    }
  }

  public void callStarted(@NotNull String fileName, @NotNull String functionName, int lineNumber, long ownTime)
    throws PhpSnapshotFormatException {
    if (myCurrentCaller != null) {
      throw new PhpSnapshotFormatException("unbalanced calls");
    }
    CallableImpl callee = getOrCreate(fileName, functionName, lineNumber, getCallableId(functionName, fileName, lineNumber));
    // Own time and invocation count accumulate over every call of the same callable.
    callee.myOwnTime += ownTime;
    callee.myInvocationCount++;
    myCurrentCaller = callee;
  }

  public void callFinished() throws PhpSnapshotFormatException {
    if (myCurrentCaller == null) {
      throw new PhpSnapshotFormatException("unbalanced call");
    }
    myPendingList.addLast(myCurrentCaller);
    myCurrentCaller = null;
  }

  public void processSubCall(long time) throws PhpSnapshotFormatException {
    if (myCurrentCaller == null) {
      throw new PhpSnapshotFormatException("unbalanced calls");
    }
    if (myPendingList.size() == 0) {
      throw new PhpSnapshotFormatException("unbalanced calls");
    }
    // For example, if B has finished and A is then started, processSubCall(5) removes B from the
    // stack and records the call A to B with time 5.
    processSubCall(myCurrentCaller, myPendingList.pollLast(), time);
  }

  private void processSubCall(@Nullable CallableImpl caller, @NotNull CallableImpl callee, long time) {
    getModel().addCall(caller, callee, time);
  }
}
