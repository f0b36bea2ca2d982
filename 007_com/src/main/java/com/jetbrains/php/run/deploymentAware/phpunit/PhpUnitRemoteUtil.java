/*
 * Validates and names remote PHPUnit run configurations. checkScopeAndOptions switches on the
 * settings' scope and calls the getAndCheck methods, which resolve paths through the local file
 * system and require them to lie under a project content root. Each check throws a
 * RuntimeConfigurationError with a bundle message on the first problem. Class and method checks
 * run only outside dumb mode, because the class lookup goes through PhpIndex limited to the single
 * test file. isTestClass and isTestMethod apply PHPUnit conventions: a public static suite method,
 * a superclass named PHPUnit_Framework_TestCase, a "test" name prefix or an @test doc tag.
 * generateName builds a display name from the same settings.
 */
package com.jetbrains.php.run.deploymentAware.phpunit;

import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.DumbService;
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

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PHPUnit remote utilities.
 */
public final class PhpUnitRemoteUtil {

  /**
   * Compared verbatim with getSuperName of each class visited in the hierarchy.
   */
  private static final String PHPUNIT_TEST_CLASS = "PHPUnit_Framework_TestCase";
  private static final String PHPUNIT_SUITE_METHOD = "suite";
  private static final String PHPUNIT_TEST_METHOD_PREFIX = "test";
  private static final String PHPUNIT_TEST_METHOD_ANNOTATION = "@test";

  private PhpUnitRemoteUtil() {
    // utils class
  }

  /**
   * Check scope and all options which are significant for this scope.
   */
  public static void checkScopeAndOptions(Project project, PhpUnitRemoteConfigurationSettings params)
    throws RuntimeConfigurationError {
    VirtualFile testFile;
    PhpClass clazz;

    // Directory and File scopes only validate the path. Class and Method scopes also resolve the
    // class and method, but only when indexes are ready. XML scope only requires that a
    // configuration file can be found.
    switch (params.getScope()) {
      case Directory:
        getAndCheckDirectory(params.getPath(), project);
        break;
      case File:
        getAndCheckFile(params.getPath(), project);
        break;
      case Class:
        testFile = getAndCheckFile(params.getPath(), project);
        if (!DumbService.isDumb(project)) {
          getAndCheckClass(params.getClassName(), testFile, project);
        }
        break;
      case Method:
        testFile = getAndCheckFile(params.getPath(), project);
        if (!DumbService.isDumb(project)) {
          clazz = getAndCheckClass(params.getMethodClassName(), testFile, project);
          getAndCheckMethod(params.getMethodName(), clazz);
        }
        break;
      case XML:
        PhpUnitConfigurationFile configuration = PhpUnitConfigurationFile.findByRunConfiguration(project, params);
        if (configuration == null) {
          throw new RuntimeConfigurationError(PhpBundle.message("php.xml.file.path.empty"));
        }
    }

    // Whatever the scope, any configuration file that resolves is validated, and a non-empty
    // message from validate becomes the error.
    PhpUnitConfigurationFile configuration = PhpUnitConfigurationFile.findByRunConfiguration(project, params);
    if (configuration != null) {
      String validate = configuration.validate();
      if (StringUtil.isNotEmpty(validate)) {
        throw new RuntimeConfigurationError(validate);
      }
    }


    // Group filtering is ignored for Method scope. For every other scope, turning groups on with
    // both the included and excluded lists empty is an error.
    if (params.getIsGroupsUsed() && params.getScope() != PhpUnitRemoteConfigurationSettings.Scope.Method) {

      if (params.getIncludedGroups().isEmpty() && params.getExcludedGroups().isEmpty()) {
        throw new RuntimeConfigurationError(PhpBundle.message("php.unit.no.groups.chosen"));
      }
    }
  }

  /**
   * Generates name for configuration based on its params
   *
   * @param params parameters of configuration to generate name from
   * @return generated name
   */
  @NotNull
  public static String generateName(@NotNull final PhpUnitRemoteConfigurationSettings params) {
    String name;
    // For example, File scope with path /srv/tests/FooTest.php and server "staging" gives
    // "FooTest.php on staging". A blank server name is replaced by the bundle's "server" text.
    // Null paths and names become empty strings rather than failing.
    switch (params.getScope()) {
      case Directory:
      case File:
        name = PathUtil.getFileName(StringUtil.notNullize(params.getPath()));
        break;
      case Class:
        name = PhpLangUtil.toShortName(StringUtil.notNullize(params.getClassName()));
        break;
      case Method:
        name = StringUtil.notNullize(params.getMethodName());
        break;
      case XML:
        name = PathUtil.getFileName(StringUtil.notNullize(params.getConfigFileName()));
        break;
      default:
        assert false : "Unknown scope: " + params.getScope();
        return null;
    }

    final String serverName = params.getServerName();

    final String presentableServerName;

    if (StringUtil.isEmptyOrSpaces(serverName)) {
      presentableServerName = PhpBundle.message("server");
    }
    else {
      presentableServerName = serverName;
    }

    return name + " on " + presentableServerName;
  }

  /**
   * Fails for a blank path, for a path that is missing, invalid or a directory, and for a file
   * outside every content root. The "not in project" error is reported only for a file that
   * exists.
   */
  public static VirtualFile getAndCheckFile(@Nullable final String path, Project project) throws RuntimeConfigurationError {
    if (StringUtil.isEmptyOrSpaces(path)) {
      throw new RuntimeConfigurationError(PhpBundle.message("php.file.name.empty", path));
    }
    VirtualFile file = LocalFileSystem.getInstance().findFileByPath(path);

    if (file != null && file.isValid() && !file.isDirectory()) {
      if (!isVirtualFileUnderSourceRoot(file, project)) {
        throw new RuntimeConfigurationError(PhpBundle.message("file.not.in.project", path));
      }

      return file;
    }
    throw new RuntimeConfigurationError(PhpBundle.message("php.file.not.found", path));
  }

  /**
   * Runs the same checks as getAndCheckFile but requires a directory. It also requires that at
   * least one PHP file is indexed beneath it.
   */
  public static VirtualFile getAndCheckDirectory(@Nullable final String path, Project project) throws RuntimeConfigurationError {
    if (StringUtil.isEmptyOrSpaces(path)) {
      throw new RuntimeConfigurationError(PhpBundle.message("php.directory.name.empty", path));
    }
    VirtualFile file = LocalFileSystem.getInstance().findFileByPath(path);

    if (file != null && file.isValid() && file.isDirectory()) {
      if (!isVirtualFileUnderSourceRoot(file, project)) {
        throw new RuntimeConfigurationError(PhpBundle.message("directory.not.in.project", path));
      }

      if (!checkDirectoryContainsPhpFiles(file, project)) {
        throw new RuntimeConfigurationError(PhpBundle.message("directory.contains.no.php.files", path));
      }

      return file;
    }
    throw new RuntimeConfigurationError(PhpBundle.message("php.directory.not.found", path));
  }

  public static PhpClass getAndCheckClass(@Nullable final String className, VirtualFile testFile, Project project) throws RuntimeConfigurationError {
    PhpClass testClass;
    if (StringUtil.isEmptyOrSpaces(className)) {
      throw new RuntimeConfigurationError(PhpBundle.message("test.class.is.empty"));
    }
    // findUniqueClassByName throws when there are no matches or several, so testClass is non-null
    // here. Passing true lets suite classes pass.
    testClass = findUniqueClassByName(className, testFile, project);
    if (!isTestClass(testClass, true)) {
      throw new RuntimeConfigurationError(PhpBundle.message("php.not.test.class.or.suite", testClass.getName()));
    }
    return testClass;
  }

  public static Method getAndCheckMethod(@Nullable final String methodName, PhpClass testClass) throws RuntimeConfigurationError {
    if (StringUtil.isEmptyOrSpaces(methodName)) {
      throw new RuntimeConfigurationError(PhpBundle.message("php.method.name.empty"));
    }
    // The class's method is looked up by name, then checked first for existence and then against
    // the PHPUnit test-method rules.
    @SuppressWarnings("ConstantConditions") Method method = testClass.findMethodByName(methodName);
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

    // An empty result, or a single null entry, counts as not found, and more than one class with
    // that name in the file is a duplicate. In dumb mode the lookup returns empty, which would end
    // up here as "not found".
    if (classes.isEmpty() || classes.size() == 1 && classes.iterator().next() == null) {
      throw new RuntimeConfigurationError(PhpBundle.message("php.class.not.found", name));
    }
    if (classes.size() > 1) {
      throw new RuntimeConfigurationError(PhpBundle.message("php.class.duplicate", name));
    }

    return classes.iterator().next();
  }

  public static boolean isTestClass(@Nullable PhpClass phpClass, boolean allowSuite) {
    // Abstract classes and interfaces never qualify. With allowSuite, one public, non-abstract,
    // static suite() method is enough, and the hierarchy is not checked.
    if (phpClass == null || phpClass.isAbstract() || phpClass.isInterface()) {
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

    // The Ref carries the result out of the anonymous processor. Returning false from process
    // stops the hierarchy walk at the first class whose super name equals
    // PHPUnit_Framework_TestCase.
    final Ref<Boolean> isTestClassRef = new Ref<>(false);
    PhpClassHierarchyUtils.processSuperClasses(phpClass, true, true, new Processor<PhpClass>() {
      @Override
      public boolean process(PhpClass aClass) {
        String superClassName = aClass.getSuperName();
        if (superClassName != null && PHPUNIT_TEST_CLASS.equals(superClassName)) {
          isTestClassRef.set(true);
        }

        return !isTestClassRef.get(); // stop once found
      }
    });
    return isTestClassRef.get();
  }

  private static boolean canBeTestMethod(@NotNull Method method) {
    // A test or suite method must be public and not abstract.
    return !method.isAbstract() && method.getModifier().isPublic(); // cannot be private, protected or abstract
  }

  private static boolean isSuiteMethod(@NotNull Method method) {
    return PHPUNIT_SUITE_METHOD.equals(method.getName()) &&
           canBeTestMethod(method) && method.getModifier().isStatic();
  }

  public static boolean isTestMethod(@NotNull Method method) {
    final String methodName = method.getName();
    if (canBeTestMethod(method)) { // cannot be private, protected or abstract
      // For example, public testAdd qualifies by its prefix and public static suite qualifies as a
      // suite. A public helper() qualifies only if its doc comment has an @test tag.
      if (methodName.startsWith(PHPUNIT_TEST_METHOD_PREFIX) && canBeTestMethod(method) || isSuiteMethod(method)) {
        return true;
      }

      // let's check phpdoc
      PhpDocComment docComment = method.getDocComment();

      if (docComment != null && docComment.getTagElementsByName(PHPUNIT_TEST_METHOD_ANNOTATION).length > 0) {
        return true;
      }
    }

    return false;
  }

  public static boolean isVirtualFileUnderSourceRoot(VirtualFile virtualFile, Project project) {
    ProjectFileIndex index = ProjectRootManager.getInstance(project).getFileIndex();
    // Any content root is enough, not only source roots, and a null file gives false.
    if (virtualFile != null && index.getContentRootForFile(virtualFile) != null) {
      return true;
    }

    return false;
  }

  public static boolean checkMethod(@NotNull Method method) {
    // Used for a single method: the class must reach PHPUnit_Framework_TestCase through its
    // hierarchy, because suite-only classes are not accepted here.
    return isTestClass(method.getContainingClass(), false) && isTestMethod(method);
  }

  private static boolean checkDirectoryContainsPhpFiles(VirtualFile directory, Project project) {
    // A directory that belongs to no module is reported as having no PHP files. Otherwise the
    // search covers the module content plus dependencies, intersected with the directory and its
    // subdirectories.
    Module module = ProjectRootManager.getInstance(project).getFileIndex().getModuleForFile(directory);
    if (module != null) {
      final GlobalSearchScope scope = module.getModuleContentWithDependenciesScope()
        .intersectWith(GlobalSearchScopes.directoryScope(project, directory, true));

      return FileTypeIndex.getFiles(PhpFileType.INSTANCE, scope).size() > 0;
    }

    return false;
  }

  public static Collection<PhpClass> findClassesByNameInFile(String name, VirtualFile file, Project project){
    // Returns an empty list while indexes are unavailable. checkScopeAndOptions checks for dumb
    // mode before reaching this, so that state does not show up there as "class not found".
    if(DumbService.isDumb(project)) return Collections.emptyList();

      final GlobalSearchScope scope = GlobalSearchScope.fileScope(project, file);
      return PhpIndex.getInstance(project).getClassesByNameInScope(name, scope);
  }
}
