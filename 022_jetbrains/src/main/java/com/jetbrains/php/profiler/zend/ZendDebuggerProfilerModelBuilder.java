/*
 * Builds a call-graph profiler model from captured Zend debugger profiler data. First it creates
 * one callable for each function that was called at least once, keyed by its numeric id as a
 * string. Then it replays the call trace on a stack, pairing each exit with the latest entry and
 * recording the function's own time and the caller-to-callee total time.
 */
package com.jetbrains.php.profiler.zend;

import com.jetbrains.php.debug.zend.connection.ZendDebuggerConnection;
import com.jetbrains.php.debug.zend.messages.GetCallTraceResponse;
import com.jetbrains.php.debug.zend.messages.GetScriptProfilerInfoResponse;
import com.jetbrains.php.profiler.model.ProfilerModel;
import com.jetbrains.php.profiler.model.impl.CallableImpl;
import com.jetbrains.php.profiler.model.impl.ProfilerModelBuilder;

import java.util.Deque;
import java.util.LinkedList;

import org.jetbrains.annotations.NotNull;

public class ZendDebuggerProfilerModelBuilder extends ProfilerModelBuilder {
  @NotNull private final ZendDebuggerConnection.ProfilerData myProfilerData;

  public ZendDebuggerProfilerModelBuilder(@NotNull ZendDebuggerConnection.ProfilerData profilerData) {
    super(ZendDebuggerProfilerCallableCreator.INSTANCE);
    myProfilerData = profilerData;
    myModel = new ZendProfilerModel();
  }

  public ProfilerModel build() {
    ProfilerModel profilerModel = myModel;
    Deque<GetCallTraceResponse.CallTraceEvent> callTraceEventStack = new LinkedList<GetCallTraceResponse.CallTraceEvent>();
    // Each open frame has a seconds and a sub-second accumulator for the total time of children
    // that have already exited; the two stacks are pushed and popped together.
    Deque<Integer> callTimeSStack = new LinkedList<Integer>();
    Deque<Integer> callTimeMStack = new LinkedList<Integer>();
    // initialize the callables
    for (GetScriptProfilerInfoResponse response : myProfilerData.getScriptProfilerInfoResponses()) {
      String scriptPath = response.getPath();
      for (GetScriptProfilerInfoResponse.FunctionInfo functionInfo : response.getFunctionInfos()) {
        // Functions that were never called get no callable, so a trace exit naming such an id
        // would fail the callee assertion below.
        if (functionInfo.getCalls() != 0) {
          getOrCreate(scriptPath, functionInfo.getName(), functionInfo.getLine(), String.valueOf(functionInfo.getId()));
        }
      }
    }
    // process the call trace
    GetCallTraceResponse.CallTraceEvent[] callTraceEvents = myProfilerData.getCallTraceResponses().getCallTraceEvents();
    // Root accumulators let an exit from a top-level call add its total somewhere.
    callTimeMStack.push(0);
    callTimeSStack.push(0);
    for (GetCallTraceResponse.CallTraceEvent callTraceEvent : callTraceEvents) {
      // type 1 marks a function entry, anything else an exit
      if (callTraceEvent.getType() == 1) {
        callTraceEventStack.push(callTraceEvent);
        callTimeSStack.push(0);
        callTimeMStack.push(0);
      }
      else {
        GetCallTraceResponse.CallTraceEvent startEvent = callTraceEventStack.pop();
        int totalTimeS = callTraceEvent.getTimestampS() - startEvent.getTimestampS();
        int totalTimeM = callTraceEvent.getTimestampM() - startEvent.getTimestampM();
        int currFunctionId = callTraceEvent.getFunctionId();
        assert startEvent.getFunctionId() == currFunctionId;
        CallableImpl callee = getCallable(String.valueOf(currFunctionId));
        assert callee != null;
        // Own time is the total minus the time spent in children; a total of 10 with children
        // summing to 3 gives 7.
        int ownTimeM = totalTimeM - callTimeMStack.pop();
        int ownTimeS = totalTimeS - callTimeSStack.pop();
        profilerModel.addCallee(callee, convertTime(ownTimeS, ownTimeM));

        GetCallTraceResponse.CallTraceEvent callStackPeek = callTraceEventStack.peek();
        // After the pop, the stack top is the enclosing call, so it is the caller; an empty stack
        // means a top-level call, recorded with a null caller.
        CallableImpl caller = callStackPeek != null ? getCallable(String.valueOf(callStackPeek.getFunctionId())) : null;
        profilerModel.addCall(caller, callee, convertTime(totalTimeS, totalTimeM));

        // Adds this call's total to the parent frame's accumulators, which are on top once this
        // frame's own accumulators have been popped.
        callTimeMStack.push(callTimeMStack.pop() + totalTimeM);
        callTimeSStack.push(callTimeSStack.pop() + totalTimeS);
      }
    }
    return profilerModel;
  }

  private static long convertTime(int seconds, int milliseconds) {
    // Seconds are scaled by 1000000 before the second part is added, so a negative part from a
    // borrow still combines correctly, for example (1, -200) gives 999800.
    return seconds * 1000000l + milliseconds;
  }
}
