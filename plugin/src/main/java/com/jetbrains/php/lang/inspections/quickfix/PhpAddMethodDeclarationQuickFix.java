/*
 * Adds a method declaration to a PHP class, starting from a method reference, and holds helpers
 * that derive parameter and type text from call sites and types. applyFix resolves the target
 * class, checks that its file can be written and that the class passes validation, and builds a
 * parameter list from the call's arguments. Then, inside one write action, buildMethod inserts the
 * new method and the field fix's createTemplate starts a template on it. makeParameterList and
 * getParameterDoc both name parameters through suggestParameterName with a fresh set per call, so
 * names stay unique within one list. The static type helpers turn a PhpType into declarable type
 * text or a reduced PhpType and never modify the PSI.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.codeInsight.FileModificationService;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.inspections.quickfix.type.PhpChangeFieldTypeToMatchSuperQuickFix;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.refactoring.PhpNameSuggestionUtil;

import gnu.trove.THashSet;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpAddMethodDeclarationQuickFix extends PhpQuickFixBase {

  public static final PhpAddMethodDeclarationQuickFix INSTANCE = new PhpAddMethodDeclarationQuickFix();

  @NotNull
  @Override
  public String getName() {
    return "Add method";
  }

  @NotNull
  public String getFamilyName() {
    return getName();
  }

  protected PhpAddMethodDeclarationQuickFix() {}

  /**
   * The fix may report errors to the user before editing, so it starts outside a write action and
   * wraps only the insertion and the template in one.
   */
  @Override
  public boolean startInWriteAction() {
    return false;
  }

  @Override
  public void applyFix(@NotNull final Project project, @NotNull ProblemDescriptor descriptor) {
    final PsiElement element = descriptor.getPsiElement();
    final MemberReference reference = PsiTreeUtil.getParentOfType(element, MemberReference.class, false);
    if (reference == null) return;
    boolean isStatic = reference.getReferenceType().isStatic();
    PhpClass clazz = resolveClassWithErrorReporting(project, reference, false);

    // A null class, or a file that can't be made writable, ends the fix here with no further
    // message from this method.
    if (clazz == null || !FileModificationService.getInstance().prepareFileForWrite(clazz.getContainingFile())) {
      return;
    }

    final String startTemplateName = element.getText();
    // A non-empty message from validateClass is shown at the element and stops the fix before
    // anything is written.
    final String validateMsg = validateClass(project, clazz);
    if (StringUtil.isNotEmpty(validateMsg)) {
      showErrorMessage(project, validateMsg, element);
      return;
    }

    // The parameter text is built from the call before the write action; the final copies below
    // are what the lambda captures.
    final String parameterList = makeParameterList(reference);
    final PhpClass clazzC = clazz;
    final boolean isStaticC = isStatic;
    WriteAction.run(() -> {
      PsiElement newFieldRef = buildMethod(project, element, parameterList, startTemplateName, isStaticC, clazzC);
      PhpAddFieldDeclarationQuickFix.createTemplate(project, newFieldRef);
    });
  }

  protected static PsiElement buildMethod(Project project,
                                          PsiElement element,
                                          String parameterList,
                                          String startTemplateName,
                                          boolean isStatic,
                                          @NotNull PhpClass phpClass) {
    @NonNls final StringBuilder methodText = new StringBuilder();

    // Members added from code inside the class itself become private, all others public; for
    // example, $this->load($a, 5) written in the class yields text of the form private function
    // load($<name>,$<name>){}.
    if (PhpCodeUtil.belongsTo(element, phpClass)) {
      methodText.append("private");
    }
    else {
      methodText.append("public");
    }
    methodText.append(" ");

    methodText.append(isStatic ? "static " : "");
    methodText.append("function ");
    methodText.append(startTemplateName);
    methodText.append(parameterList);
    // Interface methods get no body, only a semicolon.
    if (phpClass.isInterface()) {
      methodText.append(";");
    }
    else {
      methodText.append("{}");
    }
    final Method methodReport = PhpCodeUtil.createMethodFromTemplate(phpClass, phpClass.getProject(), methodText.toString());
    assert methodReport != null;

    // Returns the inserted element, which applyFix passes to createTemplate so that its first PSI
    // child becomes the editable placeholder.
    PsiElement newMethod = PhpCodeEditUtil.insertClassMember(phpClass, methodReport);
    PhpCodeUtil.openRelatedFile(project, newMethod);
    return newMethod;
  }

  public static String makeParameterList(final PhpExpression ref) {
    final StringBuilder paramBuf = new StringBuilder();
    paramBuf.append('(');

    // Only the last ParameterList child of the reference is used; with none, the result is just
    // ().
    final List<ParameterList> ppl = PhpPsiUtil.getChildren(ref, ParameterList.INSTANCEOF);
    final Set<String> parametersNames = new THashSet<>();

    if (!ppl.isEmpty()) {
      final ParameterList pl = ppl.get(ppl.size() - 1);
      // Walks every sibling, leaf tokens included: each comma becomes ',', whitespace is skipped,
      // and every other child becomes one parameter, so foo($x, bar()) yields ($<name>,$<name>)
      // with no spaces.
      for (PsiElement child = pl.getFirstPsiChild(); child != null; child = child.getNextSibling()) {

        final ASTNode childNode = child.getNode();
        if (childNode == null) continue;

        final IElementType childType = childNode.getElementType();
        if (childType == PhpTokenTypes.opCOMMA) {
          paramBuf.append(',');
        }
        else if (!(child instanceof PsiWhiteSpace)) {
          String parameterName = suggestParameterName(parametersNames, child);
          paramBuf.append('$').append(parameterName);
        }
      }
    }
    paramBuf.append(')');
    return paramBuf.toString();
  }

  public static String getParameterDoc(final PhpExpression ref) {
    final StringBuilder sb = new StringBuilder();
    final Set<String> parametersNames = new THashSet<>();

    final List<ParameterList> ppl = PhpPsiUtil.getChildren(ref, ParameterList.INSTANCEOF);
    if (!ppl.isEmpty()) {
      final ParameterList pl = ppl.get(ppl.size() - 1);
      PsiElement child = pl.getFirstPsiChild();
      while (child != null) {
        final ASTNode childNode = child.getNode();
        if (childNode == null) continue;
        final IElementType childType = childNode.getElementType();
        if (childType == PhpTokenTypes.opCOMMA) {
          sb.append('\n');
        }
        else if (child instanceof PhpExpression) {
          // A newline is added when two tags would otherwise share a line, as happens when no
          // comma separates them.
          if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n') sb.append("\n");
          sb.append("* ").append("@param ");
          // The type is written relative to the use statements in scope at the argument.
          final String typeStr = PhpDocUtil.getTypePresentation(ref.getProject(), ((PhpExpression)child).getType(),
                                                                PhpCodeInsightUtil.findScopeForUseOperator(child));
          if (!typeStr.isEmpty()) {
            sb.append(typeStr).append(' ');
          }
          String parameterName = suggestParameterName(parametersNames, child);
          sb.append('$').append(parameterName);
        }
        child = child.getNextSibling();
      }
    }

    return sb.toString();
  }

  /**
   * Appends the smallest counter from 1 that is still free and records the result, so suggestions
   * x, x, x give x, x1, x2; a later suggestion of x1 would then become x11.
   */
  private static String suggestParameterName(@NotNull Set<String> parametersNames, @NotNull PsiElement child) {
    String name = PhpNameSuggestionUtil.parameterNameByElement(child);
    if (parametersNames.contains(name)) {
      int i = 1;
      while (parametersNames.contains(name + i)) {
        ++i;
      }
      name += i;
    }
    parametersNames.add(name);
    return name;
  }


  /**
   * The text of a declared type for the type, written relative to the namespace and imports at the scope: arrays of
   * anything become array, and null makes a single type ?T. "" when no declared type can say it: nothing but null,
   * an unresolved part, a union where unions are not supported, or void, mixed, object or ?T where the project's level
   * lacks them.
   * The third flag is taken as callers pass it.
   */
  public static @NotNull String createTypeHint(@NotNull Project project, @NotNull PhpType type, @Nullable PsiElement scope,
                                               boolean flag, boolean isUnionTypeSupported) {
    PhpType hintType = new PhpType();
    // Each type is resolved globally first, and any plural type, such as a typed array, is reduced
    // to array; for a typed array or null this gives array|null.
    for (String t : type.global(project).getTypes()) {
      hintType.add(PhpType.isPluralType(t) ? PhpType._ARRAY : t);
    }
    // mixed holds every other type, and php takes it only standalone
    PhpType withoutNull = hintType.getTypes().contains(PhpType._MIXED) ? PhpType.MIXED : hintType.filterNull();
    if (withoutNull.isEmpty() || hintType.hasUnknown() || withoutNull.size() > 1 && !isUnionTypeSupported ||
        withoutNull.equals(PhpType.VOID) && !PhpLanguageFeature.RETURN_VOID.isSupported(project) ||
        withoutNull.equals(PhpType.MIXED) && !PhpLanguageFeature.MIXED_TYPE_HINT.isSupported(project) ||
        withoutNull.equals(PhpType.OBJECT) && !PhpLanguageFeature.OBJECT_TYPE_HINT.isSupported(project)) {
      return "";
    }
    String text = PhpDocUtil.getTypePresentation(project, withoutNull, PhpCodeInsightUtil.findScopeForUseOperator(scope));
    // mixed already holds null, and php refuses '?mixed'
    if (!hintType.isNullable() || withoutNull.equals(PhpType.MIXED)) {
      return text;
    }
    // Worked cases: array|null gives ?array where nullables are supported and an empty string
    // otherwise; int|string|null with unions supported gives the presentation of int|string
    // followed by |null.
    return withoutNull.size() > 1 ? text + "|null" : PhpLanguageFeature.NULLABLES.isSupported(project) ? "?" + text : "";
  }

  /**
   * The parameter type declaration for the type, as the scope writes class names; empty when the type can't be
   * declared (several types where union types aren't supported, or no declarable type at all).
   * The flag is passed by callers; nothing here reads it.
   */
  public static @NotNull String createParameterTypeHint(@NotNull Project project, @NotNull PhpType type, @Nullable PhpPsiElement scope,
                                                        boolean flag, boolean isUnionTypeSupported) {
    // The size is counted without null, so int|null passes even without union support while
    // int|string does not.
    if (type.isEmpty() || !isUnionTypeSupported && type.filterNull().size() > 1) return "";
    return StringUtil.notNullize(PhpChangeFieldTypeToMatchSuperQuickFix.getDeclaredTypeString(project, type, scope));
  }

  /**
   * The part of the type that a parameter declaration can state: a typed array becomes array; void, resource,
   * unresolved types, and mixed or scalars where the language level lacks them are dropped.
   */
  public static @NotNull PhpType collectSuitableForParameterTypeHint(@NotNull Project project, @NotNull PhpType type) {
    PhpType result = new PhpType();
    // Example: for a typed array, resource and string at a level without scalar hints, the typed
    // array becomes array, resource is dropped and string is dropped as a scalar, leaving array;
    // array and callable stay even at such a level.
    for (String t : type.getTypes()) {
      if (PhpType.isPluralType(t)) {
        result.add(PhpType.ARRAY);
      }
      else if (!PhpType.isUnresolved(t) && !PhpType._VOID.equals(t) && !PhpType._RESOURCE.equals(t) &&
               !(PhpType._MIXED.equals(t) && !PhpLanguageFeature.MIXED_TYPE_HINT.isSupported(project)) &&
               !(PhpType.isPrimitiveType(t) && !PhpType._ARRAY.equals(t) && !PhpType._CALLABLE.equals(t) &&
                 !PhpLanguageFeature.SCALAR_TYPE_HINTS.isSupported(project))) {
        result.add(t);
      }
    }
    return result;
  }
}
