/*
 * Builds the profiler model from the parse events sent by the snapshot action, pairing each
 * sub-call with a call that was already finished. Each finished call goes onto the end of a
 * pending deque; a sub-call of the current caller takes the last pending callable as its callee.
 * This relies on callees being written before their callers, and any call still pending when a
 * snapshot ends becomes a top-level call. onFinished must run once, after all snapshots.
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

  public XdebugProfilerModelBuilder() {
    super(XdebugProfilerCallableCreator.INSTANCE);
  }

  /**
   * The callees of a null caller are the top-level calls; each one gets the summary time that
   * ProfilerModelWrapper computes for its callable.
   */
  public void onFinished() {
    Map<? extends ProfilerModel.Callable, ? extends ProfilerModel.Call> callees = getModel().getCallees(null);
    for (ProfilerModel.Callable callable : callees.keySet()) {
      CallImpl call = (CallImpl)callees.get(callable);
      call.myTime = ProfilerModelWrapper.getSummaryTime(getModel(), callable);
    }
  }

  @NotNull
  private static String getCallableId(@NotNull String functionName, @NotNull String fileName, int lineNumber) {
    // Only function and file name form the id; lineNumber takes no part in it.
    return functionName + '#' + fileName;
  }


  public void onSnapshotStarted() throws PhpSnapshotFormatException {
    if (myPendingList.size() > 0) {
      throw new PhpSnapshotFormatException("unbalanced calls");
    }
  }

  /**
   * A snapshot with no finished call is rejected; leftovers are added with no caller and time 0,
   * last one first.
   */
  public void onSnapshotFinished() throws PhpSnapshotFormatException {
    if (myPendingList.size() == 0) {
      throw new PhpSnapshotFormatException("unbalanced calls");
    }
    while (myPendingList.size() > 0) {
      processSubCall(null, myPendingList.pollLast(), 0);
    }
  }

  /**
   * Own time and invocation count add up across calls to the same callable, including calls from
   * other snapshots and files.
   */
  public void callStarted(@NotNull String fileName, @NotNull String functionName, int lineNumber, long ownTime)
    throws PhpSnapshotFormatException {
    if (myCurrentCaller != null) {
      throw new PhpSnapshotFormatException("unbalanced calls");
    }

    String callId = getCallableId(functionName, fileName, lineNumber);
    CallableImpl callee = getOrCreate(fileName, functionName, lineNumber, callId);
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

  /**
   * Example: after A finishes, pending is [A]; a sub-call of B with cost 5 takes A and adds the
   * call B to A with time 5.
   */
  public void processSubCall(long time) throws PhpSnapshotFormatException {
    if (myCurrentCaller == null) {
      throw new PhpSnapshotFormatException("unbalanced calls");
    }
    if (myPendingList.size() == 0) {
      throw new PhpSnapshotFormatException("unbalanced calls");
    }
    processSubCall(myCurrentCaller, myPendingList.pollLast(), time);
  }

  private void processSubCall(@Nullable CallableImpl caller, @NotNull CallableImpl callee, long time) {
    getModel().addCall(caller, callee, time);
  }

  @NotNull
  private Deque<CallableImpl> myPendingList = new LinkedList<>();
  private CallableImpl myCurrentCaller;
}
