/*
 * Reports class-constant references such as `Foo::BAR` whose class resolves but whose constant
 * does not. The quick fix inserts an empty `const BAR = ;` declaration into the resolved class and
 * opens the file at that declaration's semicolon.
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

  private static final AddConstantDeclarationQuickFix FIX = new AddConstantDeclarationQuickFix();
  private static final LocalQuickFix[] FIXES = new LocalQuickFix[] {FIX};

  private static final String UNDEFINED_CLASS_CONSTANT = "Constant '#ref' not found in class ";

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpClassConstantReference(ClassConstantReference reference) {
        ASTNode nameNode = reference.getNameNode();
        // `Foo::class` is a keyword form rather than a constant, and a missing name leaves nothing
        // to check.
        if (nameNode == null || nameNode.getElementType() == PhpTokenTypes.kwCLASS) return;
        PhpExpression classReference = reference.getClassReference();
        // Only references whose class part resolves are reported, so this check raises nothing for
        // unknown classes.
        if (classReference instanceof PhpReference && ((PhpReference) classReference).multiResolve(false).length > 0) {
          if (reference.multiResolve(false).length == 0) {
            Project project = reference.getProject();
            PhpType type = classReference.getType().global(project);
            // In on-the-fly mode the message ends with the class type written relative to the
            // current namespace. In batch mode the class name is left off.
            String template = isOnTheFly ? UNDEFINED_CLASS_CONSTANT + type.toStringRelativized(reference.getNamespaceName()) : UNDEFINED_CLASS_CONSTANT;
            // The name token is what gets highlighted, so the quick fix receives that token as its
            // element.
            holder.registerProblem(nameNode.getPsi(), template, FIXES);
          }
        }
      }
    };
  }

  private static class AddConstantDeclarationQuickFix extends PhpQuickFixBase {

    @NotNull
    @Override
    public String getName() {
      return "Add constant";
    }

    @NotNull
    @Override
    public String getFamilyName() {
      return "create";
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      final PsiElement element = descriptor.getPsiElement();

      // Climbs from the name token to the enclosing member reference; passing false lets the
      // element itself match.
      final MemberReference reference = (MemberReference)PsiTreeUtil.getParentOfType(element, MemberReference.class, false);
      PhpClass klass = resolveClass(reference, true);
      // When no class comes back, the fix does nothing.
      if (klass != null) {
        final PsiElement problem = descriptor.getPsiElement();
        // A dummy class is parsed to obtain a constant whose value is left blank. Its parent is
        // the whole constant-declaration element, which is what gets inserted.
        Field field = PhpPsiElementFactory.createFromText(klass.getProject(), Field.class, "class c { const " + problem.getText() + " = ;}");
        assert field != null;
        final PsiElement newElement = field.getParent();
        final PsiElement psiElement = PhpCodeEditUtil.insertClassMember(klass, newElement);
        final ASTNode node = psiElement.getNode();
        // The semicolon is looked up only when the inserted member is a constant list; it is the
        // point just after the blank value.
        if (node != null && node.getElementType() == PhpElementTypes.CLASS_CONSTANTS) {
          ASTNode semicolon = node.findChildByType(PhpTokenTypes.opSEMICOLON);
          if (semicolon != null) {
            PhpCodeUtil.openRelatedFile(project, semicolon.getPsi());
          }
        }
      }
    }
  }
}
