/*
 * Static helpers for PHPUnit support. They decide whether PHP classes and methods are tests,
 * validate run-configuration input by throwing RuntimeConfigurationError, and recognise PHPUnit
 * config and test files by name and content. They also resolve data-provider doc references to a
 * class and method, and post notifications through one shared group. The class test runs
 * isTestClass, then isSuiteMethod or extendsRootTestClass, which calls isRootTestClass on each
 * class in the hierarchy. The method test runs canBeTestMethod, then isTestMethodInternal, which
 * may swap an abstract class for a concrete direct subclass.
 */
package com.jetbrains.php.phpunit;

import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.ide.scratch.ScratchFileType;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindowId;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocRef;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpReference;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpUnitUtil {
  /**
   * showWarningBalloon and showRunToolWindowError both post through this one group, which is bound
   * to the Run tool window.
   */
  public static final NotificationGroup NOTIFICATION_GROUP = NotificationGroup.toolWindowGroup("PHPUnit", ToolWindowId.RUN, false);
  /**
   * Compared by short name only in isRootTestClass, so a parent named this inside any namespace
   * also counts as the root test case.
   */
  private static final String PHPUNIT_TEST_CLASS = "PHPUnit_Framework_TestCase";
  /**
   * Compared against the full superclass FQN with PhpLangUtil.equalsClassNames, not by short name.
   */
  private static final String PHPUNIT6_TEST_CLASS_FQN = "\\PHPUnit\\Framework\\TestCase";
  private static final String PHPUNIT_SUITE_METHOD = "suite";
  private static final String PHPUNIT_TEST_METHOD_PREFIX = "test";
  private static final String PHPUNIT_TEST_METHOD_ANNOTATION = "@test";
  private static final String TAG_PHPUNIT = "phpunit";

  public static final String PHPUNIT_XML_DIST = "phpunit.xml.dist";
  public static final String PHPUNIT_XML = "phpunit.xml";
  public static final String PHPUNIT = "phpunit";
  public static final String XML = "xml";

  public static final String GET_PHPUNIT_PHAR_URL = "https://phar.phpunit.de/phpunit.phar";
  public static final String PHPUNIT_PHAR = "phpunit.phar";

  /**
   * Uses the one-argument isTestClass, so allowSuite is true: a concrete class with a public
   * static suite method qualifies even if it does not extend a root test case.
   */
  public static final @NotNull Condition<PhpClass> IS_TEST_CLASS_ALLOW_SUITE_CONDITION = phpClass -> isTestClass(phpClass);
  public static final String TOOL_NAME = "PHPUnit";

  private PhpUnitUtil() {
  }

  public static @NotNull Collection<PhpClass> getAllPhpTestClassesInFile(final @NotNull PhpFile phpFile) {
    return PhpPsiUtil.findClasses(phpFile, IS_TEST_CLASS_ALLOW_SUITE_CONDITION);
  }

  public static @Nullable PhpClass findClassByFQNInFile(final @NotNull String fqn,
                                                        final @NotNull PsiFile psiFile,
                                                        @NotNull Project project) {
    // scratch files are searched directly instead of through the index
    if (psiFile instanceof PhpFile && FileTypeManager.getInstance().isFileOfType(psiFile.getVirtualFile(), ScratchFileType.INSTANCE)) {
      // Returns the first class in the scratch file whose presentable FQN matches fqn under
      // PhpLangUtil.equalsClassNames.
      return PhpPsiUtil.findClass((PhpFile)psiFile, aClass -> PhpLangUtil.equalsClassNames(aClass.getPresentableFQN(), fqn));
    }
    // The index can return several classes sharing one FQN from different files. Only the one
    // whose containing file is this exact psiFile instance is returned; if none matches, the
    // result is null.
    for (final PhpClass phpClass : PhpIndex.getInstance(project).getClassesByFQN(fqn)) {
      final PsiFile containingFile = phpClass.getContainingFile();
      if (containingFile == psiFile) {
        return phpClass;
      }
    }
    return null;
  }

  /**
   * A null FQN, a class not found in the file, and a class that fails isTestClass all end in the
   * same "Test class" validation error.
   */
  public static @NotNull PhpClass getAndCheckClass(@Nullable String classFQN, @NotNull PsiFile file, @NotNull Project project)
    throws RuntimeConfigurationError {
    if (classFQN != null) {
      final PhpClass phpClass = findClassByFQNInFile(classFQN, file, project);
      if (phpClass != null && isTestClass(phpClass)) {
        return phpClass;
      }
    }
    throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.or.invalid", "Test class"));
  }

  /**
   * The checks run in order, each with its own message: a blank name, then no such method in
   * testClass, then a method that fails isTestMethod. For example, "   " fails the first check
   * before any lookup.
   */
  public static Method getAndCheckMethod(@Nullable String methodName, final @NotNull PhpClass testClass) throws RuntimeConfigurationError {
    if (StringUtil.isEmptyOrSpaces(methodName)) {
      throw new RuntimeConfigurationError(PhpBundle.message("php.method.name.empty"));
    }
    final Method method = testClass.findMethodByName(methodName);
    if (method == null) {
      throw new RuntimeConfigurationError(PhpBundle.message("php.method.not.found", methodName, testClass.getName()));
    }
    if (!isTestMethod(testClass, method)) {
      throw new RuntimeConfigurationError(PhpBundle.message("php.not.test.method", methodName, testClass.getName()));
    }
    return method;
  }

  /** A class the test runner can start: a concrete test case or a class with a suite method. */
  public static boolean isRunnableTestClass(@NotNull PhpClass phpClass) {
    return isTestClass(phpClass);
  }

  public static boolean isTestClass(@NotNull final PhpClass phpClass) {
    return isTestClass(phpClass, true);
  }

  public static boolean isTestClass(final @NotNull PhpClass phpClass, boolean allowSuite) {
    // This rejection comes first, so an abstract class or interface is never a test class, even if
    // it declares a valid suite method.
    if (phpClass.isAbstract() || phpClass.isInterface()) return false;
    if (allowSuite) {
      final Method method = phpClass.findMethodByName(PHPUNIT_SUITE_METHOD);
      // With allowSuite false (as getRealTestClass passes), only extending a root test case
      // counts.
      if (isSuiteMethod(method)) return true;
    }

    return extendsRootTestClass(phpClass);
  }

  /**
   * Checks whether the class extends {@link #PHPUNIT_TEST_CLASS} or {@link #PHPUNIT6_TEST_CLASS_FQN}.
   */
  public static boolean extendsRootTestClass(@NotNull PhpClass phpClass) {
    // Ref holds the result because the lambda cannot assign a local variable.
    Ref<Boolean> isTestClassRef = new Ref<>(false);
    PhpClassHierarchyUtils.processSuperClasses(phpClass, true, true, aClass -> {
      if (isRootTestClass(aClass)) {
        isTestClassRef.set(true);
      }
      // Returning false once a root is found stops the hierarchy walk early.
      return !isTestClassRef.get();
    });
    return isTestClassRef.get();
  }

  /**
   * Inspects aClass's declared parent, not aClass itself. For example, class FooTest extends
   * \PHPUnit\Framework\TestCase matches the full FQN, and a parent \Lib\PHPUnit_Framework_TestCase
   * matches through its short name. A class with no parent gives false.
   */
  public static boolean isRootTestClass(PhpClass aClass) {
    String superFqn = aClass.getSuperFQN();
    if (superFqn != null) {
      if (PhpLangUtil.equalsClassNames(PHPUNIT6_TEST_CLASS_FQN, superFqn)) {
        return true;
      }
      String superName = PhpLangUtil.toShortName(superFqn);
      if (PhpLangUtil.equalsClassNames(PHPUNIT_TEST_CLASS, superName)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Static methods are not excluded here; isSuiteMethod adds the static requirement for suite
   * methods.
   */
  private static boolean canBeTestMethod(final @NotNull Method method) {
    return !method.isAbstract() && method.getAccess().isPublic();
  }

  /**
   * A concrete class with a public static suite method is a test suite, run by name with --testsuite.
   */
  public static boolean isTestSuite(@NotNull PhpClass phpClass) {
    return isSuiteMethod(phpClass.findMethodByName(PHPUNIT_SUITE_METHOD));
  }

  /** The cheap part of the test method check: a public method with a body. */
  public static boolean hasTestMethodSignature(final @NotNull Method method) {
    return canBeTestMethod(method);
  }

  private static boolean isSuiteMethod(final @Nullable Method method) {
    // All four conditions must hold: the method exists, its name matches "suite" under
    // equalsMethodNames, it is public and not abstract, and it is static.
    return method != null && PhpLangUtil.equalsMethodNames(PHPUNIT_SUITE_METHOD, method.getNameCS()) && canBeTestMethod(method) &&
           method.isStatic();
  }

  public static @Nullable PhpClass getRealTestClass(final @NotNull PhpClass containingClass) {
    // Only direct subclasses are checked, suite classes are not accepted, and the first match in
    // the returned order wins. A concrete test class deeper than one level below containingClass
    // is not found.
    for (PhpClass clazz : PhpClassHierarchyUtils.getDirectSubclasses(containingClass)) {
      if (isTestClass(clazz, false)) {
        return clazz;
      }
    }
    return null;
  }

  /**
   * The caller supplies the class context, so a method can be judged as part of a class other than
   * the one that declares it.
   */
  public static boolean isTestMethod(final @NotNull PhpClass containingClass, final @NotNull Method method) {
    if (canBeTestMethod(method)) {
      return isTestMethodInternal(containingClass, method);
    }
    return false;
  }

  public static boolean isTestMethod(@NotNull Method method) {
    if (canBeTestMethod(method)) {
      PhpClass containingClass = method.getContainingClass();
      // A method with no containing class cannot be a test method.
      if (containingClass == null) {
        return false;
      }
      return isTestMethodInternal(containingClass, method);
    }
    return false;
  }

  private static boolean isTestMethodInternal(@NotNull PhpClass containingClass, final @NotNull Method method) {
    // An abstract base test case is judged through its first concrete direct subclass, so its test
    // methods count when some subclass runs them. If no such subclass exists, the result is false.
    if (containingClass.isAbstract()) {
      final PhpClass realTestClass = getRealTestClass(containingClass);
      if (realTestClass == null) return false;
      containingClass = realTestClass;
    }
    if (isTestClass(containingClass)) {
      // The prefix check is case-sensitive on getNameCS: "testFoo" and "tested" match, "TestFoo"
      // does not. A valid suite method also counts as a test method.
      if (StringUtil.startsWith(method.getNameCS(), PHPUNIT_TEST_METHOD_PREFIX) || isSuiteMethod(method)) {
        return true;
      }
      final PhpDocComment docComment = method.getDocComment();
      // Otherwise an @test tag in the method's doc comment marks it as a test, whatever its name.
      if (docComment != null && docComment.getTagElementsByName(PHPUNIT_TEST_METHOD_ANNOTATION).length > 0) {
        return true;
      }
    }

    return false;
  }

  public static boolean isPhpUnitConfigurationFileName(@NotNull String fileName) {
    // && binds tighter than ||. The first two names match ignoring case; the last clause is
    // case-sensitive. "phpunit.local.xml" matches, while "PHPUnitConfig.XML" does not.
    return fileName.equalsIgnoreCase(PHPUNIT_XML) ||
           fileName.equalsIgnoreCase(PHPUNIT_XML_DIST) ||
           fileName.contains(PHPUNIT) && fileName.contains(XML);
  }

  public static boolean isPhpUnitConfigurationFile(@NotNull PsiFile psiFile) {
    if (psiFile instanceof XmlFile) {
      final XmlFile xmlFile = (XmlFile)psiFile;

      final XmlTag rootTag = xmlFile.getRootTag();
      // This is a content check, independent of the file name: the XML root tag must be named
      // phpunit, ignoring case. A file without a root tag gives false.
      if (rootTag != null && rootTag.getName().equalsIgnoreCase(TAG_PHPUNIT)) {
        return true;
      }
    }
    return false;
  }

  public static @Nullable PhpClass findTestClass(@NotNull PhpFile phpFile) {
    // Returns the first class in the file that isTestClass accepts with suites allowed, or null.
    return PhpPsiUtil.findClass(phpFile, IS_TEST_CLASS_ALLOW_SUITE_CONDITION);
  }

  public static boolean isPhpUnitTestFileName(@NotNull String fileNameWithoutExtension) {
    // "AllTests" matches ignoring case, but "Test" is a case-sensitive substring: "UserTest" and
    // "Testing" match, "usertest" does not.
    return fileNameWithoutExtension.equalsIgnoreCase("AllTests") ||
           fileNameWithoutExtension.contains("Test");
  }

  public static boolean isPhpUnitTestFile(@NotNull PsiFile psiFile) {
    if (psiFile instanceof PhpFile) {
      final PhpFile phpFile = (PhpFile)psiFile;
      final VirtualFile virtualFile = phpFile.getVirtualFile();
      // Both the name and the content must pass. A file with no VirtualFile gives false before any
      // class is searched.
      if (virtualFile != null && isPhpUnitTestFileName(virtualFile.getNameWithoutExtension()) && findTestClass(phpFile) != null) {
        return true;
      }
    }
    return false;
  }

  public static void showWarningBalloon(@Nullable Project project, @NotNull String title, @NotNull String text,
                                        @Nullable NotificationListener listener) {
    NOTIFICATION_GROUP.createNotification(title, text, NotificationType.WARNING, listener).notify(project);
  }

  public static void showRunToolWindowError(@Nullable Project project, @NotNull String title, @NotNull String text,
                                            @Nullable NotificationListener listener) {
    NOTIFICATION_GROUP.createNotification(title, text, NotificationType.ERROR, listener).notify(project);
  }

  /**
   * The method is the last DOC_IDENTIFIER in the reference, and the class is the identifier before
   * it, if any. For "Other::data", the method is "data" and the class is "Other", resolved by
   * getClassFqn. With no class identifier, the first element of the pair is null. With a null ref
   * or no identifier, Pair.empty is returned.
   */
  public static @NotNull Pair<String, String> getClassFqnAndMethodName(@Nullable PhpDocRef dataProvider, @NotNull String testClassNamespace) {
    if (dataProvider != null) {
      PsiElement child = dataProvider.getLastChild();
      PsiElement methodIdentifier =
        PhpPsiUtil.isOfType(child, PhpDocTokenTypes.DOC_IDENTIFIER) ? child
                                                                    : PhpPsiUtil.findPrevSiblingOfAnyType(child,
                                                                                                          PhpDocTokenTypes.DOC_IDENTIFIER);
      if (methodIdentifier != null) {
        PsiElement classIdentifier = PhpPsiUtil.findPrevSiblingOfAnyType(methodIdentifier, PhpDocTokenTypes.DOC_IDENTIFIER);
        return Pair.create(getClassFqn(classIdentifier, testClassNamespace), methodIdentifier.getText());
      }
    }
    return Pair.empty();
  }

  private static @Nullable String getClassFqn(@Nullable PsiElement classIdentifier, @NotNull String testClassNamespace) {
    if (classIdentifier == null) return null;
    String className = classIdentifier.getText();
    // An explicit namespace written before the class name takes priority; otherwise the test
    // class's namespace is used.
    PhpNamespaceReference namespaceReference = ObjectUtils.tryCast(classIdentifier.getPrevSibling(), PhpNamespaceReference.class);
    String namespace = namespaceReference != null ? namespaceReference.getFullName() : testClassNamespace;
    // Both parts go through toFQN before concat. For example, "Other" with test namespace
    // App\Tests joins toFQN("App\Tests") and toFQN("Other").
    return PhpLangUtil.concat(PhpLangUtil.toFQN(namespace), PhpLangUtil.toFQN(className));
  }

  public static @Nullable String getDefaultCoveredClassName(@Nullable PhpClass clazz) {
    PhpDocComment docComment = clazz != null ? clazz.getDocComment() : null;
    // Only the first @coversDefaultClass tag is used. A null class, doc comment, tag or reference
    // anywhere along the chain yields null.
    PhpDocTag defaultCoveredClassTag = docComment != null
                                       ? ArrayUtil.getFirstElement(docComment.getTagElementsByName("@coversDefaultClass"))
                                       : null;
    PhpReference reference = PhpPsiUtil.getChildByCondition(defaultCoveredClassTag, PhpReference.INSTANCEOF);
    return reference != null ? reference.getFQN() : null;
  }

  /** Whether a PHPUnit configuration of the project has a detected version of 13.0.0 or later. */
  public static boolean atLeastPhpUnit13(@NotNull Project project) {
    // Returns true as soon as any configuration's cached version compares at or above the
    // threshold. Null or empty cached versions are skipped, and a project with no settings gives
    // false.
    for (PhpUnitSettings settings : PhpUnitSettingsManager.getInstance(project).getAllSettings()) {
      String version = com.jetbrains.php.testFramework.PhpTestFrameworkVersionCache.getCache(project, settings);
      if (version != null && !version.isEmpty() &&
          com.jetbrains.php.PhpTestFrameworkVersionDetector.versionCompare(version, "13.0.0") >= 0) {
        return true;
      }
    }
    return false;
  }
}
