/*
 * Reports `@dataProvider` references on PHPUnit test methods whose provider method cannot be
 * found, and offers a quick fix that creates the provider or jumps to it. The visitor reads the
 * `@dataProvider` tags from a method's doc comment and skips methods that are not test methods of
 * a class. It then splits each tag's reference into an optional class part and a method name, and
 * looks them up through `resolveClassAndMethod`. When no method is found, a problem is registered,
 * with the fix attached only on the fly and only when `getProviderTargetClass` yields a class to
 * write into. The fix repeats the same split and lookup when applied: it focuses an existing
 * method, or inserts a template stub and places the caret at its return semicolon, while
 * `generatePreview` builds the same stub without inserting it.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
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
import com.jetbrains.php.lang.PhpFileType;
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
   * A single fix instance is shared by every registered problem, so it keeps no per-problem state
   * and re-derives everything from the descriptor.
   */
  private static final LocalQuickFix[] FIXES = new LocalQuickFix[]{new PhpCreateDataProviderQuickFix()};
  private static final String DATA_PROVIDER_TAG = "@dataProvider";


  /**
   * @inheritDoc
   */
  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpMethod(Method method) {
        final PhpDocTag[] dataProvidersTags = getDataProvidersTags(method);
        // Tags are checked before the class lookup, so methods without any `@dataProvider` tag
        // return immediately.
        if (ArrayUtil.isEmpty(dataProvidersTags)) return;

        final PhpClass containgClass = method.getContainingClass();
        // Only methods that `PhpUnitUtil` accepts as test methods of their containing class are
        // checked; a tagged method outside a class or a non-test method is ignored.
        if (containgClass == null || !PhpUnitUtil.isTestMethod(containgClass, method)) return;

        for (final PhpDocTag dataProviderTag : dataProvidersTags) {
          // A tag with no `PhpDocRef` child gives null here, which `check` ignores.
          check(PsiTreeUtil.getChildOfType(dataProviderTag, PhpDocRef.class), containgClass);
        }
      }

      private void check(@Nullable final PhpDocRef dataProvider, @NotNull final PhpClass testClass) {
        if (dataProvider == null) return;

        // The first element is the class part and is null when the tag names only a method, which
        // makes the lookup fall back to the test class itself.
        final Pair<String, String> classFqnAndMethodName = PhpUnitUtil.getClassFqnAndMethodName(dataProvider, testClass.getNamespaceName());
        final String classFqn = classFqnAndMethodName.getFirst();
        String methodName = classFqnAndMethodName.getSecond();

        // Without a method name there is nothing to look up, so the tag is skipped without a
        // warning.
        if (methodName == null) return;

        final Pair<PhpClass, Method> classAndMethod = resolveClassAndMethod(classFqn, methodName, dataProvider, testClass);

        // An unresolved class yields an empty pair whose method is null, so it is reported the
        // same way as a missing method.
        if (classAndMethod.getSecond() == null) {
          // When the target is an interface or an unresolved class, the problem is still shown,
          // just with no fix.
          final LocalQuickFix[] fixes = isOnTheFly && getProviderTargetClass(dataProvider, classAndMethod.getFirst(), classFqn) != null
                                        ? FIXES
                                        : LocalQuickFix.EMPTY_ARRAY;

          holder.registerProblem(dataProvider, PhpBundle.message("inspection.undefined.phpunit.provider", getPresentableName(classFqn, methodName)), fixes);
        }
      }

      @NotNull
      private String getPresentableName(@Nullable final String classFqn, @NotNull final String methodName) {
        // For example, a class part plus method `provide` shows as the presentable class name
        // followed by `::provide`, while a bare method shows as `provide`.
        return classFqn != null ? PhpLangUtil.toPresentableFQN(classFqn) + "::" + methodName : methodName;
      }
    };
  }

  /**
   * With a class part, the class is accepted only if the reference resolves to exactly one
   * `PhpClass` and is either written fully qualified or lives in the test class's namespace;
   * otherwise both halves are null.
   */
  @NotNull
  private static Pair<PhpClass, Method> resolveClassAndMethod(@Nullable final String classFqn,
                                                              @NotNull final String methodName,
                                                              @NotNull final PhpDocRef docRef,
                                                              @NotNull final PhpClass containingClass) {
    if (classFqn != null) {
      List<PhpClass> classes = StreamEx.of(docRef.getReferences()).map(
        PsiReference::resolve).select(PhpClass.class).toList();
      // Two or more candidate classes count as unresolved, just like none.
      final PhpClass clazz = classes.size() == 1 ? classes.get(0) : null;

      return clazz != null
             && (PhpLangUtil.isFqn(docRef.getText())
                 || PhpLangUtil.equalsNamespaceNames(containingClass.getNamespaceName(), clazz.getNamespaceName()))
             ? Pair.create(clazz, clazz.findMethodByName(methodName))
             : Pair.empty();
    }
    else {
      // The class half stays null here, which tells `getProviderTargetClass` to use the enclosing
      // class.
      return Pair.create(null, containingClass.findMethodByName(methodName));
    }
  }

  /**
   * Returns all @dataProvider tags of the test method
   */
  public static PhpDocTag @NotNull [] getDataProvidersTags(@NotNull Method method) {
    // `PhpDocMethod` instances are skipped outright, giving the same empty result as a method with
    // no doc comment.
    if (method instanceof PhpDocMethod) return PhpDocTag.EMPTY_ARRAY;
    final PhpDocComment docComment = method.getDocComment();

    return docComment != null ? docComment.getTagElementsByName(DATA_PROVIDER_TAG) : PhpDocTag.EMPTY_ARRAY;
  }

  private static class PhpCreateDataProviderQuickFix implements LocalQuickFix {
    /**
     * `%NAME%` is replaced by the provider name, and the empty return leaves a semicolon where
     * `focusOnMethod` puts the caret.
     */
    private static final String PHPUNIT_DATA_PROVIDER_QUICK_TEMPLATE = "public function %NAME%() { return ; }";

    @Override
    @Nls
    @NotNull
    public String getFamilyName() {
      return PhpBundle.message("php.create.data.provider.quick.fix.family.name");
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // The problem was registered on the `PhpDocRef`, so the start element is cast back to it,
      // and any other element makes the fix do nothing.
      final PhpDocRef dataProvider = ObjectUtils.tryCast(descriptor.getStartElement(), PhpDocRef.class);

      if (dataProvider == null) return;
      final PhpClass testClass = PhpPsiUtil.getParentOfClass(dataProvider, PhpClass.class);
      if (testClass == null) {
        return;
      }

      Pair<String, String> classFqnAndMethodName = PhpUnitUtil.getClassFqnAndMethodName(
        dataProvider,
        testClass.getNamespaceName());
      // The lookup is redone here because the shared fix carries no data from the check; if the
      // method now exists, the fix only navigates to it.
      Pair<PhpClass, Method> classAndMethod = resolveClassAndMethod(classFqnAndMethodName.getFirst(), classFqnAndMethodName.getSecond(),
                                                                    dataProvider, testClass);

      if (classAndMethod.getSecond() != null) {
        focusOnMethod(classAndMethod.getSecond());
      }
      else {
        final PhpClass providerTargetClass = getProviderTargetClass(dataProvider, classAndMethod.getFirst(),
                                                                    classFqnAndMethodName.getFirst());

        if (providerTargetClass != null) {
          final Method method = createProviderMethod(classFqnAndMethodName, providerTargetClass);
          // Insertion is skipped when the template fails to parse, and focus is skipped when
          // insertion returns null.
          final PsiElement createdMethod = method != null ? PhpCodeEditUtil.insertClassMember(providerTargetClass, method) : null;

          if (createdMethod != null) {
            focusOnMethod(createdMethod);
          }
        }
      }
    }

    /**
     * For example, the name `additionProvider` gives `public function additionProvider() { return
     * ; }`, built in the context of the target class.
     */
    private static @Nullable Method createProviderMethod(Pair<String, String> classFqnAndMethodName, PhpClass providerTargetClass) {
      return PhpCodeUtil.createMethodFromTemplate(
        providerTargetClass,
        providerTargetClass.getProject(),
        PHPUNIT_DATA_PROVIDER_QUICK_TEMPLATE.replace("%NAME%", classFqnAndMethodName.getSecond())
      );
    }

    @Override
    public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      final PhpDocRef dataProvider = ObjectUtils.tryCast(descriptor.getStartElement(), PhpDocRef.class);

      if (dataProvider == null) return IntentionPreviewInfo.EMPTY;
      final PhpClass testClass = PhpPsiUtil.getParentOfClass(dataProvider, PhpClass.class);
      if (testClass == null) {
        return IntentionPreviewInfo.EMPTY;
      }

      Pair<String, String> classFqnAndMethodName = PhpUnitUtil.getClassFqnAndMethodName(
        dataProvider,
        testClass.getNamespaceName());
      // Unlike `applyFix`, the preview does not check whether the method already exists; it always
      // shows the stub that would be created.
      Pair<PhpClass, Method> classAndMethod = resolveClassAndMethod(classFqnAndMethodName.getFirst(), classFqnAndMethodName.getSecond(),
                                                                    dataProvider, testClass);

      final PhpClass providerTargetClass = getProviderTargetClass(dataProvider, classAndMethod.getFirst(),
                                                                  classFqnAndMethodName.getFirst());

      if (providerTargetClass != null) {
        final Method method = createProviderMethod(classFqnAndMethodName, providerTargetClass);
        if (method != null) {
          // An empty original text makes the whole generated method appear as added in the diff.
          return new IntentionPreviewInfo.CustomDiff(PhpFileType.INSTANCE, "", method.getText());
        }
      }

      return IntentionPreviewInfo.EMPTY;
    }
  }

  /**
   * With no class part, the provider belongs in the class enclosing the doc reference; with a
   * class part, only a resolved non-interface class is a target.
   */
  @Nullable
  private static PhpClass getProviderTargetClass(@NotNull final PhpDocRef dataProvider,
                                                 @Nullable PhpClass resolvedClass,
                                                 @Nullable final String classFqn) {
    if (classFqn == null) return PhpPsiUtil.getParentOfClass(dataProvider, PhpClass.class);
    return resolvedClass != null && !resolvedClass.isInterface() ? resolvedClass : null;
  }

  private static void focusOnMethod(@NotNull final PsiElement method) {
    final Project project = method.getProject();
    // The first return's semicolon is the point where the template's return value goes, so the
    // caret lands there; the method itself is opened when no return or semicolon is found.
    final PhpReturn phpReturn = PsiTreeUtil.findChildOfType(method, PhpReturn.class);
    final PsiElement returnSemicolon = phpReturn != null ? PhpPsiUtil.getChildOfType(phpReturn, PhpTokenTypes.opSEMICOLON) : null;
    PhpCodeUtil.openRelatedFile(project, returnSemicolon != null ? returnSemicolon : method);
  }

}
