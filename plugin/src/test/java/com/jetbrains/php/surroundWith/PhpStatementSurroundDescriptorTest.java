/*
 * Finds the PhpStatementSurroundDescriptor among the loaded extensions, asks it which elements a
 * selection covers, and has its PhpIfSurrounder wrap them in an editor. A second test checks that
 * PhpExpressionWithIfSurrounder accepts a lone call expression.
 */
package com.jetbrains.php.surroundWith;

import com.intellij.ide.plugins.ExampleHost;
import com.intellij.ide.plugins.HostProject;
import com.intellij.lang.surroundWith.SurroundDescriptor;
import com.intellij.lang.surroundWith.Surrounder;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.testFramework.LightVirtualFile;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import org.junit.jupiter.api.Test;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The registered statement surround descriptor picks the selected statements, and its if surrounder wraps them. */
class PhpStatementSurroundDescriptorTest {
  @Test
  void surroundsTheSelectedStatementsWithIf() throws Exception {
    // If several lang.surroundDescriptor entries match, the last one loaded is kept.
    SurroundDescriptor descriptor = null;
    for (ExampleHost.Loaded loaded : ExampleHost.loadAll(getClass().getClassLoader())) {
      if (loaded.element().equals("lang.surroundDescriptor") && loaded.instance() instanceof PhpStatementSurroundDescriptor) {
        descriptor = (SurroundDescriptor)loaded.instance();
      }
    }
    String text = "<?php\n$a = 1;\n$b = 2;\n";
    HostProject project = new HostProject(Path.of(""));
    PsiFile file = PsiManager.getInstance(project).findFile(new LightVirtualFile("sample.php", text));
    // The selection runs from $a to just before the final line break: $a is at offset 6 and the
    // text is 22 characters long, so the end offset is 21.
    PsiElement[] elements = descriptor.getElementsToSurround(file, text.indexOf("$a"), text.length() - 1);
    assertEquals(3, elements.length); // the two statements and the line break between them
    Surrounder ifSurrounder = null;
    for (Surrounder surrounder : descriptor.getSurrounders()) {
      if (surrounder instanceof PhpIfSurrounder) ifSurrounder = surrounder;
    }
    assertTrue(ifSurrounder.isApplicable(elements));
    Document document = PsiDocumentManager.getInstance(project).getDocument(file);
    // The surrounder works through an editor, which must be released afterwards even if the
    // surround fails.
    Editor editor = EditorFactory.getInstance().createEditor(document, project, null);
    try {
      ifSurrounder.surroundElements(project, editor, elements);
    }
    finally {
      EditorFactory.getInstance().releaseEditor(editor);
    }
    // Runs of whitespace collapse to one space, so the check does not depend on formatting.
    String after = file.getText().replaceAll("\\s+", " ");
    // The pattern accepts an empty condition and optional spaces around the braces.
    assertTrue(after.matches(".*if \\(\\s*\\) ?\\{ ?\\$a = 1; ?\\$b = 2; ?\\}.*"), after);
  }

  @Test
  void ifExpressionSurrounderTakesAStatementWithItsSemicolon() {
    PsiFile file = PsiManager.getInstance(new HostProject(Path.of(""))).findFile(new LightVirtualFile("sample.php", "<?php\nfoo();\n"));
    PsiElement call = PsiTreeUtil.findChildOfType(file, PhpExpression.class);
    // The failure message shows the text of the parent, the statement the call sits in.
    assertTrue(new PhpExpressionWithIfSurrounder().isApplicable(new PsiElement[]{call}), call.getParent().getText());
  }
}
