/*
 * Flags class-constant references, such as Foo::BAR, whose class part resolves but whose constant
 * does not, and offers a quick fix that adds the constant to that class. The visitor needs a name
 * node, then a class reference that resolves, and only then tests the constant itself. The fix
 * parses a declaration from text, inserts a copy into the resolved class, and opens the file at
 * the inserted declaration's semicolon.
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
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpUndefinedClassConstantInspection extends PhpInspection {
  /**
   * One stateless fix instance is shared through FIXES by every problem this inspection reports.
   */
  private final static AddConstantDeclarationQuickFix FIX = new AddConstantDeclarationQuickFix();
  private static final LocalQuickFix[] FIXES = {FIX};
  /**
   * Ends with a space so that on-the-fly messages can append the class type; #ref is filled by the
   * platform with the highlighted element's text.
   */
  private static final String UNDEFINED_CLASS_CONSTANT = "Constant '#ref' not found in class ";

  @NotNull
  public String[] getGroupPath() {
    return GROUP_PATH_UNDEFINED;
  }

  @Nls
  @NotNull
  public String getDisplayName() {
    return "Undefined class constant";
  }

  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpClassConstantReference(ClassConstantReference reference) {
        ASTNode node = reference.getNameNode();

        if (node == null) {
          return;
        }
        final PhpExpression clazzReference = reference.getClassReference();

        if (!(clazzReference instanceof PhpReference) ||
            ((PhpReference) clazzReference).multiResolve(false).length <= 0) {
          // do not warn about non-resolved class references
          return;
        }
        if (reference.multiResolve(false).length <= 0) {
          Project project = reference.getProject();
          // The class type is made global in the project so it can be printed relative to the
          // reference's namespace; batch runs get only the bare prefix.
          PhpType type = clazzReference.getType().global(project);
          String message = isOnTheFly ? UNDEFINED_CLASS_CONSTANT + type.toStringRelativized(reference.getNamespaceName()) : UNDEFINED_CLASS_CONSTANT;

          // The problem sits on the constant's name node, so #ref shows the constant name and the
          // fix later reads that same name from the descriptor element.
          holder.registerProblem(node.getPsi(), message, FIXES);
        }
      }
    };
  }

  private static class AddConstantDeclarationQuickFix extends PhpQuickFixBase {
    public AddConstantDeclarationQuickFix() {
    }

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
      PsiElement elem = descriptor.getPsiElement();
      // Walks up from the highlighted name, counting the element itself, to its member reference
      // so resolveClass can find the class to edit.
      final MemberReference reference = PsiTreeUtil.getParentOfType(elem, MemberReference.class, false);
      PhpClass clazz = resolveClass(reference, true);

      if (clazz != null) {
        PsiElement psiElement = descriptor.getPsiElement();
        String constantName = psiElement.getText();
        // For a constant named BAR the text is "class c { const BAR = ;}", with the initializer
        // left empty; the factory pulls the Field out of it and its parent, the whole constant
        // list, is what gets copied.
        String text = "class c { const " + constantName + " = ;}";

        Field constant = PhpPsiElementFactory.createFromText(clazz.getProject(), Field.class, text);

        assert constant != null;
        PsiElement fieldList = constant.getParent();
        // Inserting before the class's last child puts the list just ahead of its closing brace;
        // the returned element is the copy now inside the class, not the parsed one.
        PsiElement addedFiledList = clazz.addBefore(fieldList, clazz.getLastChild());
        ASTNode astElement = addedFiledList.getNode();
        // The editor is opened at the semicolon only when the inserted copy is a constant list
        // that has one, which places the caret beside the empty value.
        if (astElement != null && astElement.getElementType() == PhpElementTypes.CLASS_CONSTANTS) {
          ASTNode semicolon = astElement.findChildByType(PhpTokenTypes.opSEMICOLON);
          if (semicolon != null) {
            PhpCodeUtil.openRelatedFile(project, semicolon.getPsi());
          }
        }
      }
    }
  }
}
