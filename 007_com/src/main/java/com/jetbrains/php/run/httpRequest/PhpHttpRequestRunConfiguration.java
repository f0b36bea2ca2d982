/*
 * Sends one HTTP GET or POST to a configured PHP server and prints the response body in an IDE
 * console. getState validates the settings and returns a state whose execute creates a process
 * handler and console and hands them to doExecute. doExecute builds the request through
 * createHttpMethod, which resolves the server's host, port and path into a URL and appends the
 * merged query string. It then performs the request on a pooled thread. The worker's finally block
 * releases the connection, closes the client and detaches the handler, and every failure is
 * written to the handler as stderr text through showError.
 */
package com.jetbrains.php.run.httpRequest;

import com.intellij.execution.DefaultExecutionResult;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.configurations.RuntimeConfigurationWarning;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.impl.ConsoleViewUtil;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.ide.highlighter.HtmlFileType;
import com.intellij.ide.highlighter.XmlFileType;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypes;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.encoding.EncodingProjectManager;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Property;
import com.intellij.xdebugger.DefaultDebugProcessHandler;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.servers.PhpServer;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.run.PhpHttpRequestSettings;
import com.jetbrains.php.run.PhpRunConfiguration;
import com.jetbrains.php.run.PhpRunUtil;
import com.jetbrains.php.util.PhpUrlUtil;
import com.jetbrains.php.util.QueryString;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClients;
import org.jetbrains.annotations.NotNull;

public class PhpHttpRequestRunConfiguration extends PhpRunConfiguration<PhpHttpRequestRunConfiguration.Settings> {
  /**
   * Persisted settings of the HTTP request run configuration.
   */
  public static class Settings {
    /**
     * The path defaults to "/" and the server name stays null until one is chosen; both are
     * combined with the server's host and port when a URL is built.
     */
    private String myUrl = "/";
    private String myServerName = null;
    private PhpHttpRequestSettings myHttpRequestSettings = new PhpHttpRequestSettings();

    @Attribute("server_name")
    public String getServerName() {
      return myServerName;
    }

    public void setServerName(String serverName) {
      myServerName = serverName;
    }

    @Attribute("url")
    public String getUrl() {
      return myUrl;
    }

    public void setUrl(String startUrl) {
      myUrl = startUrl;
    }

    /**
     * With surroundWithTag set to false, the XML serializer writes the request settings' own
     * fields straight into this configuration's element instead of wrapping them in a separate
     * tag.
     */
    @Property(surroundWithTag = false)
    @NotNull
    public PhpHttpRequestSettings getHttpRequestSettings() {
      return myHttpRequestSettings;
    }

    public void setHttpRequestSettings(@NotNull PhpHttpRequestSettings httpRequestSettings) {
      myHttpRequestSettings = httpRequestSettings;
    }
  }

  public PhpHttpRequestRunConfiguration(@NotNull Project project, ConfigurationFactory factory, String name) {
    super(project, factory, name);
  }

  @Override
  @NotNull
  protected Settings createSettings() {
    return new Settings();
  }

  @NotNull
  public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
    return new PhpHttpRequestRunConfigurationEditor(getProject());
  }

  @Override
  public RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment env) throws ExecutionException {

    // Warnings such as a missing host or a malformed URL do not stop the run, but errors such as a
    // query string that starts with "?" abort it as an ExecutionException carrying the same
    // message.
    try {
      checkConfiguration();
    } catch (RuntimeConfigurationWarning e) {
      // ignore
    } catch (RuntimeConfigurationException e) {
      throw new ExecutionException(e.getMessage());
    }


    return new RunProfileState() {
      @Override
      public ExecutionResult execute(Executor executor, @NotNull ProgramRunner runner) throws ExecutionException {
        ProcessHandler processHandler = new DefaultDebugProcessHandler();
        ConsoleViewImpl console = new ConsoleViewImpl(getProject(), true);
        // A normal run passes an empty extra query string, so only the query string stored in the
        // settings reaches the URL.
        return doExecute(processHandler, console, QueryString.empty());
      }
    };
  }

  @NotNull
  public ExecutionResult doExecute(@NotNull final ProcessHandler processHandler, @NotNull final ConsoleViewImpl console, @NotNull QueryString queryString) {
    // The console is attached before the request is scheduled, so error text that the worker emits
    // to the handler is shown.
    console.attachToProcess(processHandler);
    final HttpClient httpClient = HttpClients.createDefault();

    try {
      final HttpRequestBase httpMethod = createHttpMethod(queryString);
      // pool execution
      Application application = ApplicationManager.getApplication();
      // The request runs off the calling thread: doExecute returns the execution result at once
      // while the worker fills the console later.
      application.executeOnPooledThread(new Runnable() {
        @Override
        public void run() {
          try {
            HttpResponse response = httpClient.execute(httpMethod);
            try {
              HttpEntity entity = response.getEntity();
              InputStream body = entity == null ? null : entity.getContent();

              // no response body
              if (body == null) {
                showError(processHandler, httpMethod, PhpBundle.message("PhpHttpRequestRunConfiguration.error.fetch.result"));
                return;
              }

              long contentLength = entity.getContentLength();

              // An empty body with a non-200 status is reported using the reason phrase, while an
              // empty 200 response falls through and prints nothing. An unknown length (-1) is
              // read normally.
              if (contentLength == 0L) {
                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() != 200) {
                  showError(processHandler, httpMethod, statusLine.getReasonPhrase());
                  return;
                }
              }

              // read data
              String defaultEncoding = EncodingProjectManager.getInstance(getProject()).getDefaultCharsetName();
              InputStreamReader reader = new InputStreamReader(body, defaultEncoding);
              char buffer[] = new char[4 * 1024];
              StringBuilder output = new StringBuilder();

              int len;
              // The body is read in 4K-character chunks until end of stream, and the whole text is
              // buffered before it is printed.
              while ((len = reader.read(buffer)) != -1) {
                output.append(new String(buffer, 0, len));
              }

              FileType fileType = getOutputFileType(response);
              ConsoleViewUtil.printAsFileType(console, output.toString(), fileType);
            } catch (IOException e) {
              showError(processHandler, httpMethod, e.getMessage());
            }
          } catch (Exception e) {
            showError(processHandler, httpMethod, e.getMessage());
          } finally {
            // This runs on success and on every failure path inside the worker, so the connection,
            // client and handler are released exactly once per run.
            httpMethod.releaseConnection();
            HttpClientUtils.closeQuietly(httpClient);
            processHandler.detachProcess();
          }
        }
      });
    } catch (ConfigurationException e) {
      // A configuration error is thrown before any thread starts, so cleanup happens here instead
      // of in the worker. The returned result still wraps the console, which now shows the error.
      showError(processHandler, PhpBundle.message("PhpHttpRequestRunConfiguration.error.server.configuration", e.getMessage()));
      HttpClientUtils.closeQuietly(httpClient);
      processHandler.detachProcess();
    }

    return new DefaultExecutionResult(console, processHandler);
  }

  @NotNull
  private static FileType getOutputFileType(@NotNull HttpResponse response) {
    // Only text/html and text/xml get highlighting. For example, "text/html" becomes "html" after
    // the prefix is stripped and maps to HTML, while "application/json" is not a text type and
    // stays plain text.
    FileType result = FileTypes.PLAIN_TEXT;
    ContentType contentType = ContentType.getOrDefault(response.getEntity());
    if (contentType != null) {
      String mimeType = contentType.getMimeType();
      if (StringUtil.isNotEmpty(mimeType) && mimeType.startsWith("text/")) {
        mimeType = mimeType.substring("text/".length());
        if (mimeType.startsWith("html")) {
          result = HtmlFileType.INSTANCE;
        }
        else if (mimeType.startsWith("xml")) {
          result = XmlFileType.INSTANCE;
        }
      }
    }
    return result;
  }

  private static void showError(@NotNull ProcessHandler processHandler, @NotNull HttpRequestBase httpMethod, @NotNull String message) {
    // Prefixes the detail with the request URI, so the user sees which address failed.
    showError(processHandler, PhpBundle.message("error.cannot.connect.to.0.1", httpMethod.getURI().toString(), message));
  }

  private static void showError(@NotNull ProcessHandler processHandler, @NotNull String message) {
    processHandler.notifyTextAvailable(message, ProcessOutputTypes.STDERR);
  }

  @NotNull
  private HttpRequestBase createHttpMethod(@NotNull QueryString queryString) throws ConfigurationException {
    Settings settings = getSettings();

    // The server is looked up by the name stored in the settings, and an unknown or null name
    // results in a configuration error.
    PhpServer server = PhpProjectConfigurationFacade.getInstance(getProject()).findServer(settings.getServerName());
    if (server == null) {
      throw new ConfigurationException(PhpBundle.message("PhpHttpRequestRunConfiguration.error.server.is.not.specified", settings.getServerName()));
    }

    String host = server.getHost();
    if (StringUtil.isEmpty(host)) {
      throw new ConfigurationException(PhpBundle.message("PhpHttpRequestRunConfiguration.error.host.is.not.specified", settings.getServerName()));
    }
    String startUrl = PhpDebugUtil.createUrl(host, server.getPort(), "http", settings.getUrl());

    // The merged string is appended with "&" if the base URL already contains "?" and with "?"
    // otherwise. For example, a path "index.php?x=1" gets "&" before the joined parameters.
    QueryString customQueryString = QueryString.parse(settings.getHttpRequestSettings().getQueryString());
    String fullQueryString = PhpUrlUtil.joinQueryString(customQueryString.toString(), queryString);
    if (StringUtil.isNotEmpty(fullQueryString)) {
      startUrl += startUrl.contains("?") ? "&" : "?";
      startUrl += fullQueryString;
    }

    // The HttpGet and HttpPost constructors reject a URI that cannot be parsed with
    // IllegalArgumentException, which is reported here as a URL configuration error.
    try {
      PhpHttpRequestSettings.RequestMethod requestMethod = settings.getHttpRequestSettings().getRequestMethod();
      switch (requestMethod) {
        case POST:
          HttpPost postMethod = new HttpPost(startUrl);
          // The POST body is always encoded as UTF-8, independently of the project charset used to
          // decode the response.
          postMethod.setEntity(new StringEntity(settings.getHttpRequestSettings().getRequestBody(), "UTF-8"));
          return postMethod;
        default:
          return new HttpGet(startUrl);
      }
    }
    catch (IllegalArgumentException e) {
      throw new ConfigurationException(PhpBundle.message("PhpHttpRequestRunConfiguration.error.url.is.not.specified", settings.getServerName()));
    }
  }

  @Override
  public void checkConfiguration() throws RuntimeConfigurationException {
    Settings settings = getSettings();
    String serverName = settings.getServerName();
    PhpServer server = PhpRunUtil.checkServerConfigurationByServerName(getProject(), serverName);

    String startUrl = settings.getUrl();
    String host = server.getHost();
    if (StringUtil.isEmpty(host)) {
      throw new RuntimeConfigurationWarning(PhpBundle.message("PhpHttpRequestRunConfiguration.error.host.is.not.specified", settings.getServerName()));
    }

    startUrl = PhpDebugUtil.createUrl(host, server.getPort(), "http", startUrl);
    try {
      // The request is built only to test whether the URL parses and is then discarded.
      new HttpGet(startUrl);
    } catch (IllegalArgumentException e) {
      throw new RuntimeConfigurationWarning(PhpBundle.message("PhpWebAppRunConfigurationEditor.malformed.start.url", startUrl));
    } catch (IllegalStateException e) {
      throw new RuntimeConfigurationWarning(e.getMessage());
    }

    String queryString = settings.getHttpRequestSettings().getQueryString();
    // This check comes last, so host and URL warnings take precedence over it; it is an error
    // rather than a warning, so getState refuses to run.
    if (queryString.startsWith("?")) {
      throw new RuntimeConfigurationError("Query string cannot start with ?");
    }
  }
}
