/*
 * Configures and runs a single HTTP request against a PHP server chosen by name, and prints the
 * response in a console. Settings holds the persisted server name, path and request options.
 * checkConfiguration validates them, and getState turns its errors into an ExecutionException. The
 * returned state calls doExecute, which builds a POST for the POST method and a GET otherwise,
 * then sends it on a pooled thread. The response body is decoded and printed with highlighting
 * picked from its Content-Type, while failures are written as stderr text on the process handler.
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
import com.jetbrains.php.run.PhpRunConfiguration;
import com.jetbrains.php.run.PhpRunUtil;
import com.jetbrains.php.util.PhpUrlUtil;
import com.jetbrains.php.util.QueryString;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpHttpRequestRunConfiguration extends PhpRunConfiguration<PhpHttpRequestRunConfiguration.Settings> {
  /**
   * Persisted state: the annotations store the server name and url as attributes, and inline the
   * request settings without a wrapping tag.
   */
  public static class Settings {
    /**
     * Defaults to the server root, so a fresh configuration requests "/" on the chosen host.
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

  public PhpHttpRequestRunConfiguration(@NotNull final Project project, final ConfigurationFactory factory, final String name) {
    super(project, factory, name);
  }

  @NotNull
  @Override
  protected Settings createSettings() {
    return new Settings();
  }

  @Override
  @NotNull
  public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
    return new PhpHttpRequestRunConfigurationEditor(getProject());
  }

  @Override
  public RunProfileState getState(@NotNull final Executor executor, @NotNull final ExecutionEnvironment env) throws ExecutionException {
    // Warnings are swallowed so the run still proceeds, and only other configuration exceptions
    // abort it. The warning catch has to come before the general one or it could never be reached.
    try {
      checkConfiguration();
    }
    catch (RuntimeConfigurationWarning ignored) {
    }
    catch (RuntimeConfigurationException e) {
      throw new ExecutionException(e.getMessage());
    }

    return new RunProfileState() {
      @Override
      public ExecutionResult execute(final Executor executor, @NotNull ProgramRunner runner) throws ExecutionException {
        // No OS process is started: the handler only carries text to the console and is marked
        // finished through detachProcess.
        final ProcessHandler processHandler = new DefaultDebugProcessHandler();
        final ConsoleViewImpl console = new ConsoleViewImpl(getProject(), true);
        return doExecute(processHandler, console, QueryString.empty());
      }
    };
  }

  /**
   * Returns at once with the console and handler while the request runs in the background. The
   * caller's query string is appended after the configured one, and the handler is detached on
   * both the success path and the configuration-error path.
   */
  @NotNull
  public ExecutionResult doExecute(@NotNull final ProcessHandler processHandler,
                                   @NotNull final ConsoleViewImpl console,
                                   @NotNull final QueryString queryString) {
    // Attached first so that error text emitted later, even synchronously below, reaches this
    // console.
    console.attachToProcess(processHandler);
    try {
      // Throws ConfigurationException before any thread or client exists; that case is handled in
      // the catch at the bottom.
      final HttpRequestBase httpMethod = createHttpMethod(queryString);
      final CloseableHttpClient httpClient = HttpClients.createDefault();
      // Network I/O runs off the calling thread, so the execution result can be returned without
      // waiting for the response.
      ApplicationManager.getApplication().executeOnPooledThread(() -> {
        try {
          final HttpResponse response = httpClient.execute(httpMethod);
          try {
            HttpEntity entity = response.getEntity();
            // A missing entity or stream is reported as an error; the return still passes through
            // finally, so cleanup and detach happen.
            InputStream content = entity == null ? null : entity.getContent();
            if (content == null) {
              showError(processHandler, httpMethod, PhpBundle.message("PhpHttpRequestRunConfiguration.error.fetch.result"));
              return;
            }
            long length = entity.getContentLength();
            // An empty body with a non-200 status shows only the reason phrase. An empty 200 falls
            // through and prints nothing, and an unknown length (-1) is read normally.
            if (length == 0L) {
              StatusLine statusLine = response.getStatusLine();
              if (statusLine.getStatusCode() != 200) {
                showError(processHandler, httpMethod, statusLine.getReasonPhrase());
                return;
              }
            }
            // Decodes with the project's default charset rather than any charset the response
            // declares.
            final String encoding = EncodingProjectManager.getInstance(getProject()).getDefaultCharsetName();
            final InputStreamReader reader = new InputStreamReader(content, encoding);
            // Reads 4096 chars at a time until the reader returns -1, then prints the whole text
            // at once.
            final char[] b = new char[4096];
            final StringBuilder output = new StringBuilder();
            int len;
            while ((len = reader.read(b)) != -1) {
              output.append(new String(b, 0, len));
            }
            final FileType fileType = getOutputFileType(response);
            ConsoleViewUtil.printAsFileType(console, output.toString(), fileType);
          }
          catch (IOException e) {
            showError(processHandler, httpMethod, e.getMessage());
          }
        }
        catch (Exception e) {
          showError(processHandler, httpMethod, e.getMessage());
        }
        finally {
          // Cleanup order: release the connection, close the client while ignoring close errors,
          // and only then detach so the run shows as finished after resources are freed.
          httpMethod.releaseConnection();
          try {
            httpClient.close();
          }
          catch (IOException ignored) {
          }
          processHandler.detachProcess();
        }
      });
    }
    catch (ConfigurationException e) {
      // No background thread was started on this path, so the handler must be detached here or it
      // would stay running.
      showError(processHandler, PhpBundle.message("PhpHttpRequestRunConfiguration.error.server.configuration", e.getMessage()));
      processHandler.detachProcess();
    }
    return new DefaultExecutionResult(console, processHandler);
  }

  @NotNull
  private static FileType getOutputFileType(@NotNull final HttpResponse response) {
    // Only MIME types under "text/" get highlighting. For example, "text/html; charset=UTF-8"
    // gives mime type "text/html", substring(5) is "html" and the result is HTML.
    // "application/xml" stays plain text.
    final ContentType contentType = ContentType.getOrDefault(response.getEntity());

    FileType fileType = FileTypes.PLAIN_TEXT;
    if (contentType != null) {
      String mimeType = contentType.getMimeType();
      if (StringUtil.isNotEmpty(mimeType) && mimeType.startsWith("text/")) {
        mimeType = mimeType.substring(5);
        if (mimeType.startsWith("html")) {
          fileType = HtmlFileType.INSTANCE;
        }
        else if (mimeType.startsWith("xml")) {
          fileType = XmlFileType.INSTANCE;
        }
      }
    }
    return fileType;
  }

  /**
   * Prefixes the message with the request URI; a null or empty message falls back to the plain
   * "cannot connect to" text.
   */
  private static void showError(@NotNull final ProcessHandler processHandler,
                                @NotNull final HttpRequestBase httpMethod,
                                @Nullable String message) {
    String url = httpMethod.getURI().toString();
    showError(processHandler,
              StringUtil.isEmpty(message) ?
              PhpBundle.message("error.cannot.connect.to.0", url) :
              PhpBundle.message("error.cannot.connect.to.0.1", url, message));
  }

  private static void showError(@NotNull final ProcessHandler processHandler, @NotNull final String message) {
    // Emitted as STDERR so the console shows it in error style.
    processHandler.notifyTextAvailable(message, ProcessOutputTypes.STDERR);
  }

  @NotNull
  private HttpRequestBase createHttpMethod(@NotNull final QueryString queryString) throws ConfigurationException {
    final Settings settings = getSettings();

    // The name comes from settings and may be null; a server that can't be found becomes a
    // ConfigurationException quoting that name.
    final PhpServer server = PhpProjectConfigurationFacade.getInstance(getProject()).findServer(settings.getServerName());
    if (server == null) {
      throw new ConfigurationException(PhpBundle.message("PhpHttpRequestRunConfiguration.error.server.is.not.specified", settings.getServerName()));
    }

    final String host = server.getHost();
    if (StringUtil.isEmpty(host)) {
      throw new ConfigurationException(PhpBundle.message("PhpHttpRequestRunConfiguration.error.host.is.not.specified", settings.getServerName()));
    }

    // Builds an absolute http URL from host, port and the configured path.
    String url = PhpDebugUtil.createUrl(host, server.getPort(), "http", settings.getUrl());
    QueryString customQueryString = QueryString.parse(settings.getHttpRequestSettings().getQueryString());
    String s = PhpUrlUtil.joinQueryString(customQueryString.toString(), queryString);
    if (StringUtil.isNotEmpty(s)) {
      url += (url.contains("?") ? "&" : "?") + s;
    }
    
    try {
      final PhpHttpRequestSettings.RequestMethod requestMethod = settings.getHttpRequestSettings().getRequestMethod();
      switch (requestMethod) {
        case POST:
          final HttpPost postMethod = new HttpPost(url);
          // The body is either sent verbatim as UTF-8 text or parsed into name/value pairs and
          // form-encoded with the JVM default charset.
          String body = settings.getHttpRequestSettings().getRequestBody();
          if (settings.getHttpRequestSettings().getRequestBodyFormat() == PhpHttpRequestSettings.RequestBodyFormat.TEXT) {
            postMethod.setEntity(new StringEntity(body, "UTF-8"));
          }
          else {
            List <NameValuePair> entities = new ArrayList<>();
            Map<String, String> parameters = PhpUrlUtil.parseParameters(body);
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
              entities.add(new BasicNameValuePair(parameter.getKey(), parameter.getValue()));
            }
            postMethod.setEntity(new UrlEncodedFormEntity(entities, Charset.defaultCharset()));
          }

          return postMethod;

        // Any method other than POST is sent as GET.
        default:
          return new HttpGet(url);
      }
    }
    catch (IllegalArgumentException ignored) {
      throw new ConfigurationException(PhpBundle.message("PhpHttpRequestRunConfiguration.error.url.is.not.specified", settings.getServerName()));
    }
  }

  @Override
  public void checkConfiguration() throws RuntimeConfigurationException {
    final Settings settings = getSettings();
    final String serverName = settings.getServerName();
    final PhpServer server = PhpRunUtil.checkServerConfigurationByServerName(getProject(), serverName);

    final String startUrl = settings.getUrl();

    String host = server.getHost();
    if (StringUtil.isEmpty(host)) {
      throw new RuntimeConfigurationWarning(PhpBundle.message("PhpHttpRequestRunConfiguration.error.host.is.not.specified",
                                                              settings.getServerName()));
    }
    String fullStartUrl = PhpDebugUtil.createUrl(host, server.getPort(), "http", startUrl);
    
    try {
      // The request is created only to test whether the full URL parses, and is then discarded.
      new HttpGet(fullStartUrl);
    }
    catch (IllegalArgumentException ignored) {
      throw new RuntimeConfigurationWarning(PhpBundle.message("PhpWebAppRunConfigurationEditor.malformed.start.url", fullStartUrl));
    }
    catch (IllegalStateException e) {
      throw new RuntimeConfigurationWarning(e.getMessage());
    }
    
    String queryString = settings.getHttpRequestSettings().getQueryString();
    // createHttpMethod adds its own "?" or "&" separator, so the stored query string must not
    // carry one.
    if (queryString.startsWith("?")) {
      throw new RuntimeConfigurationError("Query string cannot start with ?"); 
    }
  }
}
