/*
 * Recognizes PHPUnit tests in PHP code and PHPUnit XML configuration files, and checks the class
 * and method chosen for a run. isTestClass does the core work: it rejects abstract classes and
 * interfaces, can accept a class with a public static "suite" method, and otherwise walks the
 * superclasses looking for PHPUnit_Framework_TestCase as a parent name. isTestMethod accepts a
 * public non-abstract method when it starts with "test", is a suite method or carries an @test doc
 * tag. getAndCheckClass and getAndCheckMethod turn each failed check into a
 * RuntimeConfigurationError with a bundle message. The class keeps no state beyond its constants.
 */
package com.jetbrains.php.phpunit;

import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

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

  private PhpUnitUtil() {
  }

  @NotNull
  public static List<PhpClass> getAllPhpClassesInFile(@NotNull final PhpFile phpFile) {
    // Classes are gathered by a recursive visitor, so the list keeps the order in which the
    // visitor reaches them, not just top-level order.
    final LinkedList<PhpClass> classes = new LinkedList<PhpClass>();
    phpFile.accept(new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpClass(final PhpClass clazz) {
        classes.add(clazz);
      }
    });
    return classes;
  }

  @NotNull
  public static List<PhpClass> getAllPhpTestClassesInFile(@NotNull final PhpFile phpFile) {
    return ContainerUtil.findAll(getAllPhpClassesInFile(phpFile), new Condition<PhpClass>() {
      @Override
      public boolean value(final PhpClass aClass) {
        // allowSuite is true here, so a class that only declares a suite() method also counts as a
        // test class.
        return aClass != null && isTestClass(aClass, true);
      }
    });
  }


  @Nullable
  public static PhpClass findClass(@NotNull final PhpFile file) {
    // Returns the first PhpClass found in the file's tree, whether or not it is a test class.
    return PsiTreeUtil.findChildOfType(file, PhpClass.class);
  }

  @Nullable
  public static PhpClass findClassByFQNInFile(@NotNull final String fqn, @NotNull final PsiFile psiFile, @NotNull final Project project) {
    // The index can hold several classes with the same FQN in different files; comparing file
    // identity picks the one declared in this file, and null means none is.
    for (PhpClass phpClass : PhpIndex.getInstance(project).getClassesByFQN(fqn)) {
      PsiFile containingFile = phpClass.getContainingFile();
      if (containingFile == psiFile) {
        return phpClass;
      }
    }

    return null;
  }

  @NotNull
  public static PhpClass getAndCheckClass(@Nullable final String classFQN, @NotNull final PsiFile file, @NotNull final Project project) throws RuntimeConfigurationError {
    // A null FQN, no match in the file and a non-test class all lead to the same error.
    final PhpClass phpClass = classFQN != null ? findClassByFQNInFile(classFQN, file, project) : null;
    if (phpClass == null || !PhpUnitUtil.isTestClass(phpClass, true)) {
      throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.or.invalid", "test class"));
    }

    return phpClass;
  }

  public static Method getAndCheckMethod(@Nullable final String methodName, @NotNull final PhpClass testClass) throws RuntimeConfigurationError {
    if (StringUtil.isEmptyOrSpaces(methodName)) {
      throw new RuntimeConfigurationError(PhpBundle.message("php.method.name.empty"));
    }

    // A method that exists but is not a test and a method that is absent give different messages,
    // so the user can tell the two cases apart.
    final Method method = testClass.findMethodByName(methodName);
    if (method != null) {
      if (PhpUnitUtil.isTestMethod(method)) {
        return method;
      } else {
        throw new RuntimeConfigurationError(PhpBundle.message("php.not.test.method", methodName, testClass.getName()));
      }
    }

    throw new RuntimeConfigurationError(PhpBundle.message("php.method.not.found", methodName, testClass.getName()));
  }

  public static boolean isTestClass(@NotNull final PhpClass phpClass, final boolean allowSuite) {
    if (phpClass.isAbstract() || phpClass.isInterface()) {
      return false;
    }

    // With allowSuite set, a single public static non-abstract suite() is enough, and the
    // hierarchy walk is skipped.
    if (allowSuite) {
      final Collection<Method> methods = phpClass.getMethods();
      for (Method method : methods) {
        if (isSuiteMethod(method)) return true;
      }
    }

    // A Ref is used because the anonymous processor cannot assign to a local variable.
    final Ref<Boolean> isTestClassRef = new Ref<Boolean>(false);

    PhpClassHierarchyUtils.processSuperClasses(phpClass, true, true, new Processor<PhpClass>() {
      @Override
      public boolean process(final PhpClass aClass) {
        final String superClassName = aClass.getSuperName();
        // The check reads the parent name as written in each class's extends clause: for C extends
        // B and B extends PHPUnit_Framework_TestCase, the match comes when B is processed.
        if (superClassName != null && PHPUNIT_TEST_CLASS.equals(superClassName)) {
          isTestClassRef.set(true);
        }
        // Returning false stops processSuperClasses as soon as a match is found.
        return !isTestClassRef.get();
      }
    });

    return isTestClassRef.get();
  }

  private static boolean canBeTestMethod(@NotNull final Method method) {
    return !method.isAbstract() && method.getModifier().isPublic();
  }

  private static boolean isSuiteMethod(@NotNull final Method method) {
    return PHPUNIT_SUITE_METHOD.equals(method.getName()) && canBeTestMethod(method) && method.getModifier().isStatic();
  }

  public static boolean isTestMethod(@NotNull final Method method) {
    final String name = method.getName();
    if (name != null && canBeTestMethod(method)) {
      // Example: a public "testAdd" passes on its prefix, and a public static "suite" passes as a
      // suite method; a public "checksSum" passes only through the @test doc tag checked below.
      if ((name.startsWith(PHPUNIT_TEST_METHOD_PREFIX) && canBeTestMethod(method)) || isSuiteMethod(method)) {
        return true;
      }

      final PhpDocComment docComment = method.getDocComment();
      if (docComment != null && docComment.getTagElementsByName(PHPUNIT_TEST_METHOD_ANNOTATION).length > 0) return true;
    }

    return false;
  }

  public static boolean checkMethod(@NotNull final Method method) {
    final PhpClass phpClass = method.getContainingClass();
    // allowSuite is false here, so the containing class has to reach PHPUnit_Framework_TestCase
    // through its hierarchy; a suite() method alone is not enough.
    return phpClass != null && isTestClass(phpClass, false) && isTestMethod(method);
  }

  public static boolean isPhpUnitConfigurationFileName(@NotNull final String fileName) {
    // The two exact names are matched without regard to case, but the fallback "contains" test is
    // case-sensitive: "my-phpunit.xml.old" matches, while "PHPUnit.XML.bak" does not.
    return fileName.equalsIgnoreCase(PHPUNIT_XML) ||
           fileName.equalsIgnoreCase(PHPUNIT_XML_DIST) ||
            /* phpunit.xml.dis.dist.old */
           (fileName.contains(PHPUNIT) && fileName.contains(XML));
  }

  public static boolean isPhpUnitConfigurationFile(@NotNull final PsiFile psiFile) {
    if (psiFile instanceof XmlFile) {
      final XmlFile xmlFile = (XmlFile)psiFile;
      final XmlTag rootTag = xmlFile.getRootTag();
      // This checks content rather than the name: the file must be XML and its root tag must be
      // "phpunit", compared without regard to case.
      if (rootTag != null && rootTag.getName().equalsIgnoreCase(TAG_PHPUNIT)) {
        return true;
      }
    }

    return false;
  }

  /**
   * One shared condition instance, so callers do not each build a new anonymous class.
   */
  public static final Condition<PhpClass> IS_TEST_CLASS_ALLOW_SUITE_CONDITION = new Condition<PhpClass>() {
    @Override
    public boolean value(final PhpClass phpClass) {
      return PhpUnitUtil.isTestClass(phpClass, true);
    }
  };

  @Nullable
  public static PhpClass findTestClassAllowSuite(@NotNull final PhpFile phpFile) {
    // Returns the first class in the file that meets the test-class check with suites allowed, or
    // null if none does.
    return PhpPsiUtil.findClass(phpFile, IS_TEST_CLASS_ALLOW_SUITE_CONDITION);
  }
}
