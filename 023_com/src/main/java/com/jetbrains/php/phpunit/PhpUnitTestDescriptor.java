/*
 * Finds, in both directions, the links between PHPUnit test classes and methods and the production
 * classes and methods they exercise. Each lookup takes the superclass's name-based result and adds
 * matches from the PHPUnit covers index. Method lookups also apply the "test" + capitalized name
 * convention. addTestMethodsByName and addMethodsByName reuse the class-level findTests and
 * findClasses to pick candidate classes first. All lookups gather into hash sets, so a class or
 * method found by several routes appears once.
 */
package com.jetbrains.php.phpunit;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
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
import java.util.List;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnitTestDescriptor extends PhpSuffixBasedTestDescriptor {

  public static final PhpUnitTestDescriptor INSTANCE = new PhpUnitTestDescriptor();

  /**
   * Test classes are recognised by this single name suffix, which getNameSuffixes hands to the
   * suffix-based superclass.
   */
  public static final List<String> SUFFIXES = ContainerUtil.newSmartList("Test");

  /**
   * Both PHPUnit creation variants are offered, in this order, when a new test is created.
   */
  private static final List<PhpTestCreateInfo> TEST_CREATE_INFOS = ContainerUtil.newSmartList(PhpUnitTestCreateInfo.INSTANCE,
                                                                                              PhpUnit6TestCreateInfo.INSTANCE);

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

  @NotNull
  @Override
  public Collection<PhpClass> findTests(@NotNull PhpClass clazz) {
    Project project = clazz.getProject();
    // Copying into a set merges name-based matches with index-based covering classes without
    // duplicates.
    Set<PhpClass> result = ContainerUtil.newHashSet(super.findTests(clazz));
    result.addAll(PhpIndex.getInstance(project).getCoveringTestClasses(project, clazz.getFQN()));
    return result;
  }

  @NotNull
  private static Set<String> getCoveredClassesFQN(@NotNull PhpClass testClass) {
    // Used only for method-level covers lookups below; the class-level lookup passes null instead.
    String defaultCoveredClassName = PhpUnitUtil.getDefaultCoveredClassName(testClass);
    Set<String> result = StreamEx.of(PhpUnitCoversIndex.getCoveredPaths(testClass, null)).map(PhpPathInfo::getClassFQN).toSet();
    // Visits the methods processMethods yields for the test class, skipping PhpDocMethod entries,
    // and adds the classes each method's covers entries name; returning true keeps the visit
    // going.
    PhpClassHierarchyUtils.processMethods(testClass, testClass, (method, subClass, baseClass) -> {
      if (!(method instanceof PhpDocMethod)) {
        PhpUnitCoversIndex.getCoveredPaths(method, defaultCoveredClassName).forEach(path -> result.add(path.getClassFQN()));
      }
      return true;
    }, true);
    return result;
  }

  @NotNull
  @Override
  public Collection<PhpClass> findClasses(@NotNull PhpClass test, @NotNull String testName) {
    PhpIndex index = PhpIndex.getInstance(test.getProject());
    // One FQN can resolve to several classes in the index, so each FQN is flattened into all its
    // matches.
    Set<PhpClass> coveredClasses = StreamEx.of(getCoveredClassesFQN(test)).toFlatCollection(index::getClassesByFQN, ContainerUtil::newHashSet);
    Collection<PhpClass> result = ContainerUtil.newHashSet(super.findClasses(test, testName));
    result.addAll(coveredClasses);
    return result;
  }

  @NotNull
  @Override
  public Collection<Method> findTests(@NotNull Method method) {
    Collection<Method> result = ContainerUtil.newHashSet();
    Project project = method.getProject();
    // Index-based covering tests come first, then name-convention matches are appended to the same
    // set.
    result.addAll(PhpIndex.getInstance(project).getCoveringTestMethods(project, method));
    addTestMethodsByName(method, result);
    return result;
  }

  /**
   * For a method "foo" this looks up an own method "testFoo" in every test class of its containing
   * class; a method without a containing class adds nothing.
   */
  public void addTestMethodsByName(@NotNull Method method, @NotNull Collection<Method> result) {
    PhpClass containingClass = method.getContainingClass();
    if (containingClass != null) {
      String testMethodName = TEST_METHOD_NAME_PREFIX + StringUtil.capitalize(method.getName());
      for (PhpClass testClass : findTests(containingClass)) {
        ContainerUtil.addIfNotNull(result, testClass.findOwnMethodByName(testMethodName));
      }
    }
  }

  @NotNull
  @Override
  public Collection<Method> findMethods(@NotNull Method testMethod) {
    Set<Method> result = ContainerUtil.newHashSet();
    PhpIndex index = PhpIndex.getInstance(testMethod.getProject());
    PhpClass testClass = testMethod.getContainingClass();
    // Each covers entry picks methods one of three ways: by access level when one is given, by
    // exact method name when one is given, otherwise every own method of the class.
    for (PhpPathInfo path : PhpUnitCoversIndex.getCoveredPaths(testMethod, PhpUnitUtil.getDefaultCoveredClassName(testClass))) {
      for (PhpClass clazz : index.getClassesByFQN(path.getClassFQN())) {
        if (!path.getAccess().isEmpty()) {
          addMethodsByAccess(result, path, clazz);
        }
        else if (StringUtil.isNotEmpty(path.getMethodName())) {
          ContainerUtil.addIfNotNull(result, clazz.findOwnMethodByName(path.getMethodName()));
        }
        else {
          ContainerUtil.addAll(result, clazz.getOwnMethods());
        }
      }
    }
    // Name-convention matches are added on top of the covers-based ones.
    addMethodsByName(testMethod, testClass, result);
    return result;
  }

  private void addMethodsByName(@NotNull Method testMethod, @Nullable PhpClass testClass, @NotNull Collection<Method> result) {
    if (testClass != null) {
      String testMethodName = testMethod.getName();
      // Only names starting with "test" are mapped, e.g. "testFooBar" yields "fooBar", which is
      // looked up among the classes findClasses returns for the test class.
      if (StringUtil.startsWith(testMethodName, TEST_METHOD_NAME_PREFIX)) {
        String targetMethodName = StringUtil.decapitalize(testMethodName.substring(TEST_METHOD_NAME_PREFIX.length()));
        for (PhpClass targetClass : findClasses(testClass, testClass.getName())) {
          ContainerUtil.addIfNotNull(result, targetClass.findOwnMethodByName(targetMethodName));
        }
      }
    }
  }

  /**
   * A method qualifies when its access text equals the entry's access, or, for an inverse entry,
   * when it differs; PhpDocMethod entries are never added.
   */
  private static void addMethodsByAccess(@NotNull Set<Method> result, @NotNull PhpPathInfo path, @NotNull PhpClass clazz) {
    PhpClassHierarchyUtils.processMethods(clazz, clazz, (method, subClass, baseClass) -> {
      if (!(method instanceof PhpDocMethod)) {
        boolean accessMatches = StringUtil.equals(method.getAccess().toString(), path.getAccess());
        if ((path.isInverseAccess() && !accessMatches) || (!path.isInverseAccess() && accessMatches)) {
          result.add(method);
        }
      }
      return true;
    }, true);
  }

  @Nullable
  public static String getTargetClassName(@Nullable PhpClass testClass) {
    if (testClass == null) {
      return null;
    }
    String testName = testClass.getName();
    // A name that is exactly "Test" or shorter has no target, so null is returned.
    if (testName.length() <= "Test".length()) {
      return null;
    }
    // "FooTest" gives "Foo"; a longer name not ending in "Test" comes back unchanged.
    return StringUtil.trimEnd(testName, "Test");
  }
}
