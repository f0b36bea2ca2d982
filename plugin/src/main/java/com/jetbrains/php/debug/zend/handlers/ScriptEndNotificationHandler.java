/*
 * Runs when the script ends: it gathers optional results from the debugger and then stops the
 * session through ZendDebuggerDriver. The steps form a chain of asynchronous requests, each sent
 * from the success callback of the step before: profiler summary, profiler info for each script by
 * index, call trace, code coverage, and finally the stop. The profiler and coverage steps are
 * skipped when the connection's configuration does not enable them. The two fields hold partial
 * profiler results between callbacks until the call trace arrives.
 */
package com.jetbrains.php.debug.zend.handlers;

import com.jetbrains.php.debug.connection.InputHandler;
import com.jetbrains.php.debug.zend.connection.ZendDebuggerConnection;
import com.jetbrains.php.debug.zend.debugger.ZendDebuggerDriver;
import com.jetbrains.php.debug.zend.messages.GetCallTraceRequest;
import com.jetbrains.php.debug.zend.messages.GetCallTraceResponse;
import com.jetbrains.php.debug.zend.messages.GetCodeCoverageRequest;
import com.jetbrains.php.debug.zend.messages.GetCodeCoverageResponse;
import com.jetbrains.php.debug.zend.messages.GetProfilerInfoRequest;
import com.jetbrains.php.debug.zend.messages.GetProfilerInfoResponse;
import com.jetbrains.php.debug.zend.messages.GetScriptProfilerInfoRequest;
import com.jetbrains.php.debug.zend.messages.GetScriptProfilerInfoResponse;
import com.jetbrains.php.debug.zend.messages.ScriptEndNotification;

import org.jetbrains.annotations.NotNull;

public class ScriptEndNotificationHandler extends InputHandler<ScriptEndNotification> {
  @NotNull
  private final ZendDebuggerConnection myConnection;

  /**
   * Set in the profiler-info callback and read once the call trace arrives; both fields stay unset
   * when profiling is off.
   */
  private GetProfilerInfoResponse myGetProfilerInfoResponse;
  private GetScriptProfilerInfoResponse[] myGetScriptProfilerInfoResponses;

  public ScriptEndNotificationHandler(@NotNull ZendDebuggerConnection connection) {
    myConnection = connection;
  }

  @Override
  public void onResponse(@NotNull ScriptEndNotification response) {
    collectProfilerInfo(myConnection);
  }

  private void collectProfilerInfo(@NotNull final ZendDebuggerConnection connection) {

    if (connection.getConfiguration().isStartProfiler()) {
      connection.send(new GetProfilerInfoRequest(), new ZendDebuggerResponseHandler<GetProfilerInfoResponse>() {
        public void onSuccessResponse(@NotNull GetProfilerInfoResponse response) {
          myGetProfilerInfoResponse = response;
          // One slot per script reported by the profiler, filled in index order by
          // collectScriptProfilerInfo.
          myGetScriptProfilerInfoResponses = new GetScriptProfilerInfoResponse[response.getScripts().length];
          collectScriptProfilerInfo(connection, response.getScripts().length, 0);
        }
      });
    }
    else {
      collectCodeCoverage(connection);
    }
  }

  /**
   * Recursion through callbacks walks curr from 0 up to length: with 2 scripts it requests index
   * 0, then 1, and at curr 2 asks for the call trace; with 0 scripts it goes straight to the call
   * trace.
   */
  private void collectScriptProfilerInfo(@NotNull final ZendDebuggerConnection connection, final int length, final int curr) {
    if (curr == length) {
      connection.send(new GetCallTraceRequest(), new ZendDebuggerResponseHandler<GetCallTraceResponse>() {
        public void onSuccessResponse(@NotNull GetCallTraceResponse response) {
          // All profiler parts are stored together on the connection before coverage is collected.
          connection.setProfilerData(new ZendDebuggerConnection.ProfilerData(myGetProfilerInfoResponse, myGetScriptProfilerInfoResponses, response));
          collectCodeCoverage(connection);
        }
      });
    }
    else {
      connection.send(new GetScriptProfilerInfoRequest(curr), new ZendDebuggerResponseHandler<GetScriptProfilerInfoResponse>() {
        public void onSuccessResponse(@NotNull GetScriptProfilerInfoResponse response) {
          myGetScriptProfilerInfoResponses[curr] = response;
          collectScriptProfilerInfo(connection, length, curr + 1);
        }
      });
    }
  }

  private static void collectCodeCoverage(@NotNull final ZendDebuggerConnection connection) {
    if (connection.getConfiguration().isDebugCoverage()) {
      connection.send(new GetCodeCoverageRequest(), new ZendDebuggerResponseHandler<GetCodeCoverageResponse>() {
        public void onSuccessResponse(@NotNull GetCodeCoverageResponse response) {
          connection.setCodeCoverageData(new ZendDebuggerConnection.CodeCoverageData(response));
          // Stopping waits until the coverage data is stored on the connection.
          close(connection);
        }
      });
    }
    else {
      close(connection);
    }
  }

  private static void close(@NotNull ZendDebuggerConnection connection) {
    ZendDebuggerDriver.INSTANCE.stop(connection);
  }
}
