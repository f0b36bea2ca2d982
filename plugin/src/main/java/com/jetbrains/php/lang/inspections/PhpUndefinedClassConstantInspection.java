/*
 * Reports a Class::CONSTANT reference when the class part resolves but the constant does not, and
 * offers a quick fix that adds an empty constant declaration to the target class. The visitor
 * registers each problem on the constant's name node, and the fix later finds the enclosing member
 * reference from that element. A static helper lets other code run the constant-definition
 * data-flow check for such a reference.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.dataFlow.reachingDefinition.PhpDFAUtil;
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
  private static final AddConstantDeclarationQuickFix FIX = new AddConstantDeclarationQuickFix();

  private static final LocalQuickFix[] FIXES = new LocalQuickFix[] {FIX};
  /**
   * The #ref placeholder stands for the highlighted constant name when the problem is shown.
   */
  private static final String UNDEFINED_CLASS_CONSTANT = "Constant '#ref' not found in class ";

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpClassConstantReference(final ClassConstantReference reference) {
        final ASTNode nameNode = reference.getNameNode();
        // A reference with no name node is not checked, and neither is Foo::class, which names the
        // class rather than a constant.
        if (nameNode == null || nameNode.getElementType() == PhpTokenTypes.kwCLASS) {
          return;
        }


        final PhpExpression classReference = reference.getClassReference();
        // Only references whose class part resolves are reported, so an unknown class does not
        // also produce an undefined-constant warning here.
        if (classReference instanceof PhpReference && ((PhpReference)classReference).multiResolve(false).length > 0) {
          if (reference.multiResolve(false).length == 0) {
            Project project = reference.getProject();
            PhpType type = classReference.getType().global(project);
            // In on-the-fly mode the class type is appended, shortened relative to the reference's
            // namespace; batch runs get a message that ends in 'class ' with no name.
            String message = isOnTheFly ? UNDEFINED_CLASS_CONSTANT + type.toStringRelativized(reference.getNamespaceName()) : UNDEFINED_CLASS_CONSTANT;
            holder.registerProblem(nameNode.getPsi(), message, FIXES);
          }
        }
      }
    };
  }

  private static class AddConstantDeclarationQuickFix extends PhpQuickFixBase {

    public AddConstantDeclarationQuickFix() {}

    @NotNull
    @Override
    public String getName() {
      return "Add constant";
    }

    @NotNull
    public String getFamilyName() {
      return "create";
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      PsiElement element;
      element = descriptor.getPsiElement();

      // The problem was registered on the name node, so the member reference is searched from that
      // element upward, with the element itself included.
      MemberReference reference = PsiTreeUtil.getParentOfType(element, MemberReference.class, false);
      PhpClass klass = resolveClass(reference, true);

      if (klass != null) {
        final PsiElement problem = descriptor.getPsiElement();
        // Parses a throwaway class that holds 'const NAME = ;' to get a constant declaration
        // element; the value is left empty for the user to fill in.
        final Field field = PhpPsiElementFactory.createFromText(klass.getProject(), Field.class, "class c { const " + problem.getText() + " = ;}");
        assert field != null;
        // The field's parent, the whole const declaration, is what gets inserted into the target
        // class.
        PsiElement inserted = PhpCodeEditUtil.insertClassMember(klass, field.getParent());
        ASTNode insertedNode = inserted.getNode();
        // When the inserted node is a constants declaration, the file is opened at its semicolon,
        // which sits right after the empty value.
        if (insertedNode != null && insertedNode.getElementType() == PhpElementTypes.CLASS_CONSTANTS) {
          ASTNode semicolon = insertedNode.findChildByType(PhpTokenTypes.opSEMICOLON);
          if (semicolon != null) {
            PhpCodeUtil.openRelatedFile(project, semicolon.getPsi());
          }
        }
      }
    }
  }

  /**
   * Sets the flags for a class constant guarded by defined('A::NAME'): defined where such a check holds on the way to
   * the reference, undefined where a path reaches it without one.
   */
  public static void performDfaReachability(@NotNull ClassConstantReference reference, @NotNull PhpReference classReference,
                                            @NotNull Ref<Boolean> canBeDefined, @NotNull Ref<Boolean> canBeUndefined) {
    String className = classReference.getName();
    String name = reference.getName();
    PhpInstruction instruction = PhpUndefinedClassInspection.findNearestInstruction(reference);
    // Nothing is computed when either name or a nearby control-flow instruction is missing, which
    // leaves both refs as the caller set them.
    if (className != null && name != null && instruction != null) {
      // The constant is tracked under the key 'Class::NAME', for example 'Foo::BAR', and evaluated
      // with the same analyzer the undefined-constant inspection uses.
      PhpDFAUtil.performReachingDefinitions(instruction, canBeDefined, canBeUndefined, className + "::" + name,
                                            PhpUndefinedConstantInspection.DF_ANALYZER);
    }
  }
}
