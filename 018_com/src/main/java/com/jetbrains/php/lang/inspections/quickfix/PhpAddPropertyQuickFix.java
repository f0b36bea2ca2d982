/*
 * Adds an @property tag for an undeclared property to the PHPDoc comment of the class that a
 * member reference resolves to. When the class has no doc comment, a whole comment is parsed from
 * a snippet and placed at the start of the class. Otherwise the tag is parsed separately and
 * spliced in with its own leading asterisk, after the last @property tag or before the first doc
 * tag. getRefType guesses the tag's type from the value assigned to the reference, and the changed
 * region is reformatted.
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
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocPropertyTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Unlike the field and method fixes, this one has no shared instance.
 */
public class PhpAddPropertyQuickFix extends PhpQuickFixBase {
  @Override
  @NotNull
  public String getName() {
    return "Add @property";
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
    PhpClass phpClass = resolveClass(elementParent, true);
    if (phpClass != null) {
      PhpDocComment comment = phpClass.getDocComment();
      PsiElement inserted = null;
      PsiElement toReformat = null;
      // No doc comment yet: the snippet parses into a complete comment holding just the new tag.
      if (comment == null) {
        comment = PhpPsiElementFactory.createFromText(
          phpClass.getProject(), PhpDocComment.class,
          "/**\n* @property " + getRefType(elementParent) + " " + elementParent.getName() + "\n*/ class c { }");
        if (comment != null) {
          inserted = phpClass.addBefore(comment, phpClass.getFirstChild());
          toReformat = inserted;
        }
      }
      else {
        List<PhpDocPropertyTag> list = comment.getPropertyTags();
        // Parsing a complete comment and asking for the PhpDocTag yields only the tag, so its
        // preceding asterisk is taken separately from the same parse.
        PsiElement docTag = PhpPsiElementFactory.createFromText(
          phpClass.getProject(), PhpDocTag.class,
          "/**\n*@property " + getRefType(elementParent) + " " + elementParent.getName() + "\n*/ class c { }");
        assert docTag != null;
        PsiElement asterisk = docTag.getPrevSibling();
        assert asterisk != null;
        // With no @property tags yet, the new tag goes before the first doc tag of any kind. The
        // code steps back over that tag's previous sibling and any whitespace before it. With no
        // tags at all, it goes before the comment's last child.
        if (list.size() == 0) {
          PsiElement prevElement = findFirstDocTag(comment);
          if (prevElement != null) {
            prevElement = prevElement.getPrevSibling();
            if (prevElement instanceof PsiWhiteSpace) {
              prevElement = prevElement.getPrevSibling();
            }
          }
          else {
            prevElement = comment.getLastChild();
          }
          inserted = comment.addBefore(docTag, prevElement);
          // The asterisk goes in front of the inserted tag, so the new line starts the way the
          // parsed snippet did.
          comment.addBefore(asterisk, inserted);
        }
        else {
          // With @property tags present, the asterisk and tag are appended after the last one,
          // keeping the property tags together.
          PsiElement lastTag = list.get(list.size() - 1);
          PsiElement newAsterisk = comment.addAfter(asterisk, lastTag);
          inserted = comment.addAfter(docTag, newAsterisk);
        }
        // The asterisk and tag were inserted as separate pieces, so the whole comment is
        // reformatted.
        toReformat = comment;
      }
      if (inserted != null) {
        PhpCodeUtil.openRelatedFile(project, inserted);
        reformat(toReformat);
      }
    }
  }

  /**
   * Guesses the property type from an assignment that is the reference's direct parent, otherwise
   * "mixed". Numbers map to "int", "float" or "number" by their first token, and strings to
   * "string". A new-expression gives its class reference's first child's text, and a variable
   * gives its resolved global type. For example, "$this->x = 1.5" gives "float", and "$this->x =
   * new Foo()" gives "Foo".
   */
  @NotNull
  private static String getRefType(@NotNull MemberReference elementParent) {
    String result = "mixed";
    PsiElement parent = elementParent.getParent();
    if (parent != null) {
      ASTNode node = parent.getNode();
      if (node != null) {
        if (node.getElementType() == PhpElementTypes.ASSIGNMENT_EXPRESSION) {
          AssignmentExpression expression = (AssignmentExpression)parent;
          PsiElement value = expression.getValue_2();
          if (value != null) {
            ASTNode valueAstNode = value.getNode();
            if (valueAstNode != null) {
              IElementType firstChildType = valueAstNode.getElementType();
              if (firstChildType == PhpElementTypes.NUMBER) {
                // The NUMBER node's first child token decides between integer forms, a float
                // literal and anything else.
                IElementType type = valueAstNode.getFirstChildNode().getElementType();
                if (PhpTokenTypes.tsINTEGERS.contains(type)) {
                  result = "int";
                }
                else if (type == PhpTokenTypes.FLOAT_LITERAL) {
                  result = "float";
                }
                else {
                  result = "number";
                }
              }
              else if (firstChildType == PhpElementTypes.STRING) {
                // The string case returns at once rather than falling through to the final return.
                return "string";
              }
              else if (firstChildType == PhpElementTypes.NEW_EXPRESSION) {
                PsiElement reference = PhpPsiUtil.getChildOfType(value, PhpElementTypes.CLASS_REFERENCE);
                if (reference != null) {
                  PsiElement element = reference.getFirstChild();
                  if (element != null) {
                    result = element.getText();
                  }
                }
              }
              else if (firstChildType == PhpStubElementTypes.VARIABLE) {
                Variable variable = (Variable)valueAstNode.getPsi();
                assert variable != null;
                // The variable's type is resolved project-wide; when that gives no text, the
                // default "mixed" is kept.
                PhpType type = variable.getType().global(variable.getProject());
                String phpText = type.toStringResolved();
                if (phpText == null) {
                  return result;
                }
                return phpText;
              }
            }
          }
        }
      }
    }
    return result;
  }

  /**
   * Scans only the comment's direct children, in order, and returns the first phpDocTag. It
   * returns null for an empty comment or one without tags.
   */
  @Nullable
  private static PsiElement findFirstDocTag(PhpDocComment docComment) {
    PsiElement element = docComment.getFirstChild();
    if (element == null) {
      return null;
    }
    ASTNode node = element.getNode();
    while (node != null) {
      if (node.getElementType() == PhpDocElementTypes.phpDocTag) {
        return node.getPsi();
      }
      node = node.getTreeNext();
    }
    return null;
  }
}
