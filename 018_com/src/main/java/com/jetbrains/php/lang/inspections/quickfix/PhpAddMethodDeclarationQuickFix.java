/*
 * Adds a missing method declaration to the class that a member reference resolves to. applyFix
 * finds the MemberReference and its static-ness, resolves the target class, and builds a parameter
 * list from the call's arguments. buildMethod assembles the declaration as text, turns it into a
 * Method, inserts it into the class and opens the file. Parameter names come from
 * PhpNameSuggestionUtil, and suggestParameterName adds numeric suffixes to duplicates.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.refactoring.PhpNameSuggestionUtil;

import gnu.trove.THashSet;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PhpAddMethodDeclarationQuickFix extends PhpQuickFixBase {
  public final static PhpAddMethodDeclarationQuickFix INSTANCE = new PhpAddMethodDeclarationQuickFix();

  protected PhpAddMethodDeclarationQuickFix() {
  }


  @Override
  @NotNull
  public String getName() {
    return "Add method";
  }

  @NotNull
  public String getFamilyName() {
    return "create";
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    PsiElement element = descriptor.getPsiElement();
    MemberReference elementParent = PsiTreeUtil.getParentOfType(element, MemberReference.class, false);
    if (elementParent == null) {
      return;
    }
    boolean staticRef = elementParent.getReferenceType().isStatic();

    PhpClass phpClass = resolveClass(elementParent, false);

    if (phpClass != null) {
      String params = makeParameterList(elementParent);
      buildMethod(project, element, params, element.getText(), staticRef, phpClass);
    }
  }

  protected static void buildMethod(Project project, PsiElement our, String params, String methodName, boolean stat, PhpClass phpClass) {
    StringBuilder sb = new StringBuilder();
    String modifier;
    // Visibility is private only when the referencing element lies inside the target class; a call
    // from anywhere else needs a public method.
    if (PhpCodeUtil.belongsTo(our, phpClass)) {
      modifier = "private";
    } else {
      modifier = "public";
    }
    // For example, a static call from outside with arguments ($a, $b) yields "public static
    // function foo($a,$b)".
    sb.append(modifier).append(" ").append(stat ? "static " : "").append("function ").append(methodName).append(params);
    // Interface members get ";" instead of a body, because interface methods cannot have one.
    if (phpClass.isInterface()) sb.append(";");
    else sb.append("{}");
    Method refMethod = PhpCodeUtil.createMethodFromTemplate(phpClass, phpClass.getProject(), sb.toString());
    assert refMethod != null;
    PsiElement inserted = PhpCodeEditUtil.insertClassMember(phpClass, refMethod);
    PhpCodeUtil.openRelatedFile(project, inserted);
  }

  private static String makeParameterList(MemberReference elementParent) {
    StringBuilder sb = new StringBuilder();
    sb.append('(');

    // The first ParameterList below the reference holds the call's arguments; without one the
    // result is "()".
    ParameterList pl = PsiTreeUtil.findChildOfType(elementParent, ParameterList.class);
    Set<String> addedParamNames = new THashSet<String>();
    if (pl != null) {
      // Each sibling is handled in turn. Commas are copied, whitespace is skipped, and every other
      // node becomes one '$'-prefixed parameter.
      PsiElement element = pl.getFirstPsiChild();
      while (element != null) {
        ASTNode node = element.getNode();
        if (node != null) {
          IElementType elementType = node.getElementType();
          if (elementType == PhpTokenTypes.opCOMMA) {
            sb.append(',');
          }
          else if (!(element instanceof PsiWhiteSpace)) {
            String paramName = suggestParameterName(addedParamNames, element);

            sb.append('$').append(paramName);
          }
        }
        element = element.getNextSibling();
      }
    }
    sb.append(')');
    return sb.toString();
  }

  /**
   * Makes each name unique within one list. If the suggestion "a" is already taken, "a1" is tried,
   * then "a2", and so on; the chosen name is recorded for later arguments.
   */
  private static String suggestParameterName(@NotNull Set<String> addedParamNames, @NotNull PsiElement element) {
    String paramName = PhpNameSuggestionUtil.parameterNameByElement(element);
    if (addedParamNames.contains(paramName)) {
      int i = 1;
      while (addedParamNames.contains(paramName + i)) i++;
      paramName += i;
    }

    addedParamNames.add(paramName);
    return paramName;
  }
}
