/*
 * Builds the console and command line for running PHPUnit tests from the IDE.
 * fillPhpUnitTestRunnerArguments appends, in order, the user's runner options, the caller's
 * arguments, the bootstrap and configuration flags from fillBootstrapAndConfigurationOptions, and
 * then targets that depend on the scope. For a single-method scope it builds a --filter regex that
 * also matches the methods reached through @depends tags in the same class, which it finds by a
 * breadth-first walk over the PSI. createConsole attaches a test-runner console with path-mapped
 * stack-trace filters to the running process. getPhpUnitHelperScriptFile finds the helper script,
 * and a system property can override its path.
 */
package com.jetbrains.php.phpunit;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.ParametersList;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.testframework.sm.SMTestRunnerConnectionUtil;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocRef;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.run.PhpExecutionUtil;
import com.jetbrains.php.run.PhpRunUtil;
import com.jetbrains.php.run.filters.PhpUnitFilter;
import com.jetbrains.php.run.filters.XdebugCallStackFilter;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpUnitExecutionUtil {
  /**
   * Used only by the helper-script lookup, to report a property path that does not resolve to a
   * file.
   */
  private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.phpunit.PhpUnitExecutionUtil");

  public static final String PHPUNIT_HELPER_SCRIPT_NAME = "phpunit.php";

  /**
   * Public environment variable names; nothing in this class reads or sets them.
   */
  public static final String PHPUNIT_VERSION = "IDE_PHPUNIT_VERSION";
  public static final String PHPUNIT_HELPER_ENV_CUSTOM_LOADER = "IDE_PHPUNIT_CUSTOM_LOADER";
  public static final String PHPUNIT_HELPER_ENV_PHPUNIT_PHAR = "IDE_PHPUNIT_PHPUNIT_PHAR";
  public static final String PHPUNIT_HELPER_ENV_PHPUNIT_INCLUDE = "IDE_PHPUNIT_PHPUNIT_INCLUDE";

  /**
   * PHPDoc tag that collectMethodDependencies follows to find the methods a test depends on.
   */
  private static final String DEPENDS_TAG = "@depends";

  private PhpUnitExecutionUtil() {
  }

  /**
   * The two stack-trace filters are added to the properties before the console is built from them,
   * so they are in place when the console starts; both filters and the message filters share the
   * same path mapper, so remote paths map back to local files.
   */
  public static ConsoleView createConsole(@NotNull Project project, @NotNull ProcessHandler processHandler,
                                          @NotNull PhpUnitConsoleProperties properties) throws ExecutionException {
    final PhpPathMapper pathMapper = properties.getPathMapper();

    properties.addStackTraceFilter(new PhpUnitFilter(project, pathMapper));
    properties.addStackTraceFilter(new XdebugCallStackFilter(project, pathMapper));
    final ConsoleView testsOutputConsoleView = SMTestRunnerConnectionUtil.createConsole("PhpUnit", properties);
    testsOutputConsoleView.attachToProcess(processHandler);
    PhpExecutionUtil.addMessageFilters(project, testsOutputConsoleView, pathMapper);
    // Ties the console's lifetime to the project, so it is disposed when the project closes.
    Disposer.register(project, testsOutputConsoleView);
    return testsOutputConsoleView;
  }

  @NotNull
  public static VirtualFile getPhpUnitHelperScriptFile() throws ExecutionException {
    String phpunitScriptPath = System.getProperty("phpunit.script.path");
    if (phpunitScriptPath != null) {
      final VirtualFile file = LocalFileSystem.getInstance().refreshAndFindFileByPath(phpunitScriptPath);
      LOG.assertTrue(file != null, "Cannot find phpunit script at " + phpunitScriptPath);
      return file;
    }
    return PhpExecutionUtil.getHelperScriptFile(PHPUNIT_HELPER_SCRIPT_NAME);
  }

  /**
   * A null or empty bootstrap adds nothing, while a null or empty configuration adds
   * --no-configuration so PHPUnit skips its default config file. Only the configuration path can
   * be path-mapped; the bootstrap path is always passed as written. Example: ("b.php", null, cmd,
   * false) appends --bootstrap b.php --no-configuration.
   */
  public static void fillBootstrapAndConfigurationOptions(@Nullable String bootstrapFilePath, @Nullable String configurationFilePath,
                                                          @NotNull PhpCommandSettings command, boolean useMappingsForConfigurationFile) {
    if (StringUtil.isNotEmpty(bootstrapFilePath)) {
      command.addArgument("--bootstrap");
      command.addArgument(bootstrapFilePath);
    }

    if (StringUtil.isNotEmpty(configurationFilePath)) {
      command.addArgument("--configuration");
      if (useMappingsForConfigurationFile) {
        command.addPathArgument(configurationFilePath);
      }
      else {
        command.addArgument(configurationFilePath);
      }
    }
    else {
      command.addArgument("--no-configuration");
    }
  }

  public static void fillPhpUnitTestRunnerArguments(@NotNull Project project,
                                                    @NotNull PhpUnitTestRunnerSettings testRunnerSettings, @NotNull List<String> arguments,
                                                    @NotNull PhpCommandSettings command, @Nullable PhpUnitSettings phpUnitConfiguration) {
    String testRunnerOptions = testRunnerSettings.getTestRunnerOptions();
    if (StringUtil.isNotEmpty(testRunnerOptions)) {
      // ParametersList.parse splits the option string as a command line, keeping quoted parts
      // together, so "--colors --group 'a b'" becomes three arguments.
      command.addArguments(Arrays.asList(ParametersList.parse(testRunnerOptions)));
    }
    command.addArguments(arguments);

    final String bootstrapFilePath;
    if (phpUnitConfiguration != null && phpUnitConfiguration.isUseBootstrapFile()) {
      bootstrapFilePath = phpUnitConfiguration.getBootstrapFilePath();
    }
    else {
      bootstrapFilePath = null;
    }

    final String configurationFilePath;
    // A configuration file set on the runner wins over the framework-level one, and only that
    // runner file is path-mapped, because this flag is also passed as
    // useMappingsForConfigurationFile.
    boolean useLocalConfigurationFile = testRunnerSettings.isUseAlternativeConfigurationFile();
    if (useLocalConfigurationFile) {
      configurationFilePath = testRunnerSettings.getConfigurationFilePath();
    }
    else if ((phpUnitConfiguration != null) && phpUnitConfiguration.isUseConfigurationFile()) {
      configurationFilePath = phpUnitConfiguration.getConfigurationFilePath();
    }
    else {
      configurationFilePath = null;
    }
    fillBootstrapAndConfigurationOptions(bootstrapFilePath, configurationFilePath, command, useLocalConfigurationFile);

    final PhpUnitTestRunnerSettings.Scope scope = testRunnerSettings.getScope();
    // Class and Method scopes pass the class name followed by its file; Directory passes only the
    // mapped directory.
    switch (scope) {
      case Directory:
        command.addPathArgument(StringUtil.notNullize(testRunnerSettings.getDirectoryPath()));
        break;
      case Class:
        command.addArgument(StringUtil.notNullize(testRunnerSettings.getClassName()));
        command.addPathArgument(StringUtil.notNullize(testRunnerSettings.getFilePath()));
        break;
      case Method:
        command.addArgument("--filter");
        // The "( .*)?$" tail allows a space-led suffix such as a data-set label but anchors the
        // end, so ::testFoo does not match testFooBar. Example: testFoo with @depends testBar
        // gives /(::testFoo|::testBar)( .*)?$/, and with no PSI match it gives /::testFoo( .*)?$/.
        command.addArgument("/" + createMethodWithDependenciesFilterArgument(project, testRunnerSettings) + "( .*)?$/");
        command.addArgument(StringUtil.notNullize(testRunnerSettings.getClassName()));
        command.addPathArgument(StringUtil.notNullize(testRunnerSettings.getFilePath()));
        break;
      case Pattern:
        command.addArgument("--filter");
        // Pattern scope passes the method-name field unchanged as the filter; the file path is
        // preferred over the directory, and if both are empty no path is added.
        command.addArgument(StringUtil.notNullize(testRunnerSettings.getMethodName()));
        if (StringUtil.isNotEmpty(testRunnerSettings.getFilePath())) {
          command.addPathArgument(StringUtil.notNullize(testRunnerSettings.getFilePath()));
        }
        else if (StringUtil.isNotEmpty(testRunnerSettings.getDirectoryPath())) {
          command.addPathArgument(StringUtil.notNullize(testRunnerSettings.getDirectoryPath()));
        }
        break;
    }
  }

  @NotNull
  private static String createMethodWithDependenciesFilterArgument(@NotNull Project project,
                                                                   @NotNull PhpUnitTestRunnerSettings testRunnerSettings) {
    if (!DumbService.isDumb(project)) {
      PhpFile file = ObjectUtils.tryCast(PhpRunUtil.findPsiFile(project, testRunnerSettings.getFilePath(), true), PhpFile.class);
      if (file != null) {
        PhpClass testClass = PhpUnitUtil.findClassByFQNInFile(
          PhpLangUtil.toFQN(StringUtil.notNullize(testRunnerSettings.getClassName())), file, project);
        if (testClass != null) {
          Method method = testClass.findOwnMethodByName(testRunnerSettings.getMethodName());
          if (method != null) {
            return createDependenciesMethodNamesArgument(method, testClass);
          }
        }
      }
    }
    return "::" + StringUtil.notNullize(testRunnerSettings.getMethodName());
  }

  @NotNull
  private static String createDependenciesMethodNamesArgument(@NotNull Method testMethod, @NotNull PhpClass testClass) {
    return '(' + StreamEx.of(collectMethodDependencies(testMethod, testClass))
                         .map(m -> "::" + m.getName()) //NON-NLS
                         .joining("|") + ')';
  }

  @NotNull
  private static Collection<Method> collectMethodDependencies(@NotNull Method testMethod, @NotNull PhpClass testClass) {
    String testNamespace = testClass.getNamespaceName();
    String testClassFQN = testClass.getFQN();

    Deque<Method> dependencies = new ArrayDeque<>();
    dependencies.addLast(testMethod);

    Set<Method> visited = ContainerUtil.newHashSet();
    while (!dependencies.isEmpty()) {
      Method currentMethod = dependencies.pollFirst();
      // add returns false for a method already expanded, so each method's tags are read only once.
      if (visited.add(currentMethod)) {
        PhpDocComment docComment = currentMethod.getDocComment();
        PhpDocTag[] tags = docComment != null ? docComment.getTagElementsByName(DEPENDS_TAG) : PhpDocTag.EMPTY_ARRAY;
        for (PhpDocTag tag : tags) {
          PhpDocRef classOrMethodReference = PsiTreeUtil.getChildOfType(tag, PhpDocRef.class);
          // The test class's namespace is passed as context for resolving the reference.
          Pair<String, String> classAndMethod = PhpUnitUtil.getClassFqnAndMethodName(classOrMethodReference, testNamespace);
          String dependencyClassFQN = classAndMethod.getFirst();
          String dependencyMethodName = classAndMethod.getSecond();
          if (dependencyMethodName != null) {
            if (dependencyClassFQN == null || PhpLangUtil.compareFQN(dependencyClassFQN, testClassFQN) == 0) {
              // Names not declared on the test class resolve to null and are dropped, so inherited
              // or missing methods end the chain.
              ContainerUtil.addIfNotNull(dependencies, testClass.findOwnMethodByName(dependencyMethodName));
            }
          }
        }
      }
    }
    return visited;
  }
}
