/*
 * Validates the settings of a remote PHPUnit run configuration and derives its default name.
 * checkScopeAndOptions dispatches on the chosen scope to the getAndCheck helpers. Each helper
 * resolves a path, class or method and throws RuntimeConfigurationError with a localized message
 * at the first failed rule, and the class check feeds its result into the method check. A class
 * counts as a test if it is concrete and either has a public static suite method or some class in
 * its superclass chain declares PHPUnit_Framework_TestCase as its parent. Lookups go through the
 * project file index and PhpIndex, restricted to content roots or single files.
 */
package com.jetbrains.php.run.deploymentAware.phpunit;

import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.FileTypeIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScopes;
import com.intellij.util.PathUtil;
import com.intellij.util.Processor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.phpunit.PhpUnitConfiguration;
import com.jetbrains.php.run.PhpRunUtil;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpUnitRemoteUtil {
  /**
   * Compared for exact equality against each visited class's declared parent name in isTestClass.
   */
  private static final String PHPUNIT_TEST_CLASS = "PHPUnit_Framework_TestCase";
  private static final String PHPUNIT_SUITE_METHOD = "suite";
  private static final String PHPUNIT_TEST_METHOD_PREFIX = "test";
  /**
   * PHPDoc tag that marks a method as a test even without the test name prefix.
   */
  private static final String PHPUNIT_TEST_METHOD_ANNOTATION = "@test";

  private PhpUnitRemoteUtil() {
  }

  /**
   * Throws on the first problem found: scope-specific checks run first, then the configuration
   * file path, then the group selection. For Method scope the class is taken from
   * getMethodClassName, not getClassName.
   */
  public static void checkScopeAndOptions(Project project, PhpUnitRemoteRunConfiguration.Settings params) throws RuntimeConfigurationError {
    VirtualFile testFile;
    PhpClass clazz;

    switch (params.getScope()) {
      case Directory:
        getAndCheckDirectory(params.getPath(), project);
        break;
      case File:
        getAndCheckFile(params.getPath(), project);
        break;
      case Class:
        testFile = getAndCheckFile(params.getPath(), project);
        getAndCheckClass(params.getClassName(), testFile, project);
        break;
      case Method:
        testFile = getAndCheckFile(params.getPath(), project);
        clazz = getAndCheckClass(params.getMethodClassName(), testFile, project);
        getAndCheckMethod(params.getMethodName(), clazz);
        break;
      case XML:
        // XML scope needs a configuration file from either the alternative file setting or the
        // project PHPUnit settings.
        if (StringUtil.isEmpty(getPhpUnitConfigurationFile(project, params))) {
          throw new RuntimeConfigurationError(PhpBundle.message("php.xml.file.path.empty"));
        }
        break;
    }
    // Checked for every scope: a null or empty name passes, but a non-empty one must be a valid
    // file path. Example: with the project option off and no alternative file, the result is null
    // and nothing is thrown.
    String configFileName = getPhpUnitConfigurationFile(project, params);
    if (StringUtil.isNotEmpty(configFileName) && !PhpRunUtil.isValidFilePath(configFileName)) {
      throw new RuntimeConfigurationError(PhpBundle.message("configuration.file.not.found", configFileName));
    }
    // Group filtering is ignored for Method scope; for any other scope, enabling groups while both
    // the included and excluded lists are empty is an error.
    if (params.getIsGroupsUsed()
        && params.getScope() != PhpUnitRemoteRunConfiguration.Settings.Scope.Method
        && params.getIncludedGroups().isEmpty() && params.getExcludedGroups().isEmpty()) {
      throw new RuntimeConfigurationError(PhpBundle.message("php.unit.no.groups.chosen"));
    }
  }

  @NotNull
  public static String generateName(@NotNull PhpUnitRemoteRunConfiguration.Settings params) {
    String shortName;

    switch (params.getScope()) {
      case Directory:
      case File:
        // Null paths become empty strings, giving an empty short name rather than an exception.
        shortName = PathUtil.getFileName(StringUtil.notNullize(params.getPath()));
        break;
      case Class:
        shortName = PhpLangUtil.toShortName(StringUtil.notNullize(params.getClassName()));
        break;
      case Method:
        shortName = StringUtil.notNullize(params.getMethodName());
        break;
      case XML:
        shortName = PathUtil.getFileName(StringUtil.notNullize(params.getConfigFileName()));
        break;
      default:
        assert false : "Unknown scope: " + params.getScope();

        return null;
    }

    String serverName = params.getServerName();
    String presentableServerName = StringUtil.isEmptyOrSpaces(serverName) ? PhpBundle.message("server") : serverName;
    return shortName + " on " + presentableServerName;
  }

  /**
   * Refreshes before lookup, so a file created outside the IDE is found. Rejects blank paths,
   * missing or invalid files, directories, and files outside every content root.
   */
  public static VirtualFile getAndCheckFile(@Nullable String path, Project project) throws RuntimeConfigurationError {
    if (StringUtil.isEmptyOrSpaces(path)) {
      throw new RuntimeConfigurationError(PhpBundle.message("php.file.name.empty", path));
    }
    VirtualFile file = LocalFileSystem.getInstance().refreshAndFindFileByPath(path);
    if (file == null || !file.isValid() || file.isDirectory()) {
      throw new RuntimeConfigurationError(PhpBundle.message("php.file.not.found", path));
    }
    if (!isVirtualFileUnderSourceRoot(file, project)) {
      throw new RuntimeConfigurationError(PhpBundle.message("file.not.in.project", path));
    }

    return file;
  }

  /**
   * Same checks as getAndCheckFile, but the path must be a directory under which the file index
   * finds PHP files.
   */
  public static VirtualFile getAndCheckDirectory(@Nullable String path, Project project) throws RuntimeConfigurationError {
    if (StringUtil.isEmptyOrSpaces(path)) {
      throw new RuntimeConfigurationError(PhpBundle.message("php.directory.name.empty", path));
    }
    VirtualFile file = LocalFileSystem.getInstance().refreshAndFindFileByPath(path);
    if (file == null || !file.isValid() || !file.isDirectory()) {
      throw new RuntimeConfigurationError(PhpBundle.message("php.directory.not.found", path));
    }
    if (!isVirtualFileUnderSourceRoot(file, project)) {
      throw new RuntimeConfigurationError(PhpBundle.message("directory.not.in.project", path));
    }
    if (!checkDirectoryContainsPhpFiles(file, project)) {
      throw new RuntimeConfigurationError(PhpBundle.message("directory.contains.no.php.files", path));
    }
    return file;
  }

  /**
   * Resolves the name only among classes declared in testFile. Abstract classes, interfaces, and
   * classes that are neither PHPUnit test cases nor suites are rejected.
   */
  public static PhpClass getAndCheckClass(@Nullable String className, VirtualFile testFile, Project project)
    throws RuntimeConfigurationError {
    if (StringUtil.isEmptyOrSpaces(className)) {
      throw new RuntimeConfigurationError(PhpBundle.message("test.class.is.empty"));
    }
    PhpClass testClass = findUniqueClassByName(className, testFile, project);
    if (!isTestClass(testClass, true)) {
      // testClass is non-null here because findUniqueClassByName throws instead of returning null.
      throw new RuntimeConfigurationError(PhpBundle.message("php.not.test.class.or.suite", testClass.getName()));
    }
    return testClass;
  }

  public static Method getAndCheckMethod(@Nullable String methodName, PhpClass testClass) throws RuntimeConfigurationError {
    if (StringUtil.isEmptyOrSpaces(methodName)) {
      throw new RuntimeConfigurationError(PhpBundle.message("php.method.name.empty"));
    }
    // The method must exist on the class and then qualify under isTestMethod.
    Method method = testClass.findMethodByName(methodName);
    if (method == null) {
      throw new RuntimeConfigurationError(PhpBundle.message("php.method.not.found", methodName, testClass.getName()));
    }
    if (!isTestMethod(method)) {
      throw new RuntimeConfigurationError(PhpBundle.message("php.not.test.method", methodName, testClass.getName()));
    }

    return method;
  }

  public static PhpClass findUniqueClassByName(String name, VirtualFile file, Project project) throws RuntimeConfigurationError {
    Collection<PhpClass> classes = findClassesByNameInFile(name, file, project);
    // A single null entry is treated the same as no match; more than one declaration of the name
    // in the file is rejected as ambiguous.
    if (classes.isEmpty() || classes.size() == 1 && classes.iterator().next() == null) {
      throw new RuntimeConfigurationError(PhpBundle.message("php.class.not.found", name));
    }
    if (classes.size() > 1) {
      throw new RuntimeConfigurationError(PhpBundle.message("php.class.duplicate", name));
    }
    return classes.iterator().next();
  }

  /**
   * allowSuite lets a class with a public static suite method count as a test even without a
   * PHPUnit parent. checkMethod passes false, so only real test cases qualify there.
   */
  public static boolean isTestClass(@Nullable PhpClass phpClass, boolean allowSuite) {
    if (phpClass == null) {
      return false;
    }
    if (phpClass.isAbstract() || phpClass.isInterface()) {
      return false;
    }
    if (allowSuite) {
      Collection<Method> methods = phpClass.getMethods();
      for (Method method : methods) {
        if (isSuiteMethod(method)) {
          return true;
        }
      }
    }
    // Ref carries the result out of the anonymous processor; returning false from process stops
    // the walk as soon as a match is found.
    final Ref<Boolean> isTestClassRef = new Ref<Boolean>(false);
    PhpClassHierarchyUtils.processSuperClasses(phpClass, true, true, new Processor<PhpClass>() {
      @Override
      public boolean process(PhpClass aClass) {
        String superClassName = aClass.getSuperName();
        if (superClassName != null && PHPUNIT_TEST_CLASS.equals(superClassName)) {
          isTestClassRef.set(true);
        }
        return !isTestClassRef.get();
      }
    });

    return isTestClassRef.get();
  }

  private static boolean canBeTestMethod(@NotNull Method method) {
    // Both test methods and suite methods must be public and non-abstract.
    return !method.isAbstract() && method.getModifier().isPublic();
  }

  private static boolean isSuiteMethod(@NotNull Method method) {
    return PHPUNIT_SUITE_METHOD.equals(method.getName()) && canBeTestMethod(method) &&method.getModifier().isStatic();
  }

  public static boolean isTestMethod(@NotNull Method method) {
    String name = method.getName();
    if (canBeTestMethod(method)) {
      if ((name.startsWith(PHPUNIT_TEST_METHOD_PREFIX) && canBeTestMethod(method)) || isSuiteMethod(method)) {
        return true;
      }

      PhpDocComment docComment = method.getDocComment();
      if (docComment != null && docComment.getTagElementsByName(PHPUNIT_TEST_METHOD_ANNOTATION).length > 0) {
        return true;
      }
    }

    return false;
  }

  public static boolean isVirtualFileUnderSourceRoot(VirtualFile virtualFile, Project project) {
    ProjectFileIndex index = ProjectRootManager.getInstance(project).getFileIndex();
    // Uses content roots, so any file inside project content qualifies, source root or not; a null
    // file yields false.
    return virtualFile != null && index.getContentRootForFile(virtualFile) != null;
  }

  /**
   * Unlike getAndCheckClass, a suite method alone does not make the containing class a test class
   * here.
   */
  public static boolean checkMethod(@NotNull Method method) {
    return isTestClass(method.getContainingClass(), false) && isTestMethod(method);
  }

  /**
   * Searches the directory's module content and dependencies, intersected with the directory
   * subtree. A directory that belongs to no module always fails.
   */
  private static boolean checkDirectoryContainsPhpFiles(VirtualFile directory, Project project) {
    Module module = ProjectRootManager.getInstance(project).getFileIndex().getModuleForFile(directory);
    if (module != null) {
      GlobalSearchScope scope = module.getModuleContentWithDependenciesScope();
      scope = scope.intersectWith(GlobalSearchScopes.directoryScope(project, directory, true));

      return FileTypeIndex.getFiles(PhpFileType.INSTANCE, scope).size() > 0;
    }
    return false;
  }

  /**
   * Searches the PHP index restricted to this one file, so same-named classes elsewhere in the
   * project are ignored.
   */
  public static Collection<PhpClass> findClassesByNameInFile(String name, VirtualFile file, Project project) {
    GlobalSearchScope scope = GlobalSearchScope.fileScope(project, file);
    return PhpIndex.getInstance(project).getClassesByNameInScope(name, scope);
  }
  /**
   * An enabled alternative file always wins, even if its name is empty. Otherwise the project
   * PHPUnit settings supply a path only when their use-configuration-file option is on, and the
   * result is null if it is not.
   */
  public static String getPhpUnitConfigurationFile(@NotNull Project project, @NotNull PhpUnitRemoteRunConfiguration.Settings settings) {
    if (settings.isUseAlternativeConfigurationFile()) {
      return settings.getConfigFileName();
    }
    final PhpUnitConfiguration.State phpUnitConfiguration = PhpUnitConfiguration.getInstance(project).getState();
    return phpUnitConfiguration != null && phpUnitConfiguration.isUseConfigurationFile() ? phpUnitConfiguration.getConfigurationFilePath()
                                                                                         : null;
  }
}
