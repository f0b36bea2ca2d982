/*
 * Reports `@dataProvider` tags on PHPUnit test methods whose provider method cannot be found, and
 * offers a quick fix that creates the provider. The visitor reads the tags from each method's doc
 * comment and splits each tag's reference into an optional class FQN and a method name. It then
 * looks the method up through resolveClassAndMethod. The quick fix does not store anything from
 * inspection time: it parses and resolves the reference again when applied, and then either jumps
 * to the existing method or inserts one built from a template.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiReference;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocRef;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.phpunit.PhpUnitUtil;

import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnitUndefinedDataProviderInspection extends PhpInspection {
  /**
   * One stateless fix instance shared by every registered problem.
   */
  private static final LocalQuickFix[] FIXES = {
    new PhpCreateDataProviderQuickFix(),
  };
  private static final String DATA_PROVIDER_TAG = "@dataProvider";

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpMethod(Method method) {
        final PhpDocTag[] dataProvidersTags = getDataProvidersTags(method);

        // Methods without provider tags are skipped before the more costly test-method check.
        if (ArrayUtil.isEmpty(dataProvidersTags)) return;

        final PhpClass containingClass = method.getContainingClass();

        // Tags on methods outside a class, or on methods not recognised as tests, are ignored.
        if (containingClass != null && PhpUnitUtil.isTestMethod(containingClass, method)) {
          for (PhpDocTag dataProviderTag : dataProvidersTags) {
            // A tag with no doc reference child yields null, which check treats as nothing to
            // report.
            check(PsiTreeUtil.getChildOfType(dataProviderTag, PhpDocRef.class), containingClass);
          }
        }
      }

      private void check(@Nullable final PhpDocRef dataProvider, final @NotNull PhpClass testClass) {
        if (dataProvider == null) return;

        // A null first element means the provider is unqualified; resolveClassAndMethod then looks
        // it up in the test class itself.
        final Pair<String, String> classFqnAndMethodName = PhpUnitUtil.getClassFqnAndMethodName(dataProvider, testClass.getNamespaceName());
        final String classFqn = classFqnAndMethodName.getFirst();
        final String methodName = classFqnAndMethodName.getSecond();

        // Without a method name there is nothing to resolve, so no problem is reported.
        if (methodName == null) return;

        final Pair<PhpClass, Method> classAndMethod = resolveClassAndMethod(classFqn, methodName, dataProvider, testClass);

        // A null method covers two cases: the class itself did not resolve, which gives
        // Pair.empty, or the class resolved but lacks the method.
        if (classAndMethod.getSecond() == null) {
          // The fix is offered only in on-the-fly (editor) mode and only when
          // getProviderTargetClass finds a concrete class to add the method to; batch runs get the
          // warning without a fix.
          final LocalQuickFix[] fixes = isOnTheFly && getProviderTargetClass(dataProvider, classAndMethod.getFirst(), classFqn) != null
                                        ? FIXES
                                        : LocalQuickFix.EMPTY_ARRAY;

          holder.registerProblem(dataProvider, PhpBundle.message("inspection.undefined.phpunit.provider", getPresentableName(classFqn, methodName)), fixes);
        }
      }

      @NotNull
      private String getPresentableName(@Nullable String classFqn, @NotNull String methodName) {
        // With classFqn "Foo\Bar" and "provide" the result is the presentable form of the FQN plus
        // "::provide"; with a null class it is just "provide".
        final String s = classFqn != null ? PhpLangUtil.toPresentableFQN(classFqn) + "::" + methodName : methodName;
        return s;
      }
    };
  }

  // A class-qualified provider is resolved only when it is written fully qualified or lives in the test's namespace
  @NotNull
  private static Pair<PhpClass, Method> resolveClassAndMethod(@Nullable final String classFqn,
                                                              @NotNull String methodName,
                                                              @NotNull PhpDocRef docRef,
                                                              @NotNull PhpClass containingClass) {
    if (classFqn != null) {
      // All resolve targets of the reference are gathered, keeping only the ones that are classes.
      final List<PhpClass> classes = StreamEx.of(docRef.getReferences())
        .map(PsiReference::resolve)
        .select(PhpClass.class)
        .toList();

      // Zero or several candidate classes count as unresolved, which yields Pair.empty with both
      // elements null.
      final PhpClass clazz = classes.size() == 1 ? classes.get(0) : null;

      final Pair<PhpClass, Method> resolved = clazz != null &&
                                              (PhpLangUtil.isFqn(docRef.getText()) || PhpLangUtil.equalsNamespaceNames(containingClass.getNamespaceName(),
                                                                                                                       clazz.getNamespaceName())) ?
                                              Pair.create(clazz, clazz.findMethodByName(methodName)) : Pair.empty();

      return resolved;
    }
    else {
      // The class slot stays null; getProviderTargetClass then falls back to the class enclosing
      // the doc reference.
      final Pair<PhpClass, Method> resolved = Pair.create(null, containingClass.findMethodByName(methodName));
      return resolved;
    }
  }

  @NotNull
  private static PhpDocTag[] getDataProvidersTags(@NotNull Method method) {
    // Methods declared through doc comments have no doc block of their own to carry provider tags.
    if (method instanceof PhpDocMethod) {
      final PhpDocTag[] ret = PhpDocTag.EMPTY_ARRAY;
      return ret;
    }
    else {
      PhpDocComment docBlock = method.getDocComment();
      // A method without a doc comment yields an empty array, so the visitor returns early.
      final PhpDocTag[] ret = docBlock != null ? docBlock.getTagElementsByName(DATA_PROVIDER_TAG) : PhpDocTag.EMPTY_ARRAY;
      return ret;
    }
  }

  @Nullable
  private static PhpClass getProviderTargetClass(@NotNull PhpDocRef dataProvider,
                                                 @Nullable PhpClass resolvedClass,
                                                 @Nullable String classFqn) {
    // Unqualified providers target the enclosing class. Qualified ones target the resolved class,
    // unless it is missing or an interface, where a method body cannot be placed; in that case the
    // result is null and no fix is offered.
    return classFqn == null
           ? PsiTreeUtil.getParentOfType(dataProvider, PhpClass.class)
           : resolvedClass != null && !resolvedClass.isInterface() ? resolvedClass : null;
  }

  private static class PhpCreateDataProviderQuickFix implements LocalQuickFix {
    /**
     * `%NAME%` is replaced with the provider name, so "provide" becomes `public function provide()
     * { return ; }`. The empty return leaves a semicolon where focusOnMethod places the caret.
     */
    private static final String PHPUNIT_DATA_PROVIDER_QUICK_TEMPLATE = "public function %NAME%() { return ; }";

    @Nls
    @NotNull
    @Override
    public String getFamilyName() {
      final String ret = "Create data provider";
      return ret;
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // If the problem's start element is not a doc reference, the fix does nothing.
      final PhpDocRef dataProvider = ObjectUtils.tryCast(descriptor.getStartElement(), PhpDocRef.class);

      if (dataProvider != null) {
        final PhpClass testClass = PsiTreeUtil.getParentOfType(dataProvider, PhpClass.class);
        if (testClass == null) return;

        final Pair<String, String> classFqnAndMethodName = PhpUnitUtil.getClassFqnAndMethodName(dataProvider, testClass.getNamespaceName());
        // Resolving again at apply time covers edits made after the problem was registered: if the
        // provider exists by now, the fix only navigates to it.
        final Pair<PhpClass, Method> classAndMethod = PhpUnitUndefinedDataProviderInspection.resolveClassAndMethod(classFqnAndMethodName.getFirst(), classFqnAndMethodName.getSecond(), dataProvider, testClass);

        if (classAndMethod.getSecond() != null) {
          focusOnMethod(classAndMethod.getSecond());
        }
        else {
          final PhpClass providerTargetClass = getProviderTargetClass(dataProvider, classAndMethod.getFirst(), classFqnAndMethodName.getFirst());
          if (providerTargetClass != null) {
            final PsiElement createdMethod = createProviderMethod(classFqnAndMethodName.getSecond(), providerTargetClass);
            if (createdMethod != null) focusOnMethod(createdMethod);
          }
        }
      }
    }

    @Nullable
    private static PsiElement createProviderMethod(@NotNull String methodName, @NotNull PhpClass clazz) {
      final Method createdMethod = PhpCodeUtil.createMethodFromTemplate(clazz,
                                                                        clazz.getProject(),
                                                                        PHPUNIT_DATA_PROVIDER_QUICK_TEMPLATE.replace("%NAME%", methodName));
      // Returns the member as inserted into the class, or null when the template could not be
      // turned into a method.
      return createdMethod != null ? PhpCodeEditUtil.insertClassMember(clazz, createdMethod) : null;
    }
  }

  // Opens the method with the caret at its return statement's semicolon when there is one
  private static void focusOnMethod(@NotNull final PsiElement method) {
    final Project project = method.getProject();
    // The first return statement found anywhere inside the method is used, including nested ones.
    final PhpReturn phpReturn = PsiTreeUtil.findChildOfType(method, PhpReturn.class);
    final PsiElement returnSemicolon = phpReturn != null ? PhpPsiUtil.getChildOfType(phpReturn, PhpTokenTypes.opSEMICOLON) : null;

    PhpCodeUtil.openRelatedFile(project, returnSemicolon != null ? returnSemicolon : method);
  }

}
