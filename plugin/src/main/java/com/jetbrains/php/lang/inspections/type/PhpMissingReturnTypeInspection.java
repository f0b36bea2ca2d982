/*
 * Reports functions, closures and methods that have no declared return type but whose type yields
 * a non-empty hint, and offers a quick fix that writes that type. Constructors and PhpDocMethod
 * elements are not checked. The visitor routes each function to doCheck, which builds the hint
 * through createTypeHint and anchors the report on the name or on the function/fn keyword.
 * Closures, and functions whose inferred type contains mixed that is not from PHPDoc, appear only
 * as on-the-fly information. The public createTypeHint overloads are also used by the
 * mixed-reduction inspection.
 */
package com.jetbrains.php.lang.inspections.type;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionName;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.quickfix.PhpAddMethodDeclarationQuickFix;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMissingReturnTypeInspection extends PhpInspection {
  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunction(Function function) {
        doCheck(function, holder, isOnTheFly);
      }

      @Override
      public void visitPhpMethod(Method method) {
        // Every method other than a PhpDocMethod or a constructor goes through the same check as a
        // plain function.
        if (method instanceof PhpDocMethod) {
          return;
        }
        if (method.getMethodType(false) == Method.MethodType.CONSTRUCTOR) {
          return;
        }
        doCheck(method, holder, isOnTheFly);
      }
    };
  }

  public void doCheck(Function function, @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    PhpReturnType type = function.getTypeDeclaration();
    // Any existing declaration ends the check, whatever type it names.
    if (type != null) return;

    String hint = createTypeHint(function);
    // An empty hint means the type could not be written as a hint, so nothing is reported.
    if (hint.isEmpty()) {
      return;
    }
    // The keyword is the anchor for closures and arrow functions, which have no name identifier;
    // without it nothing is reported.
    PsiElement fnToken = PhpPsiUtil.getChildOfType(function, TokenSet.create(PhpTokenTypes.kwFUNCTION, PhpTokenTypes.kwFN));
    if (fnToken == null) {
      return;
    }
    PsiElement identifier = ObjectUtils.notNull(function.getNameIdentifier(), fnToken);
    // An element with an empty text range would give a zero-width highlight, so it is skipped.
    if (identifier.getTextRange().isEmpty()) {
      return;
    }
    // Closures and functions with an inferred mixed type are only reported as on-the-fly information
    if (function.isClosure() || hasMixedTypeNotFromPhpDoc(function)) {
      // In batch runs these cases are dropped entirely rather than downgraded.
      if (!isOnTheFly) {
        return;
      }
      holder.registerProblem(identifier, PhpBundle.message("inspection.php.missing.return.type.description"),
                       ProblemHighlightType.INFORMATION, new PhpAddReturnTypeQuickFix(hint));
    }
    else {
      // Named functions and methods without an inferred mixed type are reported at the default
      // highlight level.
      holder.registerProblem(identifier, PhpBundle.message("inspection.php.missing.return.type.description"),
                             new PhpAddReturnTypeQuickFix(hint));
    }
  }

  /**
   * True only when mixed hints are supported for the project, the PHPDoc type does not contain
   * mixed, and the globally resolved inferred type does.
   */
  private static boolean hasMixedTypeNotFromPhpDoc(@NotNull Function function)
  {
    if (!PhpLanguageFeature.MIXED_TYPE_HINT.isSupported(function.getProject())) {
      return false;
    }

    if (PhpType.intersects(PhpType.MIXED, function.getDocType())) {
      return false;
    }

    return PhpType.intersects(PhpType.MIXED, function.getType().global(function.getProject()));
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    return PhpLanguageLevel.PHP700;
  }

  public static @NotNull String createTypeHint(@NotNull Function function) {
    // Uses the function's full type, which is what doCheck and the quick fix rely on.
    return createTypeHint(function, function.getType());
  }

  public static @NotNull String createTypeHint(@NotNull PhpScopeHolder scopeHolder, @NotNull PhpType functionType) {
    Project project = scopeHolder.getProject();

    PhpType type = getTypeToCreateTypeHintFrom(project, functionType);

    // Union-type support is taken from the project's language level, so a multi-type result can
    // only become a union hint where unions are allowed.
    return PhpAddMethodDeclarationQuickFix
      .createTypeHint(project, type, scopeHolder, false, PhpLanguageFeature.UNION_TYPES.isSupported(project));
  }

  /** The hint for the type as the given language level can write it. */
  public static @NotNull String createTypeHint(@NotNull PhpLanguageLevel languageLevel, @NotNull PhpScopeHolder scopeHolder,
                                               @NotNull PhpType functionType) {
    // Unlike the project-based overload, this one does not substitute static for polymorphic class
    // types, and it checks union support against the given level.
    Project project = scopeHolder.getProject();
    return PhpAddMethodDeclarationQuickFix
      .createTypeHint(project, functionType.global(project), scopeHolder, false, languageLevel.hasFeature(PhpLanguageFeature.UNION_TYPES));
  }

  /**
   * Example: with static return types supported, a two-entry type with one polymorphic-class entry
   * filters to size 1, and since 1 differs from 2, static is added. With no such entry the sizes
   * match and the type is only resolved globally.
   */
  private static @NotNull PhpType getTypeToCreateTypeHintFrom(Project project, PhpType functionType) {
    if (PhpLanguageFeature.STATIC_RETURN_TYPE_HINT.isSupported(project)) {
      // Polymorphic class types are replaced by static (the type a returned new static() has)
      PhpType type = functionType.filterOut(PhpTypeSignatureKey.POLYMORPHIC_CLASS::isSigned);
      if (type.size() != functionType.size()) {
        return type.add(PhpType._STATIC).global(project);
      }
    }
    return functionType.global(project);
  }

  /**
   * myTypeHint is used only for the displayed name. When myType is null, the type written is read
   * from the function at apply time.
   */
  public static final class PhpAddReturnTypeQuickFix implements LocalQuickFix {
    private final String myTypeHint;
    private final @Nullable PhpType myType;

    /**
     * Used by doCheck, so the fix writes the function's own type.
     */
    private PhpAddReturnTypeQuickFix(String typeHint) {
      myTypeHint = typeHint;
      myType = null;
    }

    /** Adds the given type (its hint built for the given language level) instead of the function's own. */
    public PhpAddReturnTypeQuickFix(@NotNull PhpLanguageLevel languageLevel, String typeHint, @NotNull PhpType type) {
      myTypeHint = typeHint;
      myType = type;
    }

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
      return PhpBundle.message("add.return.type");
    }

    @Override
    public @IntentionName @NotNull String getName() {
      return PhpBundle.message("intention.name.add.as.function.s.return.type", myTypeHint);
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // Walks up from the highlighted name or keyword to the enclosing function.
      Function function = PhpPsiUtil.getParentByCondition(descriptor.getStartElement(), Function.INSTANCEOF);
      // If a declaration was added after the problem was reported, the fix does nothing.
      if (function == null || function.getTypeDeclaration() != null) {
        return;
      }
      // The PhpType is written, not the hint string.
      function.updateType(myType != null ? myType : function.getType());
    }
  }
}
