/*
 * Quick fix that adds a target to a Phing project, plus a helper that starts such a template in an
 * editor. The fix builds a target tag with the given name and leaves the caret on an empty line
 * inside it. It then finds the position just before the project's closing tag and calls
 * insertTemplate, which PhingCreatePropertyQuickFix also uses. insertTemplate opens the file at
 * the offset, takes the selected editor for that file and starts the template at its caret with
 * reformatting on.
 */
package com.jetbrains.php.phing.dom;

import com.intellij.codeInsight.intention.FileModifier;
import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.ide.util.PsiNavigationSupport;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlTokenType;
import com.jetbrains.php.phing.PhingBundle;
import com.jetbrains.php.phing.dom.predefined.PhingPredefinedElement;
import com.jetbrains.php.phing.dom.predefined.PhingPredefinedProject;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class PhingCreateTargetQuickFix implements LocalQuickFix {
  @SuppressWarnings("DuplicateStringLiteralInspection")
  @NonNls
  private static final String TARGET_TAG_NAME = "target";
  @SuppressWarnings("DuplicateStringLiteralInspection")
  @NonNls
  private static final String NAME_ATTRIBUTE_NAME = "name";

  @FileModifier.SafeFieldForPreview
  private final PhingPredefinedProject myProject;
  private final String myTargetName;

  public PhingCreateTargetQuickFix(PhingPredefinedProject element, String targetName) {
    // Stores the project returned by element.findPhingProject() rather than the argument, so the
    // target is added to that project's tag.
    myProject = element.findPhingProject();
    myTargetName = targetName;
  }

  @NotNull
  @Override
  public String getName() {
    return PhingBundle.message("create.target.quickfix.name", myTargetName);
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return PhingBundle.message("phing.inspection.group.name");
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    TemplateManager manager = TemplateManager.getInstance(project);
    Template template = manager.createTemplate("", "");

    // Example: for the name deploy the text is <target name="deploy">, a newline, the caret,
    // another newline, then </target> and a final newline.
    template.addTextSegment("<" + TARGET_TAG_NAME + " " +
                            NAME_ATTRIBUTE_NAME + "=\"" + myTargetName + "\">\n");
    template.addEndVariable();
    template.addTextSegment("\n</" + TARGET_TAG_NAME + ">\n");

    int offset = getTemplateOffset(myProject.getXmlTag());

    insertTemplate(project, template, offset, myProject);
  }

  /**
   * Reformatting is on so the inserted lines take their indentation from the code style.
   * Navigation must come first: it opens the file with the caret at offset, and startTemplate
   * inserts at that caret. The assert requires the tag to lie in a file that has a virtual file.
   * The selected editor is then cast to TextEditor.
   */
  static void insertTemplate(Project project, Template template, int offset, PhingPredefinedElement element) {
    template.setToReformat(true);

    VirtualFile file = element.getXmlTag().getContainingFile().getVirtualFile();
    assert file != null;
    PsiNavigationSupport.getInstance().createNavigatable(project, file, offset).navigate(true);
    FileEditor editor = FileEditorManager.getInstance(project).getSelectedEditor(file);
    final TextEditor textEditor = (TextEditor)editor;

    TemplateManager.getInstance(project).startTemplate(textEditor.getEditor(), template);
  }

  /**
   * Normally returns the start of the closing tag's </, so the new target becomes the project's
   * last child. Example: for a tag ending in </project> at end offset 100, the result is 90.
   */
  private static int getTemplateOffset(XmlTag xmlTag) {
    final ASTNode projectEndTag = xmlTag.getNode().findChildByType(XmlTokenType.XML_END_TAG_START);
    if (projectEndTag == null) {
      // A self-closing tag is first expanded into an open and a closing tag.
      Document document = PsiDocumentManager.getInstance(xmlTag.getProject()).getDocument(xmlTag.getContainingFile());
      int tagEnd = xmlTag.getTextRange().getEndOffset();
      // Example: <project/> has end offset 10, so offsets 8 and 9 (the / and >) are replaced,
      // giving <project></project>. The returned 9 falls just after the new >, between the open
      // and close tags.
      if (document != null && xmlTag.getText().endsWith("/>")) {
        document.replaceString(tagEnd - 2, tagEnd, "></" + xmlTag.getName() + ">");
        return tagEnd - 1;
      }
      // No closing tag and no trailing />: insert after the last child, or at the tag's own text
      // offset when it has no children.
      PsiElement anchor = xmlTag.getLastChild();
      if (anchor == null) {
        return xmlTag.getTextOffset();
      }
      return anchor.getTextRange().getEndOffset();
    }
    return projectEndTag.getTextRange().getStartOffset();
  }
}
