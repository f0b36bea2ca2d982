/*
 * Sends one HTTP GET or POST request to a PHP server chosen by name in the project settings, and
 * shows the response in a run console. getState validates the settings through checkConfiguration,
 * then returns a state whose execute creates a process handler and console and calls doExecute.
 * doExecute builds the request through createHttpMethod, which resolves the server, host, URL,
 * charset, body and merged query string. It then runs the request on a pooled thread and prints
 * the highlighted body or an error to STDERR. Settings holds the server name, the server-relative
 * URL and the request settings, stored as XML.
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
import java.io.UnsupportedEncodingException;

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

  public PhpHttpRequestRunConfiguration(@NotNull final Project project, final ConfigurationFactory factory, final String name) {
    super(project, factory, name);
  }

  /**
   * Fresh settings start with URL "/" and no server name, so checkConfiguration and
   * createHttpMethod have no server to resolve until one is set.
   */
  @NotNull
  protected Settings createTypedSettings() {
    return new Settings();
  }

  @NotNull
  public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
    return new PhpHttpRequestRunConfigurationEditor(getProject());
  }

  /**
   * Warnings such as an empty host or a malformed URL still let the run start, while other
   * configuration exceptions abort it. The warning catch must come before the general one because
   * RuntimeConfigurationWarning is a subtype of RuntimeConfigurationException.
   */
  @Override
  public RunProfileState getState(@NotNull final Executor executor, @NotNull final ExecutionEnvironment env)
    throws ExecutionException {

    try {
      checkConfiguration();
    }
    catch (RuntimeConfigurationWarning ignored) {
      // just a warning
    }
    catch (RuntimeConfigurationException e) {
      throw new ExecutionException(e.getMessage());
    }

    return new RunProfileState() {
      public ExecutionResult execute(final Executor executor, @NotNull final ProgramRunner runner) throws ExecutionException {
        final ProcessHandler processHandler = new DefaultDebugProcessHandler();
        final ConsoleViewImpl console = new ConsoleViewImpl(getProject(), true);
        // An empty QueryString means only the query string stored in the settings is sent.
        return doExecute(processHandler, console, QueryString.empty());
      }
    };
  }

  /**
   * Returns as soon as the request is scheduled, so the result holds a console that fills in
   * later. The queryString parameters are appended to the configured ones by createHttpMethod.
   */
  @NotNull
  public ExecutionResult doExecute(@NotNull final ProcessHandler processHandler,
                                   @NotNull final ConsoleViewImpl console,
                                   @NotNull final QueryString queryString) {
    // The console is attached before any text is sent to the handler, so early error messages are
    // not lost.
    console.attachToProcess(processHandler);
    final HttpClient httpClient = new HttpClient();
    try {
      final HttpMethod httpMethod = createHttpMethod(queryString);
      // The request and the wait for the response run on a pooled thread, so the caller is not
      // blocked by network I/O.
      ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
        public void run() {
          try {
            httpClient.executeMethod(httpMethod);
            try {
              final String response = httpMethod.getResponseBodyAsString();
              // A null body counts as a failed fetch and is reported on STDERR with the request
              // URI.
              if (response != null) {
                final FileType outputFileType = getOutputFileType(httpMethod);
                ConsoleViewUtil.printAsFileType(console, response, outputFileType);
              }
              else {
                processHandler.notifyTextAvailable(PhpBundle
                                                     .message("error.cannot.connect.to.0.1", httpMethod.getURI().getURI(),
                                                              PhpBundle.message("PhpHttpRequestRunConfiguration.error.fetch.result")),
                                                   ProcessOutputTypes.STDERR);
              }
            }
            catch (IOException e) {
              // Reading the body failed after the request was sent. If the URI cannot be rendered
              // for the message, nothing is printed.
              try {
                processHandler
                  .notifyTextAvailable(PhpBundle.message("error.cannot.connect.to.0.1", httpMethod.getURI().getURI(), e.getMessage()),
                                       ProcessOutputTypes.STDERR);
              }
              catch (URIException ignored) {
              }
            }
          }

          catch (IllegalArgumentException e) {
            try {
              processHandler
                .notifyTextAvailable(PhpBundle.message("error.cannot.connect.to.0.1", httpMethod.getURI().getURI(), e.getMessage()),
                                     ProcessOutputTypes.STDERR);
            }
            catch (URIException ignored) {
            }
          }
          catch (HttpException e) {
            try {
              processHandler
                .notifyTextAvailable(PhpBundle.message("error.cannot.connect.to.0.1", httpMethod.getURI().getURI(), e.getMessage()),
                                     ProcessOutputTypes.STDERR);
            }
            catch (URIException ignored) {
            }
          }
          catch (IOException e) {
            try {
              processHandler
                .notifyTextAvailable(PhpBundle.message("error.cannot.connect.to.0.1", httpMethod.getURI().getURI(), e.getMessage()),
                                     ProcessOutputTypes.STDERR);
            }
            catch (URIException ignored) {
            }
          }
          finally {
            // The connection is released and the handler detached once the request has finished,
            // whether it succeeded or not, so the run ends and shows as finished.
            httpMethod.releaseConnection();
            processHandler.detachProcess();
          }
        }
      });
    }
    catch (ConfigurationException e) {
      // The request could not be built, so nothing was sent; the message is printed and the
      // handler detached at once, because no pooled task will do it.
      processHandler.notifyTextAvailable(PhpBundle.message("PhpHttpRequestRunConfiguration.error.server.configuration", e.getMessage()),
                                         ProcessOutputTypes.STDERR);
      processHandler.detachProcess();
    }

    return new DefaultExecutionResult(console, processHandler);
  }

  @NotNull
  private static FileType getOutputFileType(@NotNull final HttpMethod httpMethod) {
    // Example: "text/html; charset=UTF-8" gives "html; charset=UTF-8" after substring(5), so HTML
    // highlighting is used. "text/xml" selects XML, while "application/json" or a missing header
    // falls back to plain text.
    final Header contentTypeHeader = httpMethod.getResponseHeader("Content-type");
    FileType outputFileType = FileTypes.PLAIN_TEXT;
    if (contentTypeHeader != null) {
      final String contentType = contentTypeHeader.getValue();

      if (StringUtil.isNotEmpty(contentType) && contentType.startsWith("text/")) {
        final String type = contentType.substring(5);
        if (type.startsWith("html")) {
          outputFileType = HtmlFileType.INSTANCE;
        }
        else if (type.startsWith("xml")) {
          outputFileType = XmlFileType.INSTANCE;
        }
      }
    }
    return outputFileType;
  }

  @NotNull
  private HttpMethod createHttpMethod(@NotNull final QueryString queryString) throws ConfigurationException {
    final Settings settings = getSettings();
    // An unknown or null server name yields no server and aborts with a ConfigurationException,
    // which doExecute prints to the console.
    final PhpServer server = PhpProjectConfigurationFacade.getInstance(getProject()).findServer(settings.getServerName());
    if (server == null) {
      throw new ConfigurationException(PhpBundle.message("PhpHttpRequestRunConfiguration.error.server.is.not.specified", settings.getServerName()));
    }
    final String host = server.getHost();

    // An empty host is only a warning in checkConfiguration, but here it stops the request,
    // because no URL can be built without a host.
    if (StringUtil.isEmpty(host)) {
      throw new ConfigurationException(PhpBundle.message("PhpHttpRequestRunConfiguration.error.host.is.not.specified", settings.getServerName()));
    }
    // The project's default charset becomes the content charset for both GET and POST.
    final String defaultEncoding = EncodingProjectManager.getInstance(getProject()).getDefaultCharsetName();
    // The server host and port, the fixed "http" scheme and the relative URL from the settings are
    // combined into the absolute request URL.
    final String url = PhpDebugUtil.createUrl(host, server.getPort(), "http", settings.getUrl());
    try {
      final HttpMethod httpMethod;
      switch (settings.getHttpRequestSettings().getRequestMethod()) {
        case POST:
          final PostMethod postMethod = new PostMethod(url);
          postMethod.getParams().setContentCharset(defaultEncoding);
          try {
            final String requestBody = settings.getHttpRequestSettings().getRequestBody();
            // The body is always declared form-urlencoded and encoded as UTF-8, whatever the
            // project charset. An unsupported-encoding failure is rethrown as a configuration
            // error.
            final StringRequestEntity requestEntity = new StringRequestEntity(requestBody, "application/x-www-form-urlencoded", "UTF-8");
            postMethod.setRequestEntity(requestEntity);
          }
          catch (UnsupportedEncodingException e) {
            throw new ConfigurationException(e.getMessage());
          }
          httpMethod = postMethod;

          break;

        // Every request method other than POST is sent as a GET.
        default:
          httpMethod = new GetMethod(url);
          httpMethod.getParams().setContentCharset(defaultEncoding);
          break;
      }
      // The configured query string is parsed, then joined with the caller's extra parameters
      // before it is set on the method.
      final QueryString customQueryString = QueryString.parse(settings.getHttpRequestSettings().getQueryString());
      httpMethod.setQueryString(PhpUrlUtil.joinQueryString(customQueryString.toString(), queryString));
      return httpMethod;
    }
    catch (IllegalArgumentException e) {
      throw new ConfigurationException(PhpBundle.message("PhpHttpRequestRunConfiguration.error.url.is.not.specified", settings.getServerName()));
    }
  }

  /**
   * Finds the server through PhpRunUtil and then checks the same steps that createHttpMethod
   * needs, so that problems show up before the run starts.
   */
  @Override
  public void checkConfiguration() throws RuntimeConfigurationException {
    final Settings settings = getSettings();

    final String serverName = settings.getServerName();
    final PhpServer server = PhpRunUtil.checkServerConfigurationByServerName(getProject(), serverName);

    final String startUrl = settings.getUrl();
    final String host = server.getHost();
    if (StringUtil.isEmpty(host)) {
      throw new RuntimeConfigurationWarning(
        PhpBundle.message("PhpHttpRequestRunConfiguration.error.host.is.not.specified", settings.getServerName()));
    }
    // Built exactly as createHttpMethod builds it, so the check matches the URL that will be
    // requested.
    final String fullStartUrl = PhpDebugUtil.createUrl(host, server.getPort(), "http", startUrl);
    try {
      // constructing the method validates the URL
      new GetMethod(fullStartUrl);
    }
    catch (IllegalArgumentException e) {
      // Parse failures are only warnings, so getState still lets the run start; doExecute then
      // prints the failure to the console.
      throw new RuntimeConfigurationWarning(PhpBundle.message("PhpWebAppRunConfigurationEditor.malformed.start.url", fullStartUrl));
    }
    catch (IllegalStateException e) {
      throw new RuntimeConfigurationWarning(e.getMessage());
    }

    final String queryString = settings.getHttpRequestSettings().getQueryString();
    // A leading "?" is a hard error that stops getState. "?a=1" is rejected and "a=1" is accepted,
    // because the query string is joined into the request without stripping the "?".
    if (queryString.startsWith("?")) {
      throw new RuntimeConfigurationError("Query string cannot start with ?");
    }
  }

  @NotNull
  @Override
  protected Settings createSettings() {
    return createTypedSettings();
  }

  /**
   * Serialized with xmlb annotations: the server name and URL become the attributes server_name
   * and url. The request settings are written inline, with no wrapping tag.
   */
  public static class Settings {
    private String myUrl = "/";
    private String myServerName = null;
    private PhpHttpRequestSettings myHttpRequestSettings;

    public Settings() {
      this.myHttpRequestSettings = new PhpHttpRequestSettings();
    }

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

    @Property(surroundWithTag = false)
    @NotNull
    public PhpHttpRequestSettings getHttpRequestSettings() {
      return myHttpRequestSettings;
    }

    /**
     * Replaces the whole request-settings object, so later reads through getHttpRequestSettings
     * see the new instance and not the one made in the constructor.
     */
    public void setHttpRequestSettings(@NotNull final PhpHttpRequestSettings httpRequestSettings) {
      myHttpRequestSettings = httpRequestSettings;
    }
  }
}
