/*
 * Builds a profiler model from Zend Debugger data in two passes. First, a callable is registered
 * for each function reported with a nonzero call count, keyed by its numeric id as a string. Then
 * the call trace is replayed as matched call and return events on a stack, recording for each call
 * its total time on the caller-to-callee edge and its own time, which excludes time spent in
 * nested calls. Times arrive as separate second and microsecond parts and are combined into
 * microseconds.
 */
package com.jetbrains.php.profiler.zend;

import com.jetbrains.php.debug.zend.connection.ZendDebuggerConnection;
import com.jetbrains.php.debug.zend.messages.GetCallTraceResponse.CallTraceEvent;
import com.jetbrains.php.debug.zend.messages.GetScriptProfilerInfoResponse;
import com.jetbrains.php.profiler.model.ProfilerModel;
import com.jetbrains.php.profiler.model.impl.CallImpl;
import com.jetbrains.php.profiler.model.impl.CallableImpl;
import com.jetbrains.php.profiler.model.impl.ProfilerModelBuilder;
import com.jetbrains.php.profiler.model.impl.ProfilerModelImpl;

import java.util.Deque;
import java.util.LinkedList;

import org.jetbrains.annotations.NotNull;

public class ZendDebuggerProfilerModelBuilder extends ProfilerModelBuilder {
  @NotNull
  private final ZendDebuggerConnection.ProfilerData myProfilerData;

  public ZendDebuggerProfilerModelBuilder(@NotNull ZendDebuggerConnection.ProfilerData profilerData) {
    super(ZendDebuggerProfilerCallableCreator.INSTANCE);
    myProfilerData = profilerData;
  }

  public ProfilerModel build() {
    final ProfilerModelImpl<CallableImpl, CallImpl> profilerModel = getModel();
    final Deque<CallTraceEvent> callTraceEventStack = new LinkedList<CallTraceEvent>();
    final Deque<Integer> callTimeSStack = new LinkedList<Integer>();
    final Deque<Integer> callTimeMStack = new LinkedList<Integer>();

    for (GetScriptProfilerInfoResponse response : myProfilerData.getScriptProfilerInfoResponses()) {
      final String scriptPath = response.getPath();

      for (GetScriptProfilerInfoResponse.FunctionInfo functionInfo : response.getFunctionInfos()) {
        if (functionInfo.getCalls() != 0) {
          // Functions that were never called get no callable; later lookups by id rely on this
          // pass having registered every function that appears in the trace.
          getOrCreate(scriptPath, functionInfo.getName(), functionInfo.getLine(), String.valueOf(functionInfo.getId()));
        }
      }
    }

    final CallTraceEvent[] callTraceEvents = myProfilerData.getCallTraceResponses().getCallTraceEvents();
    // The stacks hold one seed slot for the top level, so returns from outermost calls have a
    // parent slot to add their time into.
    callTimeMStack.push(0);
    callTimeSStack.push(0);

    for (CallTraceEvent callTraceEvent : callTraceEvents) {
      // Type 1 marks a call; any other type is treated as the return matching the most recent
      // unmatched call.
      if (callTraceEvent.getType() == 1) { // call
        callTraceEventStack.push(callTraceEvent);
        callTimeSStack.push(0);
        callTimeMStack.push(0);
      }
      else { // return
        final CallTraceEvent startEvent = callTraceEventStack.pop();
        final int totalTimeS = callTraceEvent.getTimestampS() - startEvent.getTimestampS();
        // Seconds and microseconds are subtracted separately, so one part can be negative: from 0
        // s 900000 µs to 1 s 100000 µs gives 1 and -800000, which convertTime turns into 200000
        // µs.
        final int totalTimeM = callTraceEvent.getTimestampM() - startEvent.getTimestampM();

        final int currFunctionId = callTraceEvent.getFunctionId();
        assert startEvent.getFunctionId() == currFunctionId;

        final CallableImpl callee = getCallable(String.valueOf(currFunctionId));
        assert callee != null;

        // Own time is total time minus the time already added up from nested calls, e.g. 700000 µs
        // total with 300000 µs in children leaves 400000 µs.
        final int ownTimeM = totalTimeM - callTimeMStack.pop();
        final int ownTimeS = totalTimeS - callTimeSStack.pop();

        profilerModel.addCallee(callee, convertTime(ownTimeS, ownTimeM));

        final CallTraceEvent callStackPeek = callTraceEventStack.peek();
        // After the pop, the top of the stack is the caller; an outermost call has none and is
        // recorded with a null caller.
        final CallableImpl caller = callStackPeek != null ? getCallable(String.valueOf(callStackPeek.getFunctionId())) : null;
        profilerModel.addCall(caller, callee, convertTime(totalTimeS, totalTimeM));

        // This call's total time is added to the parent frame's child-time slot so the parent's
        // own time will exclude it.
        callTimeMStack.push(callTimeMStack.pop() + totalTimeM);
        callTimeSStack.push(callTimeSStack.pop() + totalTimeS);
      }
    }

    return profilerModel;
  }

  /**
   * @param s seconds
   * @param m microseconds
   */
  private static long convertTime(int s, int m) {
    // Combines the two parts into microseconds, e.g. s = 2 and m = 500 give 2000500.
    return 1000000L * s + m;
  }
}
