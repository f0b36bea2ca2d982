/*
 * Runs a single HTTP GET or POST against a configured PHP server and shows the response in a
 * console. Settings holds the server name, the relative URL and the request settings, and is
 * serialized to XML through its annotations. getState validates with checkConfiguration and
 * returns a state that calls doExecute with an empty query; the debug runner calls doExecute
 * directly with its debug query instead. createHttpMethod builds the request from the settings and
 * appends that extra query. Request failures are printed to the console as errors, not thrown.
 */
package com.jetbrains.php.run.httpRequest;

import com.intellij.execution.DefaultExecutionResult;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationPerRunnerSettings;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.configurations.RuntimeConfigurationWarning;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.ide.highlighter.HtmlFileType;
import com.intellij.ide.highlighter.XmlFileType;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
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
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.jetbrains.annotations.NotNull;

public class PhpHttpRequestRunConfiguration extends PhpRunConfiguration<PhpHttpRequestRunConfiguration.Settings> {
  private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.run.httpRequest.PhpHttpRequestRunConfiguration");

  public static class Settings {
    /**
     * Path relative to the server root; defaults to the root "/".
     */
    private String myUrl = "/";
    /**
     * Null until a server is chosen; checkConfiguration and createHttpMethod look the server up by
     * this name.
     */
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
     * With surroundWithTag off, the request settings' own properties are written straight into the
     * configuration element rather than inside a nested tag.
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

  public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
    return new PhpHttpRequestRunConfigurationEditor(getProject());
  }


  /**
   * Warnings are swallowed so only errors block a run; for example a malformed start URL still
   * runs, but a query string starting with "?" does not.
   */
  public RunProfileState getState(@NotNull Executor executor, @NotNull final ExecutionEnvironment env) throws ExecutionException {
    try {
      checkConfiguration();
    }
    catch (RuntimeConfigurationWarning ignore) {
    }
    catch (RuntimeConfigurationException e) {
      throw new ExecutionException(e.getMessage());
    }

    return new RunProfileState() {
          @Override
          public ExecutionResult execute(Executor executor, @NotNull ProgramRunner runner) throws ExecutionException {

            final ProcessHandler processHandler = new DefaultDebugProcessHandler();
            final ConsoleViewImpl console = new ConsoleViewImpl(getProject(), true);

            // A plain run adds no extra query parameters; only the settings' own query string is
            // sent.
            return doExecute(processHandler, console, QueryString.empty());
          }

          public RunnerSettings getRunnerSettings() {
            return env.getRunnerSettings();
          }

          public ConfigurationPerRunnerSettings getConfigurationSettings() {
            return env.getConfigurationSettings();
          }
        };
  }

  /**
   * Runs synchronously on the calling thread and returns only after the response is read or the
   * request fails. The console is attached first so error text sent through the handler reaches
   * it.
   */
  public ExecutionResult doExecute(@NotNull final ProcessHandler processHandler, @NotNull ConsoleViewImpl console, @NotNull QueryString queryString) {
    final HttpClient httpClient = new HttpClient();
    final HttpMethod httpMethod = createHttpMethod(queryString);
    console.attachToProcess(processHandler);

    try {
      // Protocol errors (HttpException) and I/O errors are both reported as STDERR text naming the
      // request URI; if the URI itself cannot be rendered, the message is dropped.
      httpClient.executeMethod(httpMethod);
      try {
        String responseBody = httpMethod.getResponseBodyAsString();
        Header contentTypeHeader = httpMethod.getResponseHeader("Content-type");
        String value = contentTypeHeader != null ? contentTypeHeader.getValue() : null;

        // Picks console highlighting from the Content-type header: "text/html; charset=UTF-8"
        // loses "text/" to become "html; charset=UTF-8" and maps to HTML, "text/xml" maps to XML,
        // and anything else, such as "application/json" or a missing header, leaves the file type
        // null.
        FileType fileType = null;
        if (value != null && value.startsWith("text/")) {
          value = value.substring(5);
          if (value.startsWith("html")) {
            fileType = HtmlFileType.INSTANCE;
          }
          else if (value.startsWith("xml")) {
            fileType = XmlFileType.INSTANCE;
          }
        }
        console.setFileType(fileType);
        // The body is printed whole in the USER_INPUT style, with no status line or headers.
        console.print(responseBody, ConsoleViewContentType.USER_INPUT);
      }
      catch (IOException e) {
        // Reached when the request succeeded but reading the body failed; the report uses the same
        // message as a connection failure.
        try {
          processHandler.notifyTextAvailable(PhpBundle.message("error.cannot.connect.to.0.1", httpMethod.getURI().getURI(), e.getMessage()), ProcessOutputTypes.STDERR);
        }
        catch (URIException e1) {
          //ignore
        }
      }
    }
    catch (HttpException e) {
      try {
        processHandler.notifyTextAvailable(PhpBundle.message("error.cannot.connect.to.0.1", httpMethod.getURI().getURI(), e.getMessage()), ProcessOutputTypes.STDERR);
      }
      catch (URIException e1) {
        //ignore
      }
    }
    catch (IOException e) {
      try {
        processHandler.notifyTextAvailable(PhpBundle.message("error.cannot.connect.to.0.1", httpMethod.getURI().getURI(), e.getMessage()), ProcessOutputTypes.STDERR);
      }
      catch (URIException e1) {
        //ignore
      }
    }
    finally {
      // Runs on every path: the connection is returned and the handler is detached, which is the
      // end-of-run signal listeners wait for.
      httpMethod.releaseConnection();
      processHandler.detachProcess();
    }

    // Returned even after a failure; errors are visible only in the console.
    return new DefaultExecutionResult(console, processHandler);
  }

  private HttpMethod createHttpMethod(@NotNull QueryString queryString) {
    Settings settings = getSettings();
    PhpServer server = PhpProjectConfigurationFacade.getInstance(getProject()).findServer(settings.getServerName());

    String host = server.getHost();
    // Always uses the http scheme with the server's host and port plus the configured path.
    String url = PhpDebugUtil.createUrl(host, server.getPort(), "http", settings.getUrl());

    PhpHttpRequestSettings.RequestMethod requestMethod = settings.getHttpRequestSettings().getRequestMethod();
    HttpMethod httpMethod;
    // Only POST gets its own branch; every other request method falls through to GET.
    switch (requestMethod) {
      case POST:
        httpMethod = new PostMethod(url);
        try {
          String requestBody = settings.getHttpRequestSettings().getRequestBody();
          // The configured body is sent as form-urlencoded UTF-8 text.
          StringRequestEntity entity = new StringRequestEntity(requestBody, "application/x-www-form-urlencoded", "UTF-8");
          ((PostMethod)httpMethod).setRequestEntity(entity);
        }
        catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }
        break;
      default:
        httpMethod = new GetMethod(url);
        break;
    }

    // Merges the configured query string with the extra one; on a plain run the extra one is
    // empty, and on a debug run it carries the debug parameters.
    httpMethod.setQueryString(PhpUrlUtil.joinQueryString(settings.getHttpRequestSettings().getQueryString(), queryString));
    return httpMethod;
  }

  @Override
  public void checkConfiguration() throws RuntimeConfigurationException {
    PhpHttpRequestRunConfiguration.Settings settings = getSettings();

    String serverName = settings.getServerName();
    // The server is resolved through PhpRunUtil by name, and its host and port are then read
    // directly from the result.
    PhpServer server = PhpRunUtil.checkServerConfigurationByServerName(getProject(), serverName);

    String startUrl = settings.getUrl();

    String host = server.getHost();
    String fullStartUrl = PhpDebugUtil.createUrl(host, server.getPort(), "http", startUrl);

    // A malformed URL is only a warning, so getState lets the run go ahead anyway.
    try {
      // only validates the URL syntax
      new URL(fullStartUrl);
    }
    catch (MalformedURLException e) {
      throw new RuntimeConfigurationWarning(PhpBundle.message("PhpWebAppRunConfigurationEditor.malformed.start.url", fullStartUrl));
    }

    String queryString = settings.getHttpRequestSettings().getQueryString();
    // A leading "?" is an error that blocks the run: "?a=1" is rejected, while "a=1" passes.
    if (queryString.startsWith("?")) {
      throw new RuntimeConfigurationError("Query string cannot start with ?");
    }
  }
}
