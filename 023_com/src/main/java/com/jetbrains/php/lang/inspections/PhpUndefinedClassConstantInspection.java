/*
 * Reports a reference to a class constant when its class reference resolves but the constant does
 * not. It also offers a fix that adds a matching constant declaration to that class. The visitor
 * attaches the problem to the constant's name node. The fix reads the constant name back from that
 * node, parses a one-line const declaration, inserts it into the resolved class and opens the file
 * at the new declaration's semicolon.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.inspections.quickfix.PhpQuickFixBase;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpUndefinedClassConstantInspection extends PhpUndefinedMemberInspection {
  private static final PhpUndefinedClassConstantInspection.AddConstantDeclarationQuickFix FIX = new PhpUndefinedClassConstantInspection.AddConstantDeclarationQuickFix();
  private static final LocalQuickFix[] FIXES = new LocalQuickFix[]{FIX};
  private static final String UNDEFINED_CLASS_CONSTANT = "Constant '#ref' not found in ";

  public PhpUndefinedClassConstantInspection() {
  }

  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    PhpElementVisitor visitor = new PhpElementVisitor() {
      public void visitPhpClassConstantReference(ClassConstantReference classConstantReference) {
        ASTNode nameNode = classConstantReference.getNameNode();
        // A missing name node is skipped, and so is the kwCLASS token, as in Foo::class, which
        // names the class itself and never a declared constant.
        if (nameNode != null && nameNode.getElementType() != PhpTokenTypes.kwCLASS) {
          PhpExpression classReference = classConstantReference.getClassReference();
          // Both resolve checks must hold: a class reference with no targets is not reported here,
          // and a constant with at least one target is defined.
          if (classReference instanceof PhpReference && ((PhpReference)classReference)
            .multiResolve(false).length > 0 && classConstantReference.multiResolve(false).length == 0) {
            Project project = classConstantReference.getProject();
            PhpType phpType = classReference.getType().global(project);
            // Only on-the-fly runs append the class type, relativized to the reference's
            // namespace; batch runs get just the prefix with #ref.
            String message = isOnTheFly
              ? "Constant '#ref' not found in " + phpType.toStringRelativized(classConstantReference.getNamespaceName())
              : "Constant '#ref' not found in ";
            // The problem is anchored on the name token, so the fix later takes the constant name
            // from that element's text.
            holder.registerProblem(nameNode.getPsi(), message,
                                   PhpUndefinedClassConstantInspection.FIXES);
          }

        }
      }
    };

    return visitor;
  }

  private static class AddConstantDeclarationQuickFix extends PhpQuickFixBase {
    public AddConstantDeclarationQuickFix() {
    }

    @NotNull
    public String getName() {
      return "Add constant";
    }

    @NotNull
    public String getFamilyName() {
      return this.getName();
    }

    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      PsiElement element = descriptor.getPsiElement();
      // The search is not strict, so the element itself counts if it is already a MemberReference.
      MemberReference memberReference = (MemberReference)PsiTreeUtil.getParentOfType(element, MemberReference.class, false);
      PhpClass phpClass = resolveClass(memberReference, true);
      // If no class comes back, the fix does nothing.
      if (phpClass != null) {
        PsiElement psiElement = descriptor.getPsiElement();
        // A throwaway class is parsed to obtain a Field: for the name FOO the text is "class c {
        // const FOO = ;}", leaving the value empty for the user to fill in.
        Field field = PhpPsiElementFactory
          .createFromText(phpClass.getProject(), Field.class, "class c { const " + psiElement.getText() + " = ;}");

        assert field != null;

        // The field's parent, the whole const declaration, is inserted, not the bare Field.
        PsiElement constantDeclaration = PhpCodeEditUtil.insertClassMember(phpClass, field.getParent());
        ASTNode declarationNode = constantDeclaration.getNode();
        // The file is opened at the semicolon only when the inserted node is a CLASS_CONSTANTS
        // declaration that has one.
        if (declarationNode != null && declarationNode.getElementType() == PhpElementTypes.CLASS_CONSTANTS) {
          ASTNode valueNode = declarationNode.findChildByType(PhpTokenTypes.opSEMICOLON);
          if (valueNode != null) {
            PhpCodeUtil.openRelatedFile(project, valueNode.getPsi());
          }
        }
      }

    }
  }
}
