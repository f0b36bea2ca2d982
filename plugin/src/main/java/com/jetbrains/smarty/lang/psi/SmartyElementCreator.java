package com.jetbrains.smarty.lang.psi;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.smarty.SmartyFileType;
import com.jetbrains.smarty.lang.SmartyTokenTypes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Makes Smarty PSI from text, through a dummy template parsed with the Smarty parser.
 */
public class SmartyElementCreator {
  private final Project myProject;

  public SmartyElementCreator(@NotNull Project project) {
    myProject = project;
  }

  /** The STRING_LITERAL token of "content" written as a double-quoted attribute value; null if it doesn't parse so. */
  @Nullable
  public PsiElement createStringLiteral(@NotNull String content) {
    PsiFile file = PsiFileFactory.getInstance(myProject).createFileFromText("dummy.tpl", SmartyFileType.INSTANCE, "{include file=\"" + content + "\"}");
    SmartyAttribute attribute = PsiTreeUtil.findChildOfType(file, SmartyAttribute.class);
    PsiElement value = attribute == null ? null : attribute.getValue();
    for (PsiElement child = value == null ? null : value.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNode().getElementType() == SmartyTokenTypes.STRING_LITERAL) return child;
    }
    return null;
  }
}
