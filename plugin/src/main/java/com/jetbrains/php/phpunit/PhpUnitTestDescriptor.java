/*
 * Links PHPUnit test classes and methods to the production code they exercise, in both directions.
 * Going from production code to tests, it merges the superclass's suffix-based matches ("Test")
 * with covering tests from PhpIndex, then adds test methods named "test" plus the capitalized
 * method name. Going from tests to production code, it resolves paths recorded in
 * PhpUnitCoversIndex for the test class and its methods, then falls back to stripping the "test"
 * prefix from a test method name. Results are gathered in hash sets, so a class or method reached
 * by several routes appears once.
 */
package com.jetbrains.php.phpunit;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpPathInfo;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpUnitCoversIndex;
import com.jetbrains.php.testFramework.PhpSuffixBasedTestDescriptor;
import com.jetbrains.php.testFramework.PhpTestCreateInfo;
import com.jetbrains.php.testFramework.PhpUnit6TestCreateInfo;
import com.jetbrains.php.testFramework.PhpUnitTestCreateInfo;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnitTestDescriptor extends PhpSuffixBasedTestDescriptor {
  public static final PhpUnitTestDescriptor INSTANCE = new PhpUnitTestDescriptor();
  public static final List<String> SUFFIXES = new SmartList<>("Test");

  private static final List<PhpTestCreateInfo> TEST_CREATE_INFOS =
    new SmartList(PhpUnit6TestCreateInfo.INSTANCE, PhpUnitTestCreateInfo.INSTANCE);

  private static final String TEST_METHOD_NAME_PREFIX = "test";

  @NotNull
  @Override
  protected Collection<String> getNameSuffixes() {
    return SUFFIXES;
  }

  @NotNull
  @Override
  public Collection<PhpTestCreateInfo> getTestCreateInfos() {
    return TEST_CREATE_INFOS;
  }

  @Override
  public @NotNull Collection<PhpClass> findTests(@NotNull PhpClass clazz) {
    Project project = clazz.getProject();
    // Copying into a HashSet merges classes found by name suffix and by the coverage index without
    // duplicates.
    Set<PhpClass> result = new HashSet<>(super.findTests(clazz));
    PhpIndex phpIndex = PhpIndex.getInstance(project);
    result.addAll(phpIndex.getCoveringTestClasses(project, clazz.getFQN()));
    return result;
  }

  @NotNull
  private static Set<String> getCoveredClassesFQN(@NotNull PhpClass testClass) {
    String defaultCoveredClassName = PhpUnitUtil.getDefaultCoveredClassName(testClass);

    Set<String> result = StreamEx.of(PhpUnitCoversIndex.getCoveredPaths(testClass, null)).map(PhpPathInfo::getClassFQN).toSet();
    PhpClassHierarchyUtils.processMethods(testClass, testClass, (element, subClass, baseClass) -> {
      Method m = element;
      if (!(m instanceof PhpDocMethod)) {
        for (PhpPathInfo path : PhpUnitCoversIndex.getCoveredPaths(m, defaultCoveredClassName)) {
          result.add(path.getClassFQN());
        }
      }
      return true;
    }, true, false);
    return result;
  }

  @Override
  public @NotNull Collection<PhpClass> findClasses(@NotNull PhpClass test, @NotNull String testName) {
    PhpIndex index = PhpIndex.getInstance(test.getProject());
    // One FQN can resolve to several PhpClass definitions, and all of them are kept.
    Set<PhpClass> coveredClasses = StreamEx.of(getCoveredClassesFQN(test)).toFlatCollection(index::getClassesByFQN, HashSet::new);
    Collection<PhpClass> result = new HashSet<>(super.findClasses(test, testName));
    result.addAll(coveredClasses);
    return result;
  }

  @NotNull
  @Override
  public Collection<Method> findTests(@NotNull Method method) {
    Collection<Method> result = new HashSet<>();
    Project project = method.getProject();
    PhpIndex phpindex = PhpIndex.getInstance(project);
    Collection<Method> coveringTestMethods = phpindex.getCoveringTestMethods(project, method);
    result.addAll(coveringTestMethods);
    addTestMethodsByName(method, result);
    return result;
  }

  /**
   * For method "save" in class Repo, this looks up an own method "testSave" in each test class
   * that findTests(Repo) returns; methods declared only in a parent test class are not found.
   */
  public void addTestMethodsByName(@NotNull Method method, @NotNull Collection<Method> result) {
    PhpClass containingClass = method.getContainingClass();
    if (containingClass != null) {
      String testMethodName = "test" + StringUtil.capitalize(method.getName());
      for (PhpClass testClass : findTests(containingClass)) {
        ContainerUtil.addIfNotNull(result, testClass.findOwnMethodByName(testMethodName));
      }
    }
  }

  @Override
  public @NotNull Collection<Method> findMethods(@NotNull Method testMethod) {
    Set<Method> result = new HashSet<>();
    PhpIndex index = PhpIndex.getInstance(testMethod.getProject());
    PhpClass testClass = testMethod.getContainingClass();

    Collection<PhpPathInfo> coveredPaths = PhpUnitCoversIndex.getCoveredPaths(testMethod,
                                                                              PhpUnitUtil.getDefaultCoveredClassName(testClass));

    // Each covered path is applied in one of three ways: an access filter takes priority, then a
    // single method name, and a bare class name adds all of that class's own methods.
    for (PhpPathInfo path : coveredPaths) {
      for (PhpClass clazz : index.getClassesByFQN(path.getClassFQN())) {
        if (!path.getAccess().isEmpty()) {
          addMethodsByAccess(result, path, clazz);
        }
        else if (StringUtil.isNotEmpty(path.getMethodName())) {
          ContainerUtil.addIfNotNull(result, clazz.findOwnMethodByName(path.getMethodName()));
        }
        else { // if a single className is provided include all methods
          ContainerUtil.addAll(result, clazz.getOwnMethods());
        }
      }
    }

    addCoveredMethodsFromTestClass(result, index, testClass);
    addMethodsByName(testMethod, testClass, result);
    return result;
  }

  /**
   * Only class-level paths that name a method contribute here; paths naming just a class are
   * skipped, unlike in findMethods, where such a path adds every own method.
   */
  private static void addCoveredMethodsFromTestClass(@NotNull Set<Method> result,
                                                     @NotNull PhpIndex index,
                                                     @Nullable PhpClass testClass) {
    if (testClass == null) {
      return;
    }
    Collection<PhpPathInfo> coveredPaths = PhpUnitCoversIndex.getCoveredPaths(testClass, null);

    for (PhpPathInfo path : coveredPaths) {
      if (StringUtil.isEmpty(path.getMethodName())) {
        continue;
      }

      for (PhpClass clazz : index.getClassesByFQN(path.getClassFQN())) {
        ContainerUtil.addIfNotNull(result, clazz.findOwnMethodByName(path.getMethodName()));
      }
    }
  }

  private void addMethodsByName(@NotNull Method testMethod,
                                @Nullable PhpClass testClass,
                                @NotNull Collection<Method> result) {
    if (testClass != null) {
      String testMethodName = testMethod.getName();
      if (StringUtil.startsWith(testMethodName, TEST_METHOD_NAME_PREFIX)) {
        // For example, "testSaveAll" gives "saveAll"; a method named exactly "test" gives an empty
        // name, which usually matches nothing.
        String targetMethodName = StringUtil.decapitalize(testMethodName.substring(TEST_METHOD_NAME_PREFIX.length()));

        // The test class's own name is passed as the test name, so the lookup uses the same class
        // resolution as findClasses.
        for (PhpClass targetClass : findClasses(testClass, testClass.getName())) {
          ContainerUtil.addIfNotNull(result, targetClass.findOwnMethodByName(targetMethodName));
        }
      }
    }
  }

  /**
   * Adds each non-doc method whose access text equals the path's access, or, when the path is
   * inverse, each method whose access differs; for example, an inverse "public" path selects every
   * non-public method.
   */
  private static void addMethodsByAccess(@NotNull Set<Method> result,
                                         @NotNull PhpPathInfo path,
                                         @NotNull PhpClass clazz) {
    PhpClassHierarchyUtils.processMethods(clazz, clazz, (element, subClass, baseClass) -> {
      Method m = element;
      if (!(m instanceof PhpDocMethod)) {
        boolean accessMatches = StringUtil.equals(m.getAccess().toString(), path.getAccess());
        if ((path.isInverseAccess() && !accessMatches) ||
            (!path.isInverseAccess() && accessMatches)) {
            result.add(m);
        }
      }
      return true;
    }, true, false);
  }

  @Nullable
  public static String getTargetClassName(@Nullable PhpClass testClass) {
    if (testClass == null) {
      return null;
    }
    String testName = testClass.getName();
    // Names of four characters or fewer, such as "Test", return null instead of an empty target;
    // "UserTest" gives "User", and "Helper" is returned unchanged because it lacks the suffix.
    if (testName.length() <= 4) {
      return null;
    }
    return StringUtil.trimEnd(testName, "Test");
  }
}
