/*
 * Reports a class constant reference whose class resolves but whose constant does not, and offers
 * a quick fix that declares the constant. The visitor registers the problem on the constant's name
 * node with the shared FIXES array. applyFix later climbs from that node to the member reference
 * and finds the class. It then inserts a const declaration with an empty value and passes its
 * semicolon to openRelatedFile.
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

public class PhpUndefinedClassConstantInspection extends PhpInspection {
  /**
   * The fix has no fields, so one instance and one array serve every registered problem.
   */
  private static final AddConstantDeclarationQuickFix FIX = new AddConstantDeclarationQuickFix();
  private static final LocalQuickFix[] FIXES = new LocalQuickFix[]{FIX};
  /**
   * Ends with a space so the class type can be appended; '#ref' is replaced by the flagged
   * element's text.
   */
  private static final String UNDEFINED_CLASS_CONSTANT = "Constant '#ref' not found in class ";

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpClassConstantReference(ClassConstantReference reference) {
        ASTNode nameNode = reference.getNameNode();
        if (nameNode == null) return;

        PhpExpression classReference = reference.getClassReference();
        // Only a class part that is a PhpReference with at least one resolution is checked, so an
        // unresolved class yields no constant problem here.
        if (classReference instanceof PhpReference && ((PhpReference)classReference).multiResolve(false).length > 0) {
          // has class reference
          if (reference.multiResolve(false).length == 0) {
            // but constant unresolved
            Project project = reference.getProject();
            PhpType type = classReference.getType().global(project);
            // In batch mode the message ends at "in class " with no class name.
            String template = isOnTheFly ? UNDEFINED_CLASS_CONSTANT + type.toStringRelativized(reference.getNamespaceName()) : UNDEFINED_CLASS_CONSTANT ;
            holder.registerProblem(nameNode.getPsi(), template, FIXES);
          }
        }
      }
    };
  }

  private static class AddConstantDeclarationQuickFix extends PhpQuickFixBase {

    @Override
    @NotNull
    public String getName() {
      return "Add constant";
    }

    @NotNull
    public String getFamilyName() {
      return "create";
    }

    public AddConstantDeclarationQuickFix() {
    }

    @Override
    public void applyFix(@NotNull final Project project, @NotNull ProblemDescriptor descriptor) {
      PsiElement element = descriptor.getPsiElement();
      // With strict set to false, the element itself matches if it is a MemberReference; otherwise
      // its nearest MemberReference ancestor is used. A null class leaves the file unchanged.
      MemberReference reference = PsiTreeUtil.getParentOfType(element, MemberReference.class, false);
      final PhpClass klass = resolveClass(reference, true);
      if (klass != null) {
        final PsiElement problem = descriptor.getPsiElement();

        // A throwaway class is parsed so the factory returns a Field named after the flagged text
        // with nothing after '='. Its parent, the whole const declaration, is what gets inserted.
        final Field field = PhpPsiElementFactory.createFromText(klass.getProject(), Field.class, "class c { const " + problem.getText() + " = ;}");
        assert field != null;

        final PsiElement inserted = PhpCodeEditUtil.insertClassMember(klass, field.getParent());
        final ASTNode insertedNode = inserted.getNode();
        // Only when the inserted node is a CLASS_CONSTANTS node with a semicolon does the fix pass
        // that semicolon, which directly follows the empty value, to openRelatedFile.
        if (insertedNode != null && insertedNode.getElementType() == PhpElementTypes.CLASS_CONSTANTS) {
          ASTNode semicolon = insertedNode.findChildByType(PhpTokenTypes.opSEMICOLON);
          if (semicolon != null) {
            PhpCodeUtil.openRelatedFile(project, semicolon.getPsi());
          }
        }
      }
    }
  }
}
