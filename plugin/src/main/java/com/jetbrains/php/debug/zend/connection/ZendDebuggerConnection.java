/*
 * Runs one Zend debugger session over a pair of byte streams, reading and writing messages as
 * packets through ZendDebugUtil. init must run first: it requires the opening message to be a
 * session start notification and parses its file name, query and mode into a Configuration.
 * getSessionId, getFilePath and initialize all read that Configuration. initialize then requests a
 * protocol version, while evalBoolean and evalString send an EvalRequest and pass the handler's
 * result to the caller's callback. Profiler and coverage results are kept in nullable fields
 * filled through the setters, and ProfilerData can write its profiler responses to a binary
 * stream.
 */
package com.jetbrains.php.debug.zend.connection;

import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.connection.InputReader;
import com.jetbrains.php.debug.connection.OutputWriter;
import com.jetbrains.php.debug.connection.PhpDebugConnection;
import com.jetbrains.php.debug.zend.ZendDebugUtil;
import com.jetbrains.php.debug.zend.handlers.EvalResponseHandler;
import com.jetbrains.php.debug.zend.handlers.ZendDebuggerBooleanEvalResponseHandler;
import com.jetbrains.php.debug.zend.handlers.ZendDebuggerResponseHandler;
import com.jetbrains.php.debug.zend.messages.EvalRequest;
import com.jetbrains.php.debug.zend.messages.GetCallTraceResponse;
import com.jetbrains.php.debug.zend.messages.GetCodeCoverageResponse;
import com.jetbrains.php.debug.zend.messages.GetProfilerInfoResponse;
import com.jetbrains.php.debug.zend.messages.GetScriptProfilerInfoResponse;
import com.jetbrains.php.debug.zend.messages.SessionStartNotification;
import com.jetbrains.php.debug.zend.messages.SetProtocolRequest;
import com.jetbrains.php.debug.zend.messages.SetProtocolResponse;
import com.jetbrains.php.debug.zend.messages.ZendDebugInputMessage;
import com.jetbrains.php.debug.zend.messages.ZendDebugOutputMessage;
import com.jetbrains.php.util.PhpUrlUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ZendDebuggerConnection extends PhpDebugConnection<ZendDebugInputMessage, ZendDebugOutputMessage> {
  /**
   * Assigned only by init, so getConfiguration, getSessionId, getFilePath and initialize need init
   * to have succeeded before they are called.
   */
  @NotNull
  private Configuration myConfiguration;

  /**
   * Stays null until setProfilerData is called, because nothing in this class fills it itself.
   */
  @Nullable
  private ProfilerData myProfilerData = null;

  /**
   * Stays null until setCodeCoverageData is called, like the profiler data.
   */
  @Nullable
  private CodeCoverageData myCodeCoverageData = null;

  public ZendDebuggerConnection(InputStream inputStream, OutputStream outputStream) {
    super(inputStream, outputStream);
  }

  @NotNull
  public Configuration getConfiguration() {
    return myConfiguration;
  }

  @Nullable
  public ProfilerData getProfilerData() {
    return myProfilerData;
  }

  @Nullable
  public CodeCoverageData getCodeCoverageData() {
    return myCodeCoverageData;
  }

  public void setProfilerData(@Nullable ProfilerData profilerData) {
    myProfilerData = profilerData;
  }

  public void setCodeCoverageData(@Nullable CodeCoverageData codeCoverageData) {
    myCodeCoverageData = codeCoverageData;
  }

  @Override
  public void init() throws IOException {
    // MyInputReader never returns null here: a packet that cannot be decoded raises an IOException
    // before the type check runs.
    ZendDebugInputMessage initMessage = myInputReader.read();
    logMessage(initMessage, "<-");
    if (initMessage instanceof SessionStartNotification) {
      final String filename = ((SessionStartNotification)initMessage).getFilename();
      final String query = ((SessionStartNotification)initMessage).getQuery();
      final String mode = ((SessionStartNotification)initMessage).getMode();
      // The notification's file name, query and mode are handed to Configuration.parse unchanged.
      myConfiguration = Configuration.parse(filename, query, mode);
    }
    else {
      // Any other first message ends init with an IOException and leaves the configuration
      // unassigned.
      throw new IOException("");
    }
  }

  @Override
  @NotNull
  public String getSessionId() {
    return myConfiguration.getSessionId();
  }

  @Override
  @NotNull
  public String getFilePath() {
    return myConfiguration.getFileName();
  }

  @Override
  public void startDetach() {
    // The no-argument form passes false for collectInfo.
    startDetach(false);
  }

  public void startDetach(boolean collectInfo) {
    // Detaching is handed to a new ZendDebuggerConnectionDetacher built around this connection,
    // and collectInfo is passed straight through to it.
    ZendDebuggerConnectionDetacher detacher = new ZendDebuggerConnectionDetacher(this, collectInfo);
    detacher.init();
  }

  @Override
  @NotNull
  protected InputReader<ZendDebugInputMessage> createInputReader(InputStream inputStream) {
    return new MyInputReader(inputStream);
  }

  @Override
  @NotNull
  protected OutputWriter<ZendDebugOutputMessage> createOutputWriter(OutputStream outputStream) {
    return new MyOutputWriter(outputStream);
  }

  @Override
  public void evalBoolean(@NotNull String booleanExpression,
                          @NotNull String encoding,
                          @NotNull final PhpDebugProcess.BooleanEvaluateCallback callback) {
    // The handler turns the evaluation response into callback.evaluated with the boolean value, or
    // into callback.errorOccurred when evaluation fails.
    send(new EvalRequest(booleanExpression), new ZendDebuggerBooleanEvalResponseHandler() {
      @Override
      public void onEval(boolean value) {
        callback.evaluated(value);
      }

      @Override
      public void onEvalError() {
        callback.errorOccurred();
      }
    });
  }

  @Override
  public void evalString(@NotNull String expression,
                         @NotNull String encoding,
                         @NotNull final PhpDebugProcess.StringEvaluateCallback callback) {
    // Works like evalBoolean, except that a successful response hands the result string to the
    // callback.
    send(new EvalRequest(expression), new EvalResponseHandler() {
      @Override
      public void onEvalSuccess(@NotNull String result) {
        callback.evaluated(result);
      }

      @Override
      public void onEvalError() {
        callback.errorOccurred();
      }
    });
  }

  @Override
  protected void initialize(@NotNull PhpDebugProcess.InitializeCallback callback) {
    // Delegates to the two-argument form with isExternalConnection set to false.
    initialize(callback, false);
  }

  @Override
  protected void initialize(@NotNull final PhpDebugProcess.InitializeCallback callback, boolean isExternalConnection) {
    final Configuration configuration = getConfiguration();
    final int requiredProtocolVersion;
    // The version sent depends only on the profiler flag. For example, a mode of start_profile=1
    // selects 2006040905, and otherwise 2006040705 is requested.
    if (configuration.isStartProfiler()) {
      requiredProtocolVersion = 2006040905;
    }
    else {
      requiredProtocolVersion = 2006040705;
    }
    send(new SetProtocolRequest(requiredProtocolVersion), new ZendDebuggerResponseHandler<SetProtocolResponse>() {
      @Override
      public void onSuccessResponse(@NotNull SetProtocolResponse message) {
        callback.initialized(false);
      }

      @Override
      public void onErrorResponse(@NotNull SetProtocolResponse message) {
        // The rejection message shows the requested version as decimal text, so the user sees
        // which version was required.
        callback.errorOccurred(PhpBundle.message("debug.zend.cannot.accept.incoming.connection"),
                               PhpBundle.message("debug.zend.required.protocol.version.0.or.higher",
                                                 String.valueOf(requiredProtocolVersion)));
      }
    });
  }

  @Override
  protected void handleClassCastException(@NotNull ClassCastException e) {
    // A response of the wrong type is logged as an error and not rethrown.
    LOG.error("Can not handle debugger response due to wrong response type", e);
  }

  /**
   * Wraps the input stream once, so every read takes the next packet from the same DataInputStream
   * and decodes it into a message.
   */
  private static class MyInputReader implements InputReader<ZendDebugInputMessage> {
    private final DataInputStream myDataInputStream;

    private MyInputReader(InputStream inputStream) {
      myDataInputStream = new DataInputStream(inputStream);
    }

    @Override
    @NotNull
    public ZendDebugInputMessage read() throws IOException {
      final ZendDebugInputMessage message = ZendDebugUtil.readMessage(ZendDebugUtil.readPacket(myDataInputStream));
      if (message != null) {
        return message;
      }
      else {
        throw new IOException("Cannot read input message");
      }
    }
  }

  /**
   * Wraps the output stream once and leaves the encoding of each message to
   * ZendDebugUtil.writeMessage.
   */
  private static class MyOutputWriter implements OutputWriter<ZendDebugOutputMessage> {
    private final DataOutputStream myDataOutputStream;

    private MyOutputWriter(OutputStream outputStream) {
      myDataOutputStream = new DataOutputStream(outputStream);
    }

    @Override
    public void write(ZendDebugOutputMessage output) throws IOException {
      ZendDebugUtil.writeMessage(myDataOutputStream, output);
    }
  }

  /**
   * Holds the settings taken from the session start notification. Its fields are set only inside
   * parse, and the class offers getters only.
   */
  public static class Configuration {
    @NotNull
    private String mySessionId;
    @NotNull
    private String myFileName;
    private boolean myStartProfiler;
    private boolean myDebugCoverage;

    @NotNull
    public String getSessionId() {
      return mySessionId;
    }

    @NotNull
    public String getFileName() {
      return myFileName;
    }

    public boolean isStartProfiler() {
      return myStartProfiler;
    }

    public boolean isDebugCoverage() {
      return myDebugCoverage;
    }

    @NotNull
    public static Configuration parse(@NotNull String fileName, @NotNull String queryString, @NotNull String modeString) {
      final Configuration conf = new Configuration();

      conf.myFileName = fileName;

      final Map<String, String> queryParameters = PhpUrlUtil.parseParameters(queryString);
      final String sessionId = queryParameters.get("debug_session_id");
      // The assert only runs when assertions are enabled. Without them, a query lacking
      // debug_session_id leaves the session id null.
      assert sessionId != null;
      conf.mySessionId = sessionId;

      final Map<String, String> modeParameters = PhpUrlUtil.parseParameters(modeString);
      conf.myStartProfiler = isOptionEnabled(modeParameters, "start_profile");
      // When no start_profile=1 parameter is found, the whole mode string is searched instead. As
      // a result, a mode of start_profile=0 also turns profiling on, because the substring is
      // present.
      if (!conf.myStartProfiler) {
        // mode could be defined in a different way
        conf.myStartProfiler = modeString.contains("start_profile");
      }

      // Coverage is read from the query parameters, not from the mode.
      conf.myDebugCoverage = isOptionEnabled(queryParameters, "debug_coverage");
      return conf;
    }

    private static boolean isOptionEnabled(@NotNull final Map<String, String> parameters, @NotNull final String parameterName) {
      final String parameterValue = parameters.get(parameterName);
      // Only the exact value "1" enables an option. Values such as "true" or "0", or a missing
      // key, all yield false.
      return !StringUtil.isEmpty(parameterValue) && "1".equals(parameterValue);
    }
  }

  /**
   * Groups the overall profiler info, the per-script profiler responses and the call trace for one
   * session. The script array is stored and returned as given, not copied.
   */
  public static class ProfilerData {
    @NotNull
    private final GetProfilerInfoResponse myProfilerInfoResponse;
    @NotNull
    private final GetScriptProfilerInfoResponse[] myScriptProfilerInfoResponses;
    @NotNull
    private final GetCallTraceResponse myCallTraceResponses;

    public ProfilerData(@NotNull final GetProfilerInfoResponse profilerInfoResponse,
                        @NotNull final GetScriptProfilerInfoResponse[] scriptProfilerInfoResponses,
                        @NotNull final GetCallTraceResponse callTraceResponses) {
      myProfilerInfoResponse = profilerInfoResponse;
      myScriptProfilerInfoResponses = scriptProfilerInfoResponses;
      myCallTraceResponses = callTraceResponses;
    }

    @NotNull
    public GetProfilerInfoResponse getProfilerInfoResponse() {
      return myProfilerInfoResponse;
    }

    @NotNull
    public GetScriptProfilerInfoResponse[] getScriptProfilerInfoResponses() {
      return myScriptProfilerInfoResponses;
    }

    @NotNull
    public GetCallTraceResponse getCallTraceResponses() {
      return myCallTraceResponses;
    }

    /**
     * Writes the profile: the overall info, the count and responses of the scripts, then the call
     * trace, each response in the form its deserialize reads (the info's unread int is written as 0).
     */
    public void serialize(@NotNull DataOutputStream out) throws IOException {
      // Each part is written in a fixed order, and every array is preceded by its length, so a
      // reader can size it before reading its elements.
      GetProfilerInfoResponse info = myProfilerInfoResponse;
      out.writeInt(info.getRequestId());
      ZendDebugUtil.writeString(out, info.getRequestUri());
      ZendDebugUtil.writeString(out, info.getQueryParameters());
      ZendDebugUtil.writeString(out, info.getScriptFilePath());
      out.writeInt(info.getSummaryTimeS());
      out.writeInt(info.getSummaryTimeM());
      out.writeInt(0);
      // The script names follow the time fields, with their count written first.
      out.writeInt(info.getScripts().length);
      for (String script : info.getScripts()) {
        ZendDebugUtil.writeString(out, script);
      }
      // This count lets the reader know how many script responses follow. Each response carries
      // its id, its path and a counted list of function entries.
      out.writeInt(myScriptProfilerInfoResponses.length);
      for (GetScriptProfilerInfoResponse response : myScriptProfilerInfoResponses) {
        out.writeInt(response.getRequestId());
        ZendDebugUtil.writeString(out, response.getPath());
        out.writeInt(response.getFunctionInfos().length);
        for (GetScriptProfilerInfoResponse.FunctionInfo function : response.getFunctionInfos()) {
          // Each function entry takes a string followed by seven ints in a fixed order. Reordering
          // them would misalign every field read after them.
          ZendDebugUtil.writeString(out, function.getName());
          out.writeInt(function.getLine());
          out.writeInt(function.getId());
          out.writeInt(function.getOwnTimeS());
          out.writeInt(function.getOwnTimeM());
          out.writeInt(function.getTotalTimeS());
          out.writeInt(function.getTotalTimeM());
          out.writeInt(function.getCalls());
        }
      }
      // The call trace comes last: its request id, its event count, and then five ints per event.
      out.writeInt(myCallTraceResponses.getRequestId());
      out.writeInt(myCallTraceResponses.getCallTraceEvents().length);
      for (GetCallTraceResponse.CallTraceEvent event : myCallTraceResponses.getCallTraceEvents()) {
        out.writeInt(event.getType());
        out.writeInt(event.getLine());
        out.writeInt(event.getFunctionId());
        out.writeInt(event.getTimestampS());
        out.writeInt(event.getTimestampM());
      }
    }
  }

  /**
   * Wraps the code coverage response so that it can be kept on the connection through
   * setCodeCoverageData.
   */
  public static class CodeCoverageData {
    @NotNull
    private final GetCodeCoverageResponse myCodeCoverageResponse;

    public CodeCoverageData(@NotNull final GetCodeCoverageResponse codeCoverageResponse) {
      myCodeCoverageResponse = codeCoverageResponse;
    }

    @NotNull
    public GetCodeCoverageResponse getCodeCoverageResponse() {
      return myCodeCoverageResponse;
    }
  }
}
