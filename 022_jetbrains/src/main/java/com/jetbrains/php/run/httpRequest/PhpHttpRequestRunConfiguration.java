/*
 * Sends one HTTP GET or POST request to a PHP server chosen by name and prints the response body
 * in an IDE console. Settings holds the server name, the server-relative URL and the request
 * options. getState validates them through checkConfiguration, then returns a state whose execute
 * makes a handler and console and calls doExecute. doExecute builds the request through
 * createHttpMethod, sends it, and picks HTML, XML or plain-text highlighting from the response's
 * Content-type header. Server-configuration, connection and response failures are printed to the
 * console as error text instead of being thrown.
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
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypes;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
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

  /**
   * Persisted through the xmlb annotations: server name and URL become the attributes server_name
   * and url, while the request settings' own properties are written inline with no wrapping tag.
   * Until the user sets them, the URL is the root path "/" and no server name is set.
   */
  public static class Settings {

    /**
     * A path relative to the server; createHttpMethod and checkConfiguration join it with the
     * server's host and port.
     */
    private String myUrl = "/";
    private String myServerName = null;
    private PhpHttpRequestSettings myHttpRequestSettings = new PhpHttpRequestSettings();

    @Attribute("server_name")
    public String getServerName() {
      return myServerName;
    }

    public void setServerName(final String serverName) {
      myServerName = serverName;
    }

    @Attribute("url")
    public String getUrl() {
      return myUrl;
    }

    public void setUrl(final String startUrl) {
      myUrl = startUrl;
    }

    @Property(surroundWithTag = false)
    @NotNull
    public PhpHttpRequestSettings getHttpRequestSettings() {
      return myHttpRequestSettings;
    }

    public void setHttpRequestSettings(@NotNull PhpHttpRequestSettings httpRequestSettings) {
      myHttpRequestSettings = httpRequestSettings;
    }
  }

  public PhpHttpRequestRunConfiguration(@NotNull final Project project, final ConfigurationFactory factory, final String name)
  {
    super(project, factory, name);
  }

  @NotNull
  @Override
  protected Settings createSettings() {
    return new Settings();
  }

  @NotNull
  public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
    return new PhpHttpRequestRunConfigurationEditor(getProject());
  }

  /**
   * Warnings such as a missing host or an unparsable URL are ignored here so the run still starts;
   * createHttpMethod meets the same problems later and prints them to the console. Any other
   * configuration exception, such as a query string starting with "?", aborts the run. The warning
   * catch must come first because RuntimeConfigurationWarning is a subtype of
   * RuntimeConfigurationException.
   */
  public RunProfileState getState(@NotNull final Executor executor, @NotNull final ExecutionEnvironment env)
    throws ExecutionException
  {
    try {
      checkConfiguration();
    }
    catch (RuntimeConfigurationWarning e) {
      // warnings do not prevent the request from running
    }
    catch (RuntimeConfigurationException e) {
      throw new ExecutionException(e.getMessage());
    }

    return new RunProfileState() {

      @Override
      public ExecutionResult execute(final Executor executor, @NotNull final ProgramRunner runner)
        throws ExecutionException
      {
        // No operating-system process is started; the handler only carries text and the final
        // detach signal to the console.
        final ProcessHandler processHandler = new DefaultDebugProcessHandler();
        final ConsoleViewImpl console = new ConsoleViewImpl(getProject(), true);

        // An empty extra query string means only the query string stored in the settings is sent.
        return doExecute(processHandler, console, QueryString.empty());
      }
    };
  }

  /**
   * The given query string is appended to the stored one, so callers can add parameters without
   * changing the settings. The console is attached first so every later notifyTextAvailable call,
   * including error text, appears in it.
   */
  public ExecutionResult doExecute(@NotNull ProcessHandler processHandler, @NotNull ConsoleViewImpl console, @NotNull QueryString queryString) {
    console.attachToProcess(processHandler);
    HttpClient httpClient = new HttpClient();
    try {
      final HttpMethod method = createHttpMethod(queryString);

      try {
        // Sends the request and waits for the response on the calling thread.
        httpClient.executeMethod(method);

        try {
          final String response = method.getResponseBodyAsString();

          // A null body is reported as a failure to fetch the result, with the request URI in the
          // message.
          if (response != null) {
            final FileType fileType = getOutputFileType(method);
            ConsoleViewUtil.printAsFileType(console, response, fileType);
          }
          else {
            processHandler.notifyTextAvailable(PhpBundle.message("error.cannot.connect.to.0.1", method.getURI().getURI(), PhpBundle
              .message("PhpHttpRequestRunConfiguration.error.fetch.result")), ProcessOutputTypes.STDERR);
          }
        }
        catch (final IOException e) {
          // If the URI itself cannot be rendered, the URIException is swallowed and no error text
          // is printed for this failure.
          try {
            processHandler.notifyTextAvailable(PhpBundle.message("error.cannot.connect.to.0.1", method.getURI().getURI(), e.getMessage()),
                                               ProcessOutputTypes.STDERR);
          } catch(URIException ex){}
        }
      }
      catch (final IllegalArgumentException e) {
        try {
          processHandler.notifyTextAvailable(PhpBundle.message("error.cannot.connect.to.0.1", method.getURI().getURI(), e.getMessage()),
                                             ProcessOutputTypes.STDERR);
        } catch(URIException ex){}
      }
      catch (final HttpException e) {
        try {
          processHandler.notifyTextAvailable(PhpBundle.message("error.cannot.connect.to.0.1", method.getURI().getURI(), e.getMessage()),
                                             ProcessOutputTypes.STDERR);
        } catch(URIException ex) {}
      }
      catch (final IOException e) {
        try {
          processHandler.notifyTextAvailable(PhpBundle.message("error.cannot.connect.to.0.1", method.getURI().getURI(), e.getMessage()),
                                             ProcessOutputTypes.STDERR);
        } catch(URIException ex) {}
      }
      finally {
        // Runs on every path once the method exists, so the connection is freed and the console
        // sees the run end whether or not the request succeeded.
        method.releaseConnection();
        processHandler.detachProcess();
      }
    }
    catch (ConfigurationException e) {
      processHandler
        .notifyTextAvailable(PhpBundle.message("PhpHttpRequestRunConfiguration.error.server.configuration", e.getMessage()),
                             ProcessOutputTypes.STDERR);
      processHandler.detachProcess();
    }

    // A result is returned even after a failure, so the console with its error text is still
    // shown.
    return new DefaultExecutionResult(console, processHandler);
  }

  @NotNull
  private static FileType getOutputFileType(@NotNull HttpMethod method) {
    final Header contentTypeHeader = method.getResponseHeader("Content-type");
    final String value = contentTypeHeader != null ? contentTypeHeader.getValue() : null;

    FileType result = FileTypes.PLAIN_TEXT;
    if (value != null && value.startsWith("text/")) {
      final String subtype = value.substring("text/".length());
      if (subtype.startsWith("html")) {
        result = HtmlFileType.INSTANCE;
      }
      else if (subtype.startsWith("xml")) {
        result = XmlFileType.INSTANCE;
      }
    }
    return result;
  }

  /**
   * Resolves the server by the stored name, builds the absolute URL, creates the request with its
   * body and sets the merged query string. Every problem comes out as a ConfigurationException,
   * which doExecute prints.
   */
  private HttpMethod createHttpMethod(@NotNull QueryString queryString) throws ConfigurationException {
    final Settings settings = getSettings();
    final PhpProjectConfigurationFacade facade = PhpProjectConfigurationFacade.getInstance(getProject());
    final PhpServer server = facade.findServer(settings.getServerName());

    if (server == null) {
      throw new ConfigurationException(PhpBundle
                                         .message("PhpHttpRequestRunConfiguration.error.server.is.not.specified",
                                                  settings.getServerName()));
    }

    final String host = server.getHost();
    if (StringUtil.isEmpty(host)) {
      throw new ConfigurationException(PhpBundle
                                         .message("PhpHttpRequestRunConfiguration.error.host.is.not.specified",
                                                  settings.getServerName()));
    }

    // The scheme passed is always "http", whatever the server.
    final String url = PhpDebugUtil.createUrl(host, server.getPort(), "http", settings.getUrl());

    try {
      HttpMethod method;
      // Only POST gets a body; every other request method is sent as GET.
      switch (settings.getHttpRequestSettings().getRequestMethod()) {
        case POST:
          PostMethod postMethod = new PostMethod(url);
          try {
            final String requestBody = settings.getHttpRequestSettings().getRequestBody();
            // The stored body is sent unchanged as form-urlencoded UTF-8 text, so it must already
            // be encoded by the user.
            final StringRequestEntity requestEntity =
              new StringRequestEntity(requestBody, "application/x-www-form-urlencoded", "UTF-8");
            postMethod.setRequestEntity(requestEntity);
          }
          catch (UnsupportedEncodingException e) {
            throw new ConfigurationException(e.getMessage());
          }
          method = postMethod;
          break;
        default:
          method = new GetMethod(url);
      }

      final String httpSettingsQueryString = settings.getHttpRequestSettings().getQueryString();
      // The stored query string is parsed and written back out before the caller's parameters are
      // joined onto it.
      final QueryString httpRequestQueryString = QueryString.parse(httpSettingsQueryString);
      String joinedQueryString =
        PhpUrlUtil.joinQueryString(httpRequestQueryString.toString(), queryString);
      method.setQueryString(joinedQueryString);

      return method;
    }
    catch (IllegalArgumentException e) {
      throw new ConfigurationException(PhpBundle
                                         .message("PhpHttpRequestRunConfiguration.error.url.is.not.specified", settings.getServerName()));
    }
  }

  @Override
  public void checkConfiguration() throws RuntimeConfigurationException {
    final Settings settings = getSettings();

    final String serverName = settings.getServerName();
    // The returned server is dereferenced just below without a null check.
    final PhpServer server = PhpRunUtil.checkServerConfigurationByServerName(getProject(), serverName);

    final String startUrl = settings.getUrl();
    final String host = server.getHost();

    if (StringUtil.isEmpty(host)) {
      throw new RuntimeConfigurationWarning(PhpBundle
                                         .message("PhpHttpRequestRunConfiguration.error.host.is.not.specified",
                                                  settings.getServerName()));
    }

    final String fullStartUrl = PhpDebugUtil.createUrl(host, server.getPort(), "http", startUrl);
    try {
      // Builds a throwaway GetMethod only to test whether the composed URL parses; the object is
      // discarded.
      new GetMethod(fullStartUrl);
    } catch(IllegalArgumentException e) {
      throw new RuntimeConfigurationWarning(PhpBundle.message("PhpWebAppRunConfigurationEditor.malformed.start.url", fullStartUrl));
    }

    final String queryString = settings.getHttpRequestSettings().getQueryString();
    // The stored value must be the bare query, for example "a=1&b=2", not "?a=1&b=2".
    if (queryString.startsWith("?")) {
      throw new RuntimeConfigurationError("Query string cannot start with ?");
    }
  }
}
