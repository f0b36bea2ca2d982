/*
 * Decides whether PHP classes, methods and files are PHPUnit tests, recognises PHPUnit XML
 * configuration files, and validates the class and method chosen for a run configuration. A class
 * test rejects abstract classes and interfaces. It then accepts a class with a public, static,
 * non-abstract suite method when suites are allowed. Otherwise it walks the superclasses looking
 * for one whose parent is named PHPUnit_Framework_TestCase. Method and file checks build on the
 * class check, and the class holds no mutable state.
 */
package com.jetbrains.php.phpunit;

import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.Processor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpUnitUtil {

  private static final String PHPUNIT_TEST_CLASS = "PHPUnit_Framework_TestCase";
  private static final String PHPUNIT_SUITE_METHOD = "suite";
  private static final String PHPUNIT_TEST_METHOD_PREFIX = "test";
  private static final String PHPUNIT_TEST_METHOD_ANNOTATION = "@test";
  private static final String TAG_PHPUNIT = "phpunit";
  public static final String PHPUNIT_XML_DIST = "phpunit.xml.dist";
  public static final String PHPUNIT_XML = "phpunit.xml";
  public static final String PHPUNIT = "phpunit";
  public static final String XML = "xml";
  public static final String GET_PHPUNIT_PHAR_URL = "http://pear.phpunit.de/get/phpunit.phar";
  public static final String PHPUNIT_PHAR = "phpunit.phar";

  private PhpUnitUtil() {
  }

  @NotNull
  public static Collection<PhpClass> getAllPhpTestClassesInFile(@NotNull PhpFile phpFile) {
    // Uses the condition that allows suite classes, so a class qualifies through a suite method
    // alone, without extending the base test case.
    Collection<PhpClass> classes = PhpPsiUtil.findClasses(phpFile, IS_TEST_CLASS_ALLOW_SUITE_CONDITION);
    return classes;
  }

  @Nullable
  public static PhpClass findClassByFQNInFile(@NotNull String phpClassFQN, @NotNull PsiFile psiFile, @NotNull Project project) {
    Collection<PhpClass> classes = PhpIndex.getInstance(project).getClassesByFQN(phpClassFQN);
    for (PhpClass aClass : classes) {
      PsiFile psiFile1 = aClass.getContainingFile();
      if (psiFile1 == psiFile) {
        return aClass;
      }
    }
    return null;
  }

  @NotNull
  public static PhpClass getAndCheckClass(@Nullable String classFQN, @NotNull PsiFile file, @NotNull Project project)
    throws RuntimeConfigurationError {

    // A null FQN, a class not found in the file, and a class that is not a test class all raise
    // the same error.
    if (classFQN != null) {
      final PhpClass testClass = findClassByFQNInFile(classFQN, file, project);
      if (testClass != null && isTestClass(testClass)) {
        return testClass;
      }
    }
    throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.or.invalid", "test class"));
  }


  public static Method getAndCheckMethod(@Nullable String methodName, @NotNull PhpClass testClass) throws RuntimeConfigurationError {
    // The checks run in this order: blank or whitespace-only name, then a name absent from the
    // class, then a method that fails isTestMethod. Each raises its own message.
    if (StringUtil.isEmptyOrSpaces(methodName)) {
      throw new RuntimeConfigurationError(PhpBundle.message("php.method.name.empty"));
    }
    final Method testClassMethod = testClass.findMethodByName(methodName);
    if (testClassMethod == null) {
      throw new RuntimeConfigurationError(PhpBundle.message("php.method.not.found", methodName, testClass.getName()));
    }
    if (!isTestMethod(testClassMethod)) {
      throw new RuntimeConfigurationError(PhpBundle.message("php.not.test.method", methodName, testClass.getName()));
    }
    return testClassMethod;
  }

  public static boolean isTestClass(@NotNull PhpClass klass) {
    return isTestClass(klass, true);
  }

  /**
   * Shared by findClasses and findClass so both use the suite-allowing test class check.
   */
  public static final Condition<PhpClass> IS_TEST_CLASS_ALLOW_SUITE_CONDITION = new Condition<PhpClass>() {
    @Override
    public boolean value(final PhpClass phpClass) {
      return PhpUnitUtil.isTestClass(phpClass);
    }
  };

  public static boolean isTestClass(@NotNull PhpClass klass, final boolean allowSuite) {
    if (klass.isAbstract() || klass.isInterface()) {
      return false;
    }
    if (allowSuite) {
      // A valid suite method settles the question without walking the hierarchy.
      final Method suiteMethod = klass.findMethodByName(PHPUNIT_SUITE_METHOD);
      if (isSuiteMethod(suiteMethod)) {
        return true;
      }
    }
    // walk the superclasses until one directly extends the PHPUnit base test case
    final Ref<Boolean> isTestClassRef = new Ref<Boolean>(false);
    PhpClassHierarchyUtils.processSuperClasses(klass, true, true, new Processor<PhpClass>() {
      @Override
      public boolean process(PhpClass aClass) {
        if (isRootTestClass(aClass)) {
          isTestClassRef.set(true);
        }
        // Returning false stops the walk once a root test class is found.
        return !isTestClassRef.get();
      }
    });
    return isTestClassRef.get();
  }

  public static boolean isRootTestClass(PhpClass aClass) {
    // Checks the declared parent name, not the class's own name. A class with no parent returns
    // false.
    String superClassName = aClass.getSuperName();
    return superClassName != null && PhpLangUtil.equalsClassNames(PHPUNIT_TEST_CLASS, superClassName);
  }

  private static boolean canBeTestMethod(@NotNull final Method method) {
    return !method.isAbstract() && method.getAccess().isPublic();
  }

  private static boolean isSuiteMethod(@Nullable Method method) {
    // A suite method must be named suite, public, non-abstract and static.
    return method != null && PhpLangUtil.equalsMethodNames(PHPUNIT_SUITE_METHOD, method.getNameCS()) && canBeTestMethod(method) && method.isStatic();
  }

  @Nullable
  public static PhpClass getRealTestClass(@NotNull final PhpClass containingClass) {
    // Returns the first subclass, in the order getSubclasses yields them, that is a test class by
    // inheritance. Passing false means a subclass qualifying only through a suite method is not
    // chosen. Returns null when there is none.
    for (PhpClass subcls : PhpClassHierarchyUtils.getSubclasses(containingClass)) {
      if (isTestClass(subcls, false)) {
        return subcls;
      }
    }

    return null;
  }

  public static boolean isTestMethod(@NotNull Method method) {
    if (!canBeTestMethod(method)) {
      return false;
    }
    PhpClass containingClass = method.getContainingClass();
    if (containingClass == null) {
      return false;
    }
    // A method declared in an abstract base is judged through a concrete test subclass, so
    // inherited test methods still count.
    if (containingClass.isAbstract()) {
      containingClass = getRealTestClass(containingClass);
      if (containingClass == null) {
        return false;
      }
    }
    if (!isTestClass(containingClass)) {
      return false;
    }
    // The prefix match is case-sensitive: "testSave" and "tester" pass, but "TestSave" does not.
    if (StringUtil.startsWith(method.getNameCS(), PHPUNIT_TEST_METHOD_PREFIX) || isSuiteMethod(method)) {
      return true;
    }
    final PhpDocComment comment = method.getDocComment();
    if (comment != null) {
      // Without the prefix, a method still counts if its doc comment carries an @test tag.
      if (comment.getTagElementsByName(PHPUNIT_TEST_METHOD_ANNOTATION).length > 0) {
        return true;
      }
    }
    return false;
  }

  public static boolean isPhpUnitConfigurationFileName(@NotNull String fileName) {
    // The exact names match in any case. The contains checks are case-sensitive, so
    // "my-phpunit.xml.bak" matches but "PHPUnit-custom.xml" does not.
    return fileName.equalsIgnoreCase(PHPUNIT_XML) || fileName.equalsIgnoreCase(PHPUNIT_XML_DIST) ||
           (fileName.contains(PHPUNIT) && fileName.contains(XML));
  }

  public static boolean isPhpUnitConfigurationFile(@NotNull PsiFile file) {
    // Matches on the root tag name in any case. Non-XML files and files without a root tag return
    // false.
    if (file instanceof XmlFile) {
      XmlFile xmlFile = (XmlFile)file;
      final XmlTag tag = xmlFile.getRootTag();
      if (tag != null && tag.getName().equalsIgnoreCase(TAG_PHPUNIT)) {
        return true;
      }
    }
    return false;
  }

  @Nullable
  public static PhpClass findTestClass(@NotNull PhpFile phpFile) {
    // Returns the first class the condition accepts, or null.
    return PhpPsiUtil.findClass(phpFile, IS_TEST_CLASS_ALLOW_SUITE_CONDITION);
  }

  public static boolean isPhpUnitTestFileName(@NotNull String name) {
    // Expects the name without its extension. "AllTests" matches in any case, while "Test" must
    // appear case-sensitively: "UserTest" passes, "usertest" does not.
    return name.equalsIgnoreCase("AllTests") || name.contains("Test");
  }

  public static boolean isPhpUnitTestFile(@NotNull PsiFile file) {
    if (file instanceof PhpFile) {
      PhpFile phpFile = (PhpFile)file;
      VirtualFile vFile = phpFile.getVirtualFile();
      // A file with no virtual file returns false. The cheap name check runs before the class
      // search, and && skips the search when the name fails.
      if (vFile != null) {
        String fileName = vFile.getNameWithoutExtension();
        if (isPhpUnitTestFileName(fileName) && findTestClass(phpFile) != null) {
          return true;
        }
      }
    }
    return false;
  }
}
