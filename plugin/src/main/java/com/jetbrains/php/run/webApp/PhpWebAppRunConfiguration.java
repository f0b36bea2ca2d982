/*
 * Run configuration that opens a start page on a configured PHP server in a chosen browser,
 * optionally with an extra query string appended. getState validates through checkConfiguration,
 * where errors stop the run and warnings do not. It then returns a state whose execute opens the
 * page with an empty query and yields a null result. The debug runner calls doExecute directly
 * with its own debug query. Settings holds the persisted server name, browser, start path and
 * https flag, which both URL-building paths read.
 */
package com.jetbrains.php.run.webApp;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.configurations.RuntimeConfigurationWarning;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.ide.browsers.BrowserLauncher;
import com.intellij.ide.browsers.WebBrowser;
import com.intellij.ide.browsers.WebBrowserReferenceConverter;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.util.xmlb.annotations.Attribute;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.servers.PhpServer;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.run.PhpRunConfiguration;
import com.jetbrains.php.run.PhpRunUtil;
import com.jetbrains.php.util.PhpUrlUtil;
import com.jetbrains.php.util.QueryString;

import java.net.MalformedURLException;
import java.net.URL;

import org.jetbrains.annotations.NotNull;

public class PhpWebAppRunConfiguration extends PhpRunConfiguration<PhpWebAppRunConfiguration.Settings> {

    public PhpWebAppRunConfiguration(Project project, ConfigurationFactory factory, String name) {
        super(project, factory, name);
    }

    @Override
    @NotNull
    protected Settings createSettings() {
        // New settings start with path "/" over plain http and no server or browser set.
        return new Settings();
    }

    @NotNull
    public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
        return new PhpWebAppRunConfigurationEditor(getProject());
    }

    public RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment env) throws ExecutionException {
        try {
            // RuntimeConfigurationWarning is a subclass of RuntimeConfigurationException and is
            // caught first, so a malformed start URL lets the run go on; only other configuration
            // errors become ExecutionException.
            checkConfiguration();
        } catch (RuntimeConfigurationWarning warning) {
            // warnings don't prevent running
        } catch (RuntimeConfigurationException e) {
            throw new ExecutionException(e.getMessage());
        }
        // All the work happens in execute, which returns null, so a plain run gets no process or
        // console.
        return new RunProfileState() {
            @Override
            public ExecutionResult execute(Executor executor, @NotNull ProgramRunner runner) throws ExecutionException {
                PhpWebAppRunConfiguration.this.doExecute(QueryString.empty());
                return null;
            }
        };
    }

    public void doExecute(@NotNull QueryString queryString) {
        Settings settings = getSettings();
        // The server is looked up by name again at launch rather than kept from the check.
        final PhpServer server =
                PhpProjectConfigurationFacade.getInstance(getProject()).findServer(settings.getServerName());

        final String host = server.getHost();
        // The URL is built with the chosen scheme (http or https) from the server's host, port and the
        // start path, for example host "localhost", port 8080 and "/" give the server root.
        String url = PhpDebugUtil.createUrl(host, server.getPort(), settings.isHTTPS() ? "https" : "http", settings.getStartUrl());
        // A plain run passes QueryString.empty(), while the debug runner passes its debug query;
        // the joined URL opens in the browser from the settings.
        BrowserLauncher.getInstance().browse(PhpUrlUtil.joinUrl(url, queryString), settings.getBrowser(), getProject());
    }

    @Override
    public void checkConfiguration() throws RuntimeConfigurationException {
        Settings settings = getSettings();

        final String serverName = settings.getServerName();
        // PhpRunUtil checks the server for this name and returns it, and its host and port are
        // used for the URL test below.
        final PhpServer server = PhpRunUtil.checkServerConfigurationByServerName(getProject(), serverName);

        final String startUrl = settings.getStartUrl();
        final String host = server.getHost();
        // Built exactly as in doExecute, so the URL checked here is the one that would open,
        // before any query string is joined.
        final String fullStartUrl = PhpDebugUtil.createUrl(host, server.getPort(), settings.isHTTPS() ? "https" : "http", startUrl);
        try {
            // Parsed only to test its form and then discarded; a failure is raised as a warning,
            // which getState lets through.
            new URL(fullStartUrl);
        } catch (MalformedURLException ignored) {
            throw new RuntimeConfigurationWarning(
                    PhpBundle.message("PhpWebAppRunConfigurationEditor.malformed.start.url", fullStartUrl));
        }
    }

    /**
     * Persisted settings bean: the annotated getters store the server name, start path and https
     * flag as the attributes server_name, start_url and is_https. The browser is stored through
     * WebBrowserReferenceConverter.
     */
    public static class Settings  {
        private String myServerName;
        private WebBrowser myBrowser;
        /**
         * "/" points the start page at the server root.
         */
        private String myStartUrl = "/";
        private boolean isHTTPS = false;

        @Attribute("is_https")
        public boolean isHTTPS() {
            return isHTTPS;
        }

        public void setHTTPS(boolean HTTPS) {
            isHTTPS = HTTPS;
        }

        /**
         * @return name of PHP server
         */
        @Attribute("server_name")
        public String getServerName()
        {
            return myServerName;
        }

        public void setServerName( String serverName )
        {
            myServerName = serverName;
        }

        @Attribute(converter = WebBrowserReferenceConverter.class)
        public WebBrowser getBrowser()
        {
            return myBrowser;
        }

        public void setBrowser( WebBrowser browser )
        {
            myBrowser = browser;
        }

        @Attribute("start_url")
        public String getStartUrl()
        {
            return myStartUrl;
        }

        public void setStartUrl( String startUrl )
        {
            myStartUrl = startUrl;
        }
    }
}
