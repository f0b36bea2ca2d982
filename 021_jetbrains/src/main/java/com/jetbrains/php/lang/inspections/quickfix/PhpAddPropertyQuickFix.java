/*
 * Quick fix that documents an undeclared property with an @property tag in the doc comment of the
 * class resolved from a member reference. Without a class doc comment, it parses a complete new
 * comment and puts it before the class's first child. Otherwise it parses one tag plus its leading
 * asterisk from template text. It places them after the last @property tag, or before the first
 * other tag, or before the comment's last child. The type text comes from `getRefType`, which
 * inspects the right side of an enclosing assignment; the result is then opened and reformatted.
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
 * Adds @property field to @property tag in docblock for class
 */
public class PhpAddPropertyQuickFix extends PhpQuickFixBase {
  @NotNull
  @Override
  public String getName() {
    return "Add @property";
  }

  @NotNull
  public String getFamilyName() {
    return "create";
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    final PsiElement element = descriptor.getPsiElement();
    final MemberReference reference = PsiTreeUtil.getParentOfType(element, MemberReference.class, false);
    if (reference == null) {
      return;
    }

    final PhpClass klass = resolveClass(reference, true);
    if (klass != null) {
      PhpDocComment comment = klass.getDocComment();
      PsiElement elem = null;
      PsiElement toReformat = null;

      if (comment == null) {
        // create new phpDocProperty if no class doc-comment exists:
        comment = PhpPsiElementFactory.createFromText(klass.getProject(), PhpDocComment.class,
                                                      "/**\n" +
                                                      "* @property " + getRefType(reference) + " " + reference.getName() +
                                                      "\n*/ class c { }");
        if (comment != null) {
          elem = klass.addBefore(comment, klass.getFirstChild());
          toReformat = elem;
        }
      }
      else {
        // add property tag line to an existing phpDocProperty:
        List<PhpDocPropertyTag> propTags = comment.getPropertyTags();
        // The template comment is parsed only to obtain a `PhpDocTag`; its previous sibling is the
        // "*" line prefix, which is reused below.
        PsiElement e = PhpPsiElementFactory.createFromText(klass.getProject(), PhpDocTag.class,
                       "/**\n" +
                       "*@property " + getRefType(reference) + " " + reference.getName() +
                       "\n*/ class c { }");
        assert e != null;
        PsiElement asterisk = e.getPrevSibling();
        assert asterisk != null;

        if (propTags.size() == 0) { // no @property tag in phpDocProperty
          // insert a new line with @property before a first @method or @xxx:
          PsiElement anchor = findFirstDocTag(comment);
          // Steps back from the first tag over its preceding whitespace to the asterisk before it,
          // so the new line lands above that tag's line.
          if (anchor != null) {
            anchor = anchor.getPrevSibling();
            if (anchor instanceof PsiWhiteSpace) {
              anchor = anchor.getPrevSibling();
            }
          } else {
            // A comment with no tags gets the new line before its last child.
            anchor = comment.getLastChild();
          }
          elem = comment.addBefore(e, anchor);
          // The asterisk goes in front of the new tag so the line reads "* @property ...".
          comment.addBefore(asterisk, elem);
        } else { // @property tags are present in phpDocProperty
          // insert a new line with @property after the last @property tag:
          final PsiElement lastPropertyTag = propTags.get(propTags.size() - 1);
          // Order matters: the asterisk is added after the last @property tag first, then the tag
          // after that asterisk.
          PsiElement asterisk2 = comment.addAfter(asterisk, lastPropertyTag);
          elem = comment.addAfter(e, asterisk2);
        }
        // The whole comment is reformatted, since the asterisk and tag were inserted as separate
        // siblings.
        toReformat = comment;
      }

      if (elem != null) {
        PhpCodeUtil.openRelatedFile(project, elem);
        reformat(toReformat);
      }
    }
  }

  /**
   * Determines type name for property-tag.
   */
  @NotNull
  private static String getRefType(@NotNull MemberReference ref) {
    // "mixed" is the fallback whenever the reference is not the target of an assignment or the
    // value's kind is not recognised.
    String t = "mixed";
    PsiElement refParent = ref.getParent();
    if (refParent != null) {
      ASTNode refParentNode = refParent.getNode();
      if (refParentNode != null && refParentNode.getElementType() == PhpElementTypes.ASSIGNMENT_EXPRESSION) {
        // try to determine a type from the right part of assignment expression:
        AssignmentExpression ae = (AssignmentExpression)refParent;
        PsiElement value = ae.getValue();
        if (value == null) return t;
        ASTNode valueNode = value.getNode();
        if (valueNode == null) return t;
        IElementType tt = valueNode.getElementType();
        // For `$this->a = 5` this returns "int", for `= 1.5` "float"; any other number token gives
        // "number".
        if (tt == PhpElementTypes.NUMBER) {
          IElementType tt2 = valueNode.getFirstChildNode().getElementType();
          if (PhpTokenTypes.tsINTEGERS.contains(tt2)) {
            return "int";
          } else if (tt2 == PhpTokenTypes.FLOAT_LITERAL) {
            return "float";
          }
          return "number";
        } else if (tt == PhpElementTypes.STRING) {
          return "string";
        } else if (tt == PhpElementTypes.NEW_EXPRESSION) {
          PsiElement clsRef = PhpPsiUtil.getChildOfType(value, PhpElementTypes.CLASS_REFERENCE);
          if (clsRef != null) {
            PsiElement clsRefId = clsRef.getFirstChild();
            if (clsRefId != null) {
              return clsRefId.getText();
            }
          }
        } else if (tt == PhpStubElementTypes.VARIABLE) {
          // e.g.: $this->prop2 = $a;
          final Variable var = (Variable)valueNode.getPsi();
          assert var != null;
          // resolve the variable's type globally:
          PhpType phpType = var.getType().global(var.getProject());
          // A null resolved string means the variable's type could not be turned into text, so
          // "mixed" is used.
          String resolvedType = phpType.toStringResolved();
          if (resolvedType == null) {
            return t;
          }
          return resolvedType;
        } 
      }
    }
    return t;
  }

  /**
   * Returns first tag child of phpDocComment, null if doc comment has no tags.
   */
  @Nullable
  private static PsiElement findFirstDocTag(PhpDocComment comment) {
    PsiElement elem = comment.getFirstChild();
    if (elem == null) return null;

    ASTNode node = elem.getNode();
    // Walks the comment's children through their AST siblings, so whitespace and asterisks are
    // passed over until a tag node appears.
    while (node != null) {
      IElementType tt = node.getElementType();
      if (tt == PhpDocElementTypes.phpDocTag) {
        return node.getPsi();
      }
      node = node.getTreeNext();
    }

    return null;
  }
}
