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

class PhpImplementCallMagicMethodsHandler {
  private final List<String> docMethodDefs;

  @NotNull
  private final PhpClass myPhpClass;

  @NotNull
  private final Project myProject;

  public PhpImplementCallMagicMethodsHandler(@NotNull Project project, @NotNull PhpClass phpClass) {
    docMethodDefs = new ArrayList<>();
    myPhpClass = phpClass;
    myProject = project;
  }

  void addDocMethod(@NotNull PhpDocMethod method) {
    docMethodDefs.add(getDocMethodDef(method));
  }

  /**
   * Uses the type text written just before the signature in the source tag, so the user's spelling
   * is kept. It falls back to the inferred type, made global and printed resolved, only when that
   * sibling is missing or is not a method type.
   */
  @NotNull
  private static String getDocMethodDef(@NotNull PhpDocMethod docMethod) {
    StringBuilder result = new StringBuilder();

    PsiElement methodType = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(docMethod, true);
    String typeStr = methodType != null && PhpPsiUtil.isOfType(methodType, PhpDocElementTypes.phpDocMethodType) ?
                     methodType.getText() :
                     docMethod.getType().global(docMethod.getProject()).toStringResolved();

    // A tag with type string and signature foo($a) gives "@method string foo($a)".
    return result.append("@method")
      .append(' ')
      .append(typeStr)
      .append(' ')
      .append(docMethod.getText())
      .toString();
  }

  /**
   * Returns null in these cases: the class already declares its own `__call` (inherited ones don't
   * count), the base object class or its `__call` can't be found, no definitions were added, or
   * the class doesn't end in a closing brace.
   */
  @Nullable
  PsiElement overrideCallMethodIfNeeded() {
    for (Method method : myPhpClass.getOwnMethods()) {
      if ("__call".equals(method.getName())) {
        return null;
      }
    }

    PhpClass objectClass = PhpClassHierarchyUtils.getObject(myProject);
    Method callMethod = null;
    if (objectClass != null) {
      for (Method method : objectClass.getMethods()) {
        if ("__call".equals(method.getName())) {
          callMethod = method;
          break;
        }
      }
    }

    if (callMethod != null && docMethodDefs.size() > 0) {
      StringBuilder methodBody = new StringBuilder();

      final String lastDef = docMethodDefs.get(docMethodDefs.size() - 1);

      for (String methodDef : docMethodDefs) {
        methodBody.append(" // TODO: Implement ").append(methodDef);

        if (methodDef != lastDef) {
          methodBody.append('\n');
        }
      }

      Method newCallMethod = PhpPsiElementFactory.createMethod(myProject, PhpCodeUtil
        .createOverridingMethodText(callMethod, methodBody.toString(), PhpDocCreationOption.COPY_IF_ABSTRACT));


      // Inserting before the closing brace puts the new method at the end of the class body.
      PsiElement insertBefore = myPhpClass.getLastChild();

      if (insertBefore != null && insertBefore.getNode().getElementType() == PhpTokenTypes.chRBRACE) {
        return myPhpClass.addBefore(newCallMethod, insertBefore);
      }
    }

    return null;
  }

  /**
   * Returns null only when the built text can't be parsed into a doc comment. Otherwise it returns
   * the new comment when the class had none, or the updated existing comment.
   */
  @Nullable
  PsiElement updateClassDoc() {
    PhpDocComment docComment = myPhpClass.getDocComment();

    StringBuilder docCommentTemplate = new StringBuilder();
    // The PHP open tag lets the factory parse the text as a file. Each definition becomes one "*
    // @method ..." line between the opening and closing delimiters.
    docCommentTemplate.append("<?php\n/**\n");
    for (String docMethodDef : docMethodDefs) {
      docCommentTemplate.append("* ").append(docMethodDef).append('\n');
    }
    docCommentTemplate.append("*/");

    PhpDocComment newDocComment = PhpPsiElementFactory.createFromText(myProject, PhpDocComment.class, docCommentTemplate.toString());
    if (newDocComment != null) {
      if (docComment == null) {
        return myPhpClass.getParent().addBefore(newDocComment, myPhpClass);
      }
      else {
        // Finds the last content element before the closing delimiter, skipping one whitespace
        // run, so the new lines land after the existing tags.
        PsiElement insertAfter = docComment.getLastChild();

        if (insertAfter != null && insertAfter.getNode().getElementType() == PhpDocTokenTypes.DOC_COMMENT_END) {
          insertAfter = insertAfter.getPrevSibling();

          if (insertAfter instanceof PsiWhiteSpace) {
            insertAfter = insertAfter.getPrevSibling();
          }

          if (insertAfter != null) {
            PsiElement newDocChild = newDocComment.getLastChild();

            if (newDocChild != null && newDocChild.getNode().getElementType() == PhpDocTokenTypes.DOC_COMMENT_END) {
              newDocChild = newDocChild.getPrevSibling();

              if (newDocChild instanceof PsiWhiteSpace) {
                newDocChild = newDocChild.getPrevSibling();
              }
            }

            // The loop walks backwards from the new comment's last content element and inserts
            // each child right after the same anchor, which keeps the children in their original
            // order. The opening delimiter is skipped, so the existing comment keeps only its own.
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
