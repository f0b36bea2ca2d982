/*
 * Builds the console that shows PHPUnit test results and the command-line arguments that start a
 * PHPUnit or ParaTest run. fillPhpUnitTestRunnerArguments is the entry point for arguments: it
 * picks the configuration and bootstrap files, places them around the user options, then calls
 * fillCommandArguments to add the scope-specific target. For class, method and pattern scopes the
 * target is a regular-expression filter, built by resolving PSI classes and methods and following
 * same-class @depends chains so that required tests run too. Resolution is skipped in dumb mode,
 * and the code then falls back to plain name filters. The class holds no mutable state, only
 * constants.
 */
package com.jetbrains.php.phpunit;

import com.jetbrains.php.run.PhpRunConfiguration;
import com.intellij.execution.runners.ExecutionEnvironment;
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
import com.intellij.util.PathUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.composer.actions.update.ComposerInstalledPackagesService;
import com.jetbrains.php.composer.statistics.ComposerPackageVersion;
import com.jetbrains.php.composer.statistics.ComposerPackageVersionParser;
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
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpUnitExecutionUtil {
  private static final Logger LOG = Logger.getInstance(PhpUnitExecutionUtil.class);

  public static final String PHPUNIT_HELPER_SCRIPT_NAME = "phpunit.php";
  public static final String PHPSTORM_BOOTSTRAP_SCRIPT_NAME = "phpstorm_bootstrap.php";
  public static final String PHPUNIT_VERSION = "IDE_PHPUNIT_VERSION";
  public static final String PHPUNIT_HELPER_ENV_CUSTOM_LOADER = "IDE_PHPUNIT_CUSTOM_LOADER";
  public static final String PHPUNIT_HELPER_ENV_PHPUNIT_PHAR = "IDE_PHPUNIT_PHPUNIT_PHAR";
  public static final String PHPUNIT_HELPER_ENV_PHPUNIT_INCLUDE = "IDE_PHPUNIT_PHPUNIT_INCLUDE";

  /**
   * Doc tag whose references collectMethodDependencies follows to find the tests a method needs.
   */
  private static final String DEPENDS_TAG = "@depends";

  /**
   * Parsed once at class load; requireNonNull makes class initialization fail if the constraint
   * cannot be parsed. hasUnsupportedParaTestOptions compares installed ParaTest versions against
   * it.
   */
  @NotNull
  private static final ComposerPackageVersion PARATEST_FILTER_FIX_VERSION = Objects.requireNonNull(ComposerPackageVersionParser.parseVersion(">=6.6.5"));

  private PhpUnitExecutionUtil() {}

  /**
   * The test console for the run of the environment's profile, a PHP run configuration with a test
   * location.
   */
  @SuppressWarnings({"rawtypes", "unchecked"})
  public static ConsoleView createConsole(@NotNull Project project, @NotNull ProcessHandler processHandler,
                                          @NotNull ExecutionEnvironment environment,
                                          @NotNull PhpUnitQualifiedNameLocationProvider locationProvider) {
    // The cast assumes the run profile is a PhpRunConfiguration; any other profile throws
    // ClassCastException.
    PhpRunConfiguration configuration = (PhpRunConfiguration)environment.getRunProfile();
    return createConsole(project, processHandler, new PhpUnitConsoleProperties(configuration, environment.getExecutor(), locationProvider));
  }

  public static ConsoleView createConsole(@NotNull Project project, @NotNull ProcessHandler processHandler,
                                          @NotNull PhpUnitConsoleProperties properties) {

    // Both stack-trace filters share the configuration's path mapper and are added to the
    // properties before the console is built from them.
    PhpPathMapper pathMapper = properties.getPathMapper();
    properties.addStackTraceFilter(new PhpUnitFilter(project, pathMapper));
    properties.addStackTraceFilter(new XdebugCallStackFilter(project, pathMapper));
    ConsoleView testsOutputConsoleView = SMTestRunnerConnectionUtil.createConsole("PhpUnit", properties);
    testsOutputConsoleView.attachToProcess(processHandler);

    PhpExecutionUtil.addMessageFilters(project, testsOutputConsoleView, pathMapper);
    // Ties the console's lifetime to the project's PHPUnit settings manager, so it is disposed
    // with that service.
    Disposer.register(PhpUnitSettingsManager.getInstance(project), testsOutputConsoleView);
    return testsOutputConsoleView;
  }

  @NotNull
  public static VirtualFile getPhpUnitHelperScriptFile() throws ExecutionException {
    // A "phpunit.script.path" system property overrides the bundled helper script; the refreshing
    // lookup also finds a file created outside the IDE.
    String phpunitScriptPath = System.getProperty("phpunit.script.path");
    if (phpunitScriptPath != null) {
      VirtualFile file = LocalFileSystem.getInstance().refreshAndFindFileByPath(phpunitScriptPath);
      // LOG.assertTrue only logs when the file is missing; the following assert throws only when
      // JVM assertions are enabled.
      LOG.assertTrue(file != null, "Cannot find phpunit script at " + phpunitScriptPath);
      assert file != null;
      return file;
    }

    VirtualFile helperScriptFile = PhpExecutionUtil.getHelperScriptFile(PHPUNIT_HELPER_SCRIPT_NAME);
    assert helperScriptFile != null;
    return helperScriptFile;
  }

  /**
   * Adds "--configuration" followed by the path, mapped through addPathArgument only when the
   * mapping flag is set. With no path, plain PHPUnit gets "--no-configuration", while ParaTest
   * gets nothing and keeps its own default lookup.
   */
  public static void fillConfigurationOption(@Nullable String configurationFilePath, @NotNull PhpCommandSettings command,
                                             boolean useMappingsForConfigurationFile, boolean useParaTest) {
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
      if (!useParaTest) {
        // no configuration file given - disable default loading
        command.addArgument("--no-configuration");
      }
    }
  }

  /**
   * Adds nothing for a null or empty path; otherwise "--bootstrap" and the path, mapped only when
   * the flag is set.
   */
  private static void fillBootstrapOption(@Nullable String bootstrapFilePath, @NotNull PhpCommandSettings command,
                                          boolean useMappingsForBootstrapFile) {
    if (StringUtil.isNotEmpty(bootstrapFilePath)) {
      command.addArgument("--bootstrap");
      if (useMappingsForBootstrapFile) {
        command.addPathArgument(bootstrapFilePath);
      }
      else {
        command.addArgument(bootstrapFilePath);
      }
    }
  }

  /**
   * The configuration file comes from the runner's alternative file first, then the project
   * PHPUnit settings if enabled, else none. Only the alternative file is path-mapped. Argument
   * order depends on the runner: ParaTest gets the bootstrap before user options and passed
   * arguments, PHPUnit after them. Both are followed by the configuration option and the scope
   * target.
   */
  public static void fillPhpUnitTestRunnerArguments(@NotNull Project project, @NotNull PhpUnitTestRunnerSettings testRunnerSettings,
                                                    @NotNull final List<String> arguments, @NotNull PhpCommandSettings command,
                                                    @Nullable PhpUnitSettings phpUnitConfiguration) {
    // Computed once so that bootstrap placement and the configuration fallback agree on the
    // runner.
    final boolean useParaTest = isUseParaTest(project, testRunnerSettings);
    final String configurationFilePath;
    final boolean useLocalConfigurationFile = testRunnerSettings.isUseAlternativeConfigurationFile();
    if (useLocalConfigurationFile) {
      configurationFilePath = testRunnerSettings.getConfigurationFilePath();
    }
    else if (phpUnitConfiguration != null && phpUnitConfiguration.isUseConfigurationFile()) {
      configurationFilePath = phpUnitConfiguration.getConfigurationFilePath();
    }
    else {
      configurationFilePath = null;
    }

    String bootstrapFilePath =
      getBootstrapFilePath(project, testRunnerSettings, command, phpUnitConfiguration, configurationFilePath, useParaTest);
    if (useParaTest) {
      fillBootstrapOption(bootstrapFilePath, command, testRunnerSettings.isUseAlternativeBootstrapFile());
    }
    String testRunnerOptions = testRunnerSettings.getTestRunnerOptions();
    if (StringUtil.isNotEmpty(testRunnerOptions)) {
      // ParametersList.parse splits the option string the way a shell would, keeping quoted parts
      // together; for example --colors "a b" becomes two arguments, --colors and a b.
      command.addArguments(Arrays.asList(ParametersList.parse(testRunnerOptions)));
    }
    command.addArguments(arguments);
    if (!useParaTest) {
      fillBootstrapOption(bootstrapFilePath, command, testRunnerSettings.isUseAlternativeBootstrapFile());
    }
    fillConfigurationOption(configurationFilePath, command, useLocalConfigurationFile, useParaTest);
    fillCommandArguments(project, testRunnerSettings, command);
  }

  /**
   * Same priority as the configuration file: alternative bootstrap, then the project setting,
   * then, only for ParaTest with no configuration file, the result of loading the bundled
   * bootstrap helper through the command. A failed load is logged and yields null, so no bootstrap
   * option is added.
   */
  @Nullable
  private static String getBootstrapFilePath(@NotNull Project project,
                                             @NotNull PhpUnitTestRunnerSettings testRunnerSettings,
                                             @NotNull PhpCommandSettings command,
                                             @Nullable PhpUnitSettings phpUnitConfiguration,
                                             @Nullable String configurationFilePath,
                                             boolean useParaTest) {
    final String bootstrapFilePath;
    if (testRunnerSettings.isUseAlternativeBootstrapFile()) {
      bootstrapFilePath = testRunnerSettings.getBootstrapFilePath();
    }
    else if (phpUnitConfiguration != null && phpUnitConfiguration.isUseBootstrapFile()) {
      bootstrapFilePath = phpUnitConfiguration.getBootstrapFilePath();
    }
    else if (useParaTest && StringUtil.isEmpty(configurationFilePath)) {
      try {
        bootstrapFilePath = PhpExecutionUtil.loadHelperScriptAndGetText(project, PHPSTORM_BOOTSTRAP_SCRIPT_NAME, command, PhpUnitExecutionUtil.class);
      }
      catch (ExecutionException e) {
        LOG.error("Failed to load phpstorm_bootstrap.php script", e);
        return null;
      }
    }
    else {
      bootstrapFilePath = null;
    }
    return bootstrapFilePath;
  }

  /**
   * A class or method that cannot be resolved (dumb mode, missing file, unknown class) falls back
   * to "--filter" instead of "--testsuite".
   */
  public static void fillCommandArguments(@NotNull Project project,
                                          @NotNull PhpUnitTestRunnerSettings testRunnerSettings,
                                          @NotNull PhpCommandSettings command) {
    switch (testRunnerSettings.getScope()) {
      case Directory: {
        // A null directory becomes an empty path argument.
        command.addPathArgument(StringUtil.notNullize(testRunnerSettings.getDirectoryPath()));
        break;
      }
      case Class: {

        PhpClass aClass = findClass(project, testRunnerSettings.getFilePath(), testRunnerSettings.getClassName());
        command.addArgument(aClass != null && PhpUnitUtil.isTestSuite(aClass) ? "--testsuite" : "--filter");
        command.addClassFqnArgument(StringUtil.notNullize(testRunnerSettings.getClassName()));
        addFilePathArgument(testRunnerSettings, command);
        break;
      }
      case Method: {
        PhpClass aClass = findClass(project, testRunnerSettings.getFilePath(), testRunnerSettings.getClassName());
        command.addArgument(aClass != null && PhpUnitUtil.isTestSuite(aClass) ? "--testsuite" : "--filter");
        // The method filter allows an optional suffix for data-set names. For example, with testB
        // depending on testA in class Foo, it becomes /(Foo::testA|Foo::testB)( .*)?$/; if testB
        // cannot be resolved, it becomes /::testB( .*)?$/.
        command.addClassFqnArgument("/" + createMethodWithDependenciesFilterArgument(project, testRunnerSettings) + "( .*)?$/");
        addFilePathArgument(testRunnerSettings, command);
        break;
      }
      case Pattern: {
        command.addArgument("--filter");
        // Pattern filters are anchored only at the end. The target is the file arguments if a file
        // is set, else the directory; with neither, no target path is added.
        command.addArgument("/" + createFilterArgument(project, testRunnerSettings.getTestPatterns()) + "$/");
        if (testRunnerSettings.getFilePath() != null) {
          addFilePathArgument(testRunnerSettings, command);
        }
        else if (testRunnerSettings.getDirectoryPath() != null) {
          command.addPathArgument(testRunnerSettings.getDirectoryPath());
        }
        break;
      }
    }
  }

  /**
   * ParaTest is used only when it is enabled, has a non-empty path and the installed version does
   * not make the chosen scope unsupported.
   */
  public static boolean isUseParaTest(@NotNull Project project, @NotNull PhpUnitTestRunnerSettings testRunnerSettings) {
    return !hasUnsupportedParaTestOptions(project, testRunnerSettings) &&
           testRunnerSettings.isUseParaTest() &&
           StringUtil.isNotEmpty(testRunnerSettings.getParaTestPath());
  }

  /**
   * Returns true only when ParaTest is enabled with a path, its installed version is known and
   * compares below PARATEST_FILTER_FIX_VERSION, and either the scope is outside SUPPORTED_SCOPES
   * or test patterns are set. An unknown version always gives false.
   */
  public static boolean hasUnsupportedParaTestOptions(@NotNull Project project, @NotNull PhpUnitTestRunnerSettings testRunnerSettings) {
    if (!testRunnerSettings.isUseParaTest() || StringUtil.isEmpty(testRunnerSettings.getParaTestPath())) {
      return false;
    }
    // The binary may not exist on disk; the null file is still passed on as the context for the
    // Composer lookup.
    VirtualFile paraTestBin = LocalFileSystem.getInstance().findFileByPath(testRunnerSettings.getParaTestPath());
    ComposerPackageVersion version = getParaTestVersion(project, paraTestBin);
    if (version != null && PARATEST_FILTER_FIX_VERSION.isGreaterThan(version)) {
      PhpUnitTestRunnerSettings.Scope scope = testRunnerSettings.getScope();
      return !PhpParaTestRunner.SUPPORTED_SCOPES.contains(scope) || !testRunnerSettings.getTestPatterns().isEmpty();
    }
    return false;
  }

  /**
   * Reads the installed "brianium/paratest" version from Composer's installed-packages service.
   * Returns null when the service or the package is absent, or when the version string does not
   * parse.
   */
  public static @Nullable ComposerPackageVersion getParaTestVersion(@NotNull Project project, @Nullable VirtualFile context) {
    ComposerInstalledPackagesService installedPackagesService = ComposerInstalledPackagesService.getInstance(project, context);
    if (installedPackagesService == null) {
      return null;
    }
    String versionStr = installedPackagesService.getCurrentPackageVersion("brianium/paratest");
    if (versionStr == null) {
      return null;
    }
    return ComposerPackageVersionParser.parseVersion(versionStr);
  }

  /**
   * Splits the test file path into a name and a parent directory; for example,
   * /p/tests/FooTest.php gives --test-suffix FooTest.php followed by the mapped /p/tests. A null
   * or bare file name adds no directory.
   */
  private static void addFilePathArgument(@NotNull PhpUnitTestRunnerSettings testRunnerSettings, @NotNull PhpCommandSettings command) {
    command.addArgument("--test-suffix");
    command.addArgument(PathUtil.getFileName(StringUtil.notNullize(testRunnerSettings.getFilePath())));
    final String path = PathUtil.getParentPath(StringUtil.notNullize(testRunnerSettings.getFilePath()));
    if (!StringUtil.isEmpty(path)) {
      command.addPathArgument(path);
    }
  }

  @NotNull
  private static String createFilterArgument(@NotNull Project project, @NotNull final List<? extends PhpUnitTestPattern> patterns) {
    // The set removes duplicates once dependency patterns are added to the requested ones;
    // patterns whose method cannot be resolved are kept but add no dependencies.
    final Set<PhpUnitTestPattern> patternsWithDependencies = new HashSet<>(patterns);
    for (final PhpUnitTestPattern pattern : patterns) {
      final Method method = findMethod(project, pattern.getContainingFileAbsolutePath(), pattern.getClassFqn(), pattern.getMethodName());
      final PhpClass containingClass = method != null ? method.getContainingClass() : null;

      if (containingClass != null) {
        for (Method dependencyMethod : collectMethodDependencies(method, containingClass)) {
          // Skips dependencies for which PhpUnitTestPattern.create returns null.
          ContainerUtil.addIfNotNull(patternsWithDependencies, PhpUnitTestPattern.create(dependencyMethod));
        }
      }
    }

    return concatenateTests(patternsWithDependencies);
  }

  @NotNull
  private static String createMethodWithDependenciesFilterArgument(@NotNull Project project, @NotNull PhpUnitTestRunnerSettings testRunnerSettings) {
    final Method method = findMethod(project, testRunnerSettings.getFilePath(), testRunnerSettings.getClassName(), testRunnerSettings.getMethodName());

    if (method != null) {
      final PhpClass testClass = method.getContainingClass();
      if (testClass != null) {
        return createDependenciesMethodNamesArgument(method, testClass);
      }
    }
    // Fallback when the method or its class cannot be resolved: the filter matches the method name
    // after any class.
    return "::" + StringUtil.notNullize(testRunnerSettings.getMethodName());
  }

  @Nullable
  public static Method findMethod(@NotNull Project project, @Nullable String filePath, @Nullable String classFQN, @Nullable String methodName) {
    // PSI lookups need indexes, so dumb mode always returns null. So do a non-PHP file and a class
    // not declared in that file. Only the class's own methods are searched, not inherited ones.
    if (!DumbService.isDumb(project)) {
      final PhpFile file = ObjectUtils.tryCast(PhpRunUtil.findPsiFile(project, filePath, true), PhpFile.class);
      if (file != null) {
        PhpClass testClass = PhpUnitUtil.findClassByFQNInFile(PhpLangUtil.toFQN(StringUtil.notNullize(classFQN)), file, project);
        if (testClass != null) {
          return testClass.findOwnMethodByName(methodName);
        }
      }
    }
    return null;
  }

  @Nullable
  public static PhpClass findClass(@NotNull Project project, @Nullable String filePath, @Nullable String classFQN) {
    // Same lookup as findMethod without the method step; a null class name becomes an empty FQN
    // before conversion.
    if (!DumbService.isDumb(project)) {
      final PhpFile file = ObjectUtils.tryCast(PhpRunUtil.findPsiFile(project, filePath, true), PhpFile.class);
      if (file != null) {
        return PhpUnitUtil.findClassByFQNInFile(PhpLangUtil.toFQN(StringUtil.notNullize(classFQN)), file, project);
      }
    }
    return null;
  }

  @NotNull
  private static String createDependenciesMethodNamesArgument(@NotNull Method testMethod, @NotNull PhpClass testClass) {
    // Dependencies come first in set order, which is unspecified, and the tested method last, each
    // prefixed by the class's presentable FQN and joined as a regex alternation.
    return "(" +
           StreamEx.of(collectMethodDependencies(testMethod, testClass))
             .append(testMethod)
             .map(m -> testClass.getPresentableFQN() + "::" + m.getName())
             .joining("|") +
           ")";
  }

  @NotNull
  private static Collection<Method> collectMethodDependencies(@NotNull Method testMethod, @NotNull final PhpClass testClass) {
    final String testNamespace = testClass.getNamespaceName();
    final String testClassFQN = testClass.getFQN();

    final Deque<Method> dependencies = new ArrayDeque<>();
    dependencies.addLast(testMethod);
    final Set<Method> visited = new HashSet<>();

    while (!dependencies.isEmpty()) {
      final Method currentMethod = dependencies.pollFirst();
      if (visited.add(currentMethod)) {
        final PhpDocComment docComment = currentMethod.getDocComment();
        final PhpDocTag[] tags = docComment != null ? docComment.getTagElementsByName(DEPENDS_TAG) : PhpDocTag.EMPTY_ARRAY;
        for (final PhpDocTag tag : tags) {
          final Pair<String, String> dependencyPair =
            PhpUnitUtil.getClassFqnAndMethodName(PsiTreeUtil.getChildOfType(tag, PhpDocRef.class), testNamespace);
          final String dependencyClassFQN = dependencyPair.getFirst();
          final String dependencyMethodName = dependencyPair.getSecond();
          if (dependencyMethodName != null && (dependencyClassFQN == null || PhpLangUtil.compareFQN(dependencyClassFQN, testClassFQN) == 0)) {
            ContainerUtil.addIfNotNull(dependencies, testClass.findOwnMethodByName(dependencyMethodName));
          }
        }
      }
    }
    // Removes the starting method so only its dependencies are returned, even if a cycle led back
    // to it.
    visited.remove(testMethod);
    return visited;
  }

  @NotNull
  public static String concatenateTests(@NotNull Collection<? extends PhpUnitTestPattern> testPatterns) {
    final Map<String, Collection<String>> testMap = collectArgumentsForCommandLine(testPatterns);
    final int size = testMap.size();

    int added = 0;
    // The capacity is only a size hint.
    StringBuilder builder = new StringBuilder(size * 10);
    for (final Map.Entry<String, Collection<String>> entry : testMap.entrySet()) {
      added += 1;

      builder.append(entry.getKey());
      if (entry.getValue().isEmpty()) {
        builder.append("::").append("(.*)");
      }
      else if (entry.getValue().size() == 1) {
        builder.append("::").append(entry.getValue().iterator().next());
      }
      else {
        builder.append("::(").append(StringUtil.join(entry.getValue(), "|")).append(")");
      }

      if (added < size) {
        builder.append("|");
      }
    }


    String testNames = builder.toString();
    if (size > 1) {
      testNames = "(" + testNames + ")";
    }

    return testNames;
  }

  @NotNull
  public static Map<String, Collection<String>> collectArgumentsForCommandLine(
    @NotNull Collection<? extends PhpUnitTestPattern> testPatterns
  ) {
    // Groups patterns by class FQN; every key has a non-null set, which the map.get calls below
    // rely on.
    final Map<String, Set<PhpUnitTestPattern>> map = StreamEx.of(testPatterns)
      .groupingBy(PhpUnitTestPattern::getClassFqn, Collectors.toSet());

    for (PhpUnitTestPattern pattern : testPatterns) {
      // A pattern with no method selects the whole class, so its set is replaced by an empty one.
      // That empty set stays empty through later removals and keeps
      // formatMethodPatternForCommandLine from receiving an empty method name.
      if (StringUtil.isEmpty(pattern.getMethodName())) {
        map.put(pattern.getClassFqn(), Collections.emptySet());
      }
      else if (StringUtil.isEmpty(pattern.getDataSet())) {
        // A method-wide pattern already covers that method's data sets, so data-set patterns for
        // the same method are dropped.
        map.put(pattern.getClassFqn(), removePatternsWithDataSetsByMethodName(pattern.getMethodName(), map.get(pattern.getClassFqn())));
      }
    }

    // Doubling backslashes keeps namespace separators literal in the regex; for example,
    // App\FooTest becomes App\\FooTest.
    return StreamEx.of(map.keySet())
      .toMap(
        StringUtil::escapeBackSlashes,
        k -> ContainerUtil.map(map.get(k), PhpUnitExecutionUtil::formatMethodPatternForCommandLine)
      );
  }

  @NotNull
  public static Set<PhpUnitTestPattern> removePatternsWithDataSetsByMethodName(
    @NotNull String methodName,
    @NotNull Set<PhpUnitTestPattern> patterns) {
    // Returns a new set; patterns for other methods, and the method's own pattern without a data
    // set, are kept.
    return StreamEx.of(patterns)
      .remove(p -> StringUtil.isNotEmpty(p.getDataSet()) && StringUtil.equals(methodName, p.getMethodName()))
      .toSet();
  }

  @NotNull
  private static String formatMethodPatternForCommandLine(@NotNull PhpUnitTestPattern pattern) {
    assert StringUtil.isNotEmpty(pattern.getMethodName());
    final StringBuilder sb = new StringBuilder();
    sb.append(pattern.getMethodName());
    final String dataSet = pattern.getDataSet();
    if (StringUtil.isNotEmpty(dataSet)) {
      sb.append(" with data set ");
      if (!dataSet.startsWith("#")) {
        sb.append('"').append(StringUtil.escapeToRegexp((StringUtil.unquoteString(dataSet)))).append('"');
      }
      else {
        sb.append(dataSet);
      }
    }
    else {
      sb.append("( .*)?$");
    }
    return sb.toString();
  }
}
