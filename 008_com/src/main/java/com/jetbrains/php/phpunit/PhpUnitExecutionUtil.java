/*
 * Builds the PHPUnit part of a PHP command line and the test console that reads its output. The
 * helper script comes from the phpunit.script.path system property when it is set, otherwise from
 * the PHP helper scripts. fillPhpUnitTestRunnerArguments appends, in this order, the free-form
 * runner options, the caller's arguments, the bootstrap and configuration options (through
 * fillBootstrapAndConfigurationOptions) and last the test target chosen by the scope.
 * createConsole attaches an SM test runner console with PHPUnit and Xdebug stack trace filters to
 * a running process and ties the console's lifetime to the project.
 */
package com.jetbrains.php.phpunit;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.ParametersList;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.testframework.sm.SMTestRunnerConnectionUtil;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.run.PhpExecutionUtil;
import com.jetbrains.php.run.PhpRunConfiguration;
import com.jetbrains.php.run.filters.PhpUnitFilter;
import com.jetbrains.php.run.filters.XdebugCallStackFilter;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpUnitExecutionUtil
{
    /**
     * Used only to assert that an overridden helper script path resolves to a file.
     */
    private static final Logger LOG = Logger.getInstance("com.jetbrains.php.phpunit.PhpUnitExecutionUtil");

    /**
     * File name given to the PHP helper-script lookup when no system property override is set.
     */
    public static final String PHPUNIT_HELPER_SCRIPT_NAME = "phpunit.php";
    public static final String PHPUNIT_VERSION = "IDE_PHPUNIT_VERSION";
    public static final String PHPUNIT_HELPER_ENV_CUSTOM_LOADER = "IDE_PHPUNIT_CUSTOM_LOADER";
    public static final String PHPUNIT_HELPER_ENV_PHPUNIT_PHAR = "IDE_PHPUNIT_PHPUNIT_PHAR";
    public static final String PHPUNIT_HELPER_ENV_PHPUNIT_INCLUDE = "IDE_PHPUNIT_PHPUNIT_INCLUDE";

    private PhpUnitExecutionUtil() {
    }

    @NotNull
    public static VirtualFile getPhpUnitHelperScriptFile() throws ExecutionException {
        // The system property lets the script load from any local path. refreshAndFindFileByPath
        // refreshes the VFS first, so a file created after startup is still found.
        String phpunitScriptPath = System.getProperty("phpunit.script.path");
        if (phpunitScriptPath != null) {
            VirtualFile file = LocalFileSystem.getInstance().refreshAndFindFileByPath(phpunitScriptPath);
            LOG.assertTrue(file != null, "Cannot find phpunit script at " + phpunitScriptPath);
            return file;
        }

        VirtualFile helperScriptFile = PhpExecutionUtil.getHelperScriptFile(PHPUNIT_HELPER_SCRIPT_NAME);
        return helperScriptFile;
    }

    public static void fillBootstrapAndConfigurationOptions(@Nullable String bootstrapFilePath, @Nullable String configurationFilePath,
                                                            @NotNull PhpCommandSettings command, boolean useMappingsForConfigurationFile) {
        // Null and empty paths are treated the same, so an empty bootstrap field adds no
        // arguments.
        if (StringUtil.isNotEmpty(bootstrapFilePath)) {
            command.addArgument("--bootstrap");
            command.addArgument(bootstrapFilePath);
        }
        if (StringUtil.isNotEmpty(configurationFilePath)) {
            command.addArgument("--configuration");
            // With mappings, the path goes through addPathArgument, the same call used below for
            // test directories and files. Otherwise it is passed as is, which is how the bootstrap
            // path is always passed.
            if (useMappingsForConfigurationFile) {
                command.addPathArgument(configurationFilePath);
            }
            else {
                command.addArgument(configurationFilePath);
            }
        }
        else {
            // Without this flag PHPUnit would pick up a phpunit.xml or phpunit.xml.dist from the
            // working directory by itself, so the absence of a configuration is stated explicitly.
            command.addArgument("--no-configuration");
        }
    }

    public static void fillPhpUnitTestRunnerArguments(@NotNull Project project, @NotNull PhpUnitTestRunnerSettings testRunnerSettings,
                                                      @NotNull List<String> arguments, @NotNull PhpCommandSettings command,
                                                      @Nullable PhpUnitSettings phpUnitConfiguration) {
        final String testRunnerOptions = testRunnerSettings.getTestRunnerOptions();
        if (StringUtil.isNotEmpty(testRunnerOptions)) {
            // ParametersList.parse splits the string the way a shell would, so a quoted value
            // stays one argument. For example, --group "a b" becomes the two arguments --group and
            // a b.
            command.addArguments(Arrays.asList(ParametersList.parse(testRunnerOptions)));
        }

        command.addArguments(arguments);

        String bootstrapFilePath = null;
        String configurationFilePath = null;
        // The run configuration's own configuration file takes precedence over the shared PHPUnit
        // settings, and this flag also decides whether the configuration path is mapped. The
        // bootstrap file always comes from the shared settings.
        final boolean useLocalConfigurationFile = testRunnerSettings.isUseAlternativeConfigurationFile();

        if (phpUnitConfiguration != null && phpUnitConfiguration.isUseBootstrapFile()) {
            bootstrapFilePath = phpUnitConfiguration.getBootstrapFilePath();
        }

        if (useLocalConfigurationFile) {
            configurationFilePath = testRunnerSettings.getConfigurationFilePath();
        }
        else if (phpUnitConfiguration != null && phpUnitConfiguration.isUseConfigurationFile()) {
            configurationFilePath = phpUnitConfiguration.getConfigurationFilePath();

        }
        fillBootstrapAndConfigurationOptions(bootstrapFilePath, configurationFilePath, command, useLocalConfigurationFile);

        // The target is added last, after all options. Each getter is wrapped in notNullize, so a
        // missing value becomes an empty argument rather than null. A scope not listed in this
        // switch adds no target.
        switch (testRunnerSettings.getScope()) {
            case Directory:
                command.addPathArgument(StringUtil.notNullize(testRunnerSettings.getDirectoryPath()));
                break;
            case Class:
                command.addArgument(StringUtil.notNullize(testRunnerSettings.getClassName()));
                command.addPathArgument(StringUtil.notNullize(testRunnerSettings.getFilePath()));
                break;
            case Method:
                // For method testAdd the pattern is /::testAdd( .*)?$/. It matches
                // "CalcTest::testAdd" and "CalcTest::testAdd with data set #1", but not
                // "CalcTest::testAddAll".
                command.addArgument("--filter");
                String methodName = StringUtil.notNullize(testRunnerSettings.getMethodName());
                // matches the method name, optionally followed by a data set suffix
                command.addArgument("/::" + methodName + "( .*)?$/");
                command.addArgument(StringUtil.notNullize(testRunnerSettings.getClassName()));
                command.addPathArgument(StringUtil.notNullize(testRunnerSettings.getFilePath()));
                break;
        }
    }

    public static ConsoleView createConsole(@NotNull Project project, @NotNull final ProcessHandler processHandler,
                                            @NotNull ExecutionEnvironment env,
                                            @NotNull PhpUnitQualifiedNameLocationProvider locationProvider) throws ExecutionException {
        // The run profile must be a PhpRunConfiguration, and any other profile fails here with a
        // ClassCastException.
        final PhpRunConfiguration profile = (PhpRunConfiguration) env.getRunProfile();
        PhpUnitConsoleProperties properties = new PhpUnitConsoleProperties(profile, env.getExecutor(), locationProvider);
        // Both filters receive the locator's path mapper, the same one the console properties use
        // to resolve test locations.
        properties.addStackTraceFilter(new PhpUnitFilter(project, locationProvider.getPathMapper()));
        properties.addStackTraceFilter(new XdebugCallStackFilter(project, locationProvider.getPathMapper()));
        final ConsoleView testsOutputConsoleView = SMTestRunnerConnectionUtil.createConsole("PhpUnit", properties);

        // Callers receive a console that is already attached to the handler's output.
        testsOutputConsoleView.attachToProcess(processHandler);
        // Registering with the project disposes the console no later than project close. The cast
        // requires the created console to be Disposable.
        Disposer.register(project, (Disposable) testsOutputConsoleView);
        return testsOutputConsoleView;
    }
}
