package com.jetbrains.php.lang.inspections.classes;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.config.PhpLanguageLevel;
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
  private final @NotNull PhpClass myPhpClass;
  private final @NotNull Project myProject;

  PhpImplementCallMagicMethodsHandler(@NotNull Project project, @NotNull PhpClass phpClass) {
    docMethodDefs = new ArrayList<>();
    myPhpClass = phpClass;
    myProject = project;
  }

  void addDocMethod(@NotNull PhpDocMethod method) {
    docMethodDefs.add(getDocMethodDef(method));
  }

  private static @NotNull String getDocMethodDef(@NotNull PhpDocMethod docMethod) {
    StringBuilder result = new StringBuilder();
    PsiElement methodType = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(docMethod, true);
    String typeStr = PhpPsiUtil.isOfType(methodType, PhpDocElementTypes.phpDocMethodType)
                     ? methodType.getText()
                     : docMethod.getType().global(docMethod.getProject()).toStringResolved();
    return result.append("@method").append(' ').append(typeStr).append(' ').append(docMethod.getText()).toString();
  }

  /**
   * Returns null when the class already declares its own `__call`, when no `__call` template is
   * found, when no definitions were collected, or when the class does not end in `}`.
   */
  @Nullable PsiElement overrideCallMethodIfNeeded() {
    for (Method method : myPhpClass.getOwnMethods()) {
      // The name match here is case-sensitive.
      if ("__call".equals(method.getName())) return null;
    }
    // The `__call` found on this class is the template whose signature the generated override
    // copies.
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
      StringBuilder methodBody = new StringBuilder();
      String lastDef = docMethodDefs.get(docMethodDefs.size() - 1);
      for (String methodDef : docMethodDefs) {
        methodBody.append(" // TODO: Implement ").append(methodDef);
        if (methodDef != lastDef) {
          methodBody.append('\n');
        }
      }
      // From PHP 8.0 the override keeps type declarations from the template; for lower levels they
      // are left out.
      String callMethodText = PhpLanguageLevel.current(myProject).isAtLeast(PhpLanguageLevel.PHP800)
                              ? PhpCodeUtil.createOverridingMethodText(myPhpClass, callMethod, methodBody.toString(), PhpDocCreationOption.COPY_IF_ABSTRACT)
                              : PhpCodeUtil.createOverridingMethodTextWithoutTypeDeclarations(callMethod, methodBody.toString(), PhpDocCreationOption.COPY_IF_ABSTRACT);
      Method newCallMethod = PhpPsiElementFactory.createMethod(myProject, callMethodText);
      // Adds the new method just before the class's closing brace so it becomes the last member.
      PsiElement insertBefore = myPhpClass.getLastChild();
      if (PhpPsiUtil.isOfType(insertBefore, PhpTokenTypes.chRBRACE)) {
        return myPhpClass.addBefore(newCallMethod, insertBefore);
      }
    }
    return null;
  }

  /**
   * Returns the new comment when the class had none, or the existing comment after merging. It
   * returns null only if the generated text does not parse as a doc comment.
   */
  @Nullable PsiElement updateClassDoc() {
    PhpDocComment docComment = myPhpClass.getDocComment();
    StringBuilder docCommentTemplate = new StringBuilder();
    // The leading `<?php` makes the template parse as PHP code, so the factory can find the doc
    // comment in it.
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
            while (newDocChild != null) {
              IElementType childType = newDocChild.getNode().getElementType();
              if (childType != PhpDocTokenTypes.DOC_COMMENT_START) {
                docComment.addAfter(newDocChild, insertAfter);
              }
              newDocChild = newDocChild.getPrevSibling();
            }
          }
        }
      }
      // The existing comment is returned even when no merge took place.
      return docComment;
    }

    return null;
  }
}
