/*
 * Reports class constant references that do not resolve, provided the class they are qualified
 * with does resolve, and offers a fix that declares the missing constant. The visitor ignores
 * nameless references and ::class, then requires the class qualifier to resolve before it checks
 * the constant, so an unknown class yields no report here. The quick fix builds a constant
 * declaration from the reported name and inserts it into the class found by resolveClass. It then
 * opens the file at the new declaration's semicolon.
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
  /**
   * A single stateless fix instance is shared by all reports through FIXES.
   */
  private static final AddConstantDeclarationQuickFix FIX = new AddConstantDeclarationQuickFix();
  private static final LocalQuickFix[] FIXES = {FIX};

  /**
   * Message prefix; #ref is replaced by the platform with the reported element's text, and the
   * class type is appended only in on-the-fly mode.
   */
  private static final String UNDEFINED_CLASS_CONSTANT = "Constant '#ref' not found in ";

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpClassConstantReference(final ClassConstantReference reference) {
        final ASTNode nameNode = reference.getNameNode();

        //skip ::class field
        if (nameNode == null || nameNode.getElementType() == PhpTokenTypes.kwCLASS) {
          return;
        }

        final PhpExpression classReference = reference.getClassReference();
        // Only qualifiers that are PhpReferences with at least one resolve target go on; other
        // qualifier expressions are skipped.
        if (!(classReference instanceof PhpReference) || ((PhpReference) classReference).multiResolve(false).length <= 0) {
          return;
        }

        if (reference.multiResolve(false).length <= 0) {
          final Project project = reference.getProject();
          // The qualifier's type is made global for the project, then rendered relative to the
          // reference's namespace so the message names the class as written from there.
          final PhpType type = classReference.getType().global(project);
          final String template = isOnTheFly ? UNDEFINED_CLASS_CONSTANT + type.toStringRelativized(reference.getNamespaceName()) : UNDEFINED_CLASS_CONSTANT;

          // The problem sits on the name node, and the fix later reads the constant name from that
          // element's text.
          holder.registerProblem(nameNode.getPsi(), template, FIXES);
        }
      }
    };
  }

  private static class AddConstantDeclarationQuickFix extends PhpQuickFixBase{
    public AddConstantDeclarationQuickFix() {}

    @Override
    @NotNull
    public String getName() {
      return "Add constant";
    }

    @NotNull
    public String getFamilyName() {
      return "create";
    }

    @Override
    public void applyFix(@NotNull final Project project, @NotNull final ProblemDescriptor descriptor) {
      PsiElement element = descriptor.getPsiElement();
      // Passing false lets the search start at the element itself; the reported name node lies
      // under its MemberReference.
      final MemberReference reference = PsiTreeUtil.getParentOfType(element, MemberReference.class, false);
      // resolveClass is inherited; when it returns null the fix does nothing.
      final PhpClass klass = resolveClass(reference, true);

      if (klass != null) {
        final PsiElement problem = descriptor.getPsiElement();
        // The name is parsed inside a scratch class, e.g. FOO becomes "class c { const FOO = ;}",
        // so the factory returns a Field whose parent is the whole declaration with an empty
        // value.
        final Field field = PhpPsiElementFactory.createFromText(klass.getProject(), Field.class,
                                                                   "class c { " + "const " + problem.getText() + " = ;}");
        assert field != null;
        // The field's parent, the full constant declaration, is inserted rather than the bare
        // field.
        final PsiElement insertedChild = PhpCodeEditUtil.insertClassMember(klass, field.getParent());

        final ASTNode node = insertedChild.getNode();
        // The caret is moved only when the inserted member is a class-constants node that has a
        // semicolon, placing it next to the empty value.
        if (node != null && node.getElementType() == PhpElementTypes.CLASS_CONSTANTS) {
          final ASTNode semicolon = node.findChildByType(PhpTokenTypes.opSEMICOLON);
          if (semicolon != null) {
            PhpCodeUtil.openRelatedFile(project, semicolon.getPsi());
          }
        }
      }
    }
  }
}
