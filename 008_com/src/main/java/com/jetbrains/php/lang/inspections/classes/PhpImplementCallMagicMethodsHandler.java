package com.jetbrains.php.lang.inspections.classes;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.actions.generation.PhpDocCreationOption;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Class implements logic to implement __call magical methods.
 *
 * @see com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod
 */
class PhpImplementCallMagicMethodsHandler {
  private final List<String> docMethodDefs;
  @NotNull
  private final PhpClass myPhpClass;
  @NotNull
  private final Project myProject;

  public PhpImplementCallMagicMethodsHandler(@NotNull Project project, @NotNull PhpClass phpClass) {
    docMethodDefs = new ArrayList<String>();
    myPhpClass = phpClass;
    myProject = project;
  }

  void addDocMethod(@NotNull PhpDocMethod method) {
    docMethodDefs.add(getDocMethodDef(method));
  }

  @NotNull
  private static String getDocMethodDef(@NotNull PhpDocMethod docMethod) {
    StringBuilder result = new StringBuilder();
    // If the previous non-whitespace sibling is a phpDocMethodType, its text is used verbatim.
    // Otherwise the method's own type is made global and resolved. For example, type "int" and
    // method text "foo($a)" give "@method int foo($a)".
    final PsiElement methodType = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(docMethod, true);
    String typeStr = PhpPsiUtil.isOfType(methodType, PhpDocElementTypes.phpDocMethodType) ? methodType.getText() : docMethod.getType().global(docMethod.getProject()).toStringResolved();
    String s = result
      .append("@method")
      .append(' ')
      .append(typeStr)
      .append(' ')
      .append(docMethod.getText())
      .toString();

    //noinspection ConstantConditions
    return s;
  }

  @Nullable
  PsiElement overrideCallMethodIfNeeded() {

    // Only the class's own methods are checked: an inherited __call does not stop a new one from
    // being added.
    for (Method method : myPhpClass.getOwnMethods()) {
      if ("__call".equals(method.getName())) {
        return null;
      }
    }

    // The __call taken from the object class found by PhpClassHierarchyUtils.getObject serves as
    // the template. Without it, or with no collected definitions, nothing is inserted.
    PhpClass obj = PhpClassHierarchyUtils.getObject(myProject);
    Method callMethod = null;
    if (obj != null) {
      for (Method method : obj.getMethods()) {
        if ("__call".equals(method.getName())) {
          callMethod = method;
          break;
        }
      }
    }

    if (callMethod != null && docMethodDefs.size() > 0) {
      final StringBuilder methodBody = new StringBuilder();
      final String lastDef = docMethodDefs.get(docMethodDefs.size() - 1);

      for (String methodDef : docMethodDefs) {
        methodBody.append(" // TODO: Implement ").append(methodDef);
        if (methodDef != lastDef) {
          methodBody.append('\n');
        }
      }

      final Method newCallMethod = PhpPsiElementFactory.createMethod(myProject, PhpCodeUtil
        .createOverridingMethodText(myPhpClass, callMethod, methodBody.toString(), PhpDocCreationOption.COPY_IF_ABSTRACT));

      final PsiElement insertBefore = myPhpClass.getLastChild();

      // The method is inserted only when the class's last child is the closing brace; otherwise
      // null is returned and the class is unchanged.
      if (PhpPsiUtil.isOfType(insertBefore, PhpTokenTypes.chRBRACE)) {
        return myPhpClass.addBefore(newCallMethod, insertBefore);
      }
    }

    return null;
  }

  @Nullable
  PsiElement updateClassDoc() {
    PhpDocComment docComment = myPhpClass.getDocComment();

    StringBuilder docCommentTemplate = new StringBuilder();
    docCommentTemplate.append("<?php\n/**\n");

    for (String docMethodDef : docMethodDefs) {
      docCommentTemplate.append("* ").append(docMethodDef).append('\n');
    }
    docCommentTemplate.append("*/");

    PhpDocComment newDocComment = PhpPsiElementFactory.createFromText(myProject, PhpDocComment.class, docCommentTemplate.toString());


    if (newDocComment != null) {


      if (docComment == null) {
        // With no existing doc comment, the new one is placed directly before the class in its
        // parent and returned.
        return myPhpClass.getParent().addBefore(newDocComment, myPhpClass);
      }
      else {
        PsiElement insertAfter = docComment.getLastChild();
        if (PhpPsiUtil.isOfType(insertAfter, PhpDocTokenTypes.DOC_COMMENT_END)) {
          insertAfter = insertAfter.getPrevSibling();
          if (insertAfter instanceof PsiWhiteSpace) {
            insertAfter = insertAfter.getPrevSibling();
          }
          if (insertAfter != null) {
            PsiElement newDocChild = newDocComment.getLastChild();
            if (PhpPsiUtil.isOfType(newDocChild, PhpDocTokenTypes.DOC_COMMENT_END)) {
              newDocChild = newDocChild.getPrevSibling();
              if (newDocChild instanceof PsiWhiteSpace) {
                newDocChild = newDocChild.getPrevSibling();
              }
            }


            // Walks the new comment backwards from just before its end, adding each child after
            // the same anchor, which restores their original order. The start token is skipped,
            // and the walk stops when no previous sibling remains.
            while (newDocChild != null) {
              IElementType childType = newDocChild.getNode().getElementType();
              if (childType != PhpDocTokenTypes.DOC_COMMENT_START) {

                docComment.addAfter(newDocChild, insertAfter);
              }
              newDocChild = newDocChild.getPrevSibling();
            }
          }
        }

        return docComment;

      }
    }

    return null;
  }

}
