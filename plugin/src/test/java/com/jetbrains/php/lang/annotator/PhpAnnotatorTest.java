package com.jetbrains.php.lang.annotator;

import com.intellij.ide.plugins.ExampleHost;
import com.intellij.ide.plugins.HostProject;
import com.intellij.lang.annotation.AnnotationBuilder;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.Annotator;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.testFramework.LightVirtualFile;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The annotators registered for PHP, run as the IDE runs them: on each element of a parsed file, reporting to a holder. */
class PhpAnnotatorTest {
  private static List<String> annotate(String text) throws Exception {
    PsiFile file = PsiManager.getInstance(new HostProject(Path.of(""))).findFile(new LightVirtualFile("a.php", text));
    List<String> found = new ArrayList<>();
    AnnotationHolder holder = (severity, message) -> new AnnotationBuilder() {
      private TextRange myRange;

      @Override
      public @NotNull AnnotationBuilder range(@NotNull TextRange range) {
        myRange = range;
        return this;
      }

      @Override
      public @NotNull AnnotationBuilder textAttributes(@NotNull TextAttributesKey key) {
        return this;
      }

      @Override
      public void create() {
        if (severity == HighlightSeverity.ERROR) found.add(text.substring(myRange.getStartOffset(), myRange.getEndOffset()) + ": " + message);
      }
    };
    for (Element entry : ExampleHost.descriptorEntries(PhpAnnotatorTest.class.getClassLoader(), "annotator")) {
      if (!entry.getAttribute("language").equals("PHP")) continue;
      Annotator annotator = (Annotator)Class.forName(entry.getAttribute("implementationClass")).getDeclaredConstructor().newInstance();
      visit(file, annotator, holder);
    }
    return found;
  }

  private static void visit(PsiElement element, Annotator annotator, AnnotationHolder holder) {
    annotator.annotate(element, holder);
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) visit(child, annotator, holder);
  }

  @Test
  void reportsThisAsAParameterAndNothingOnTheFixedCode() throws Exception {
    assertEquals(List.of("$this: Cannot use $this as a parameter"), annotate("<?php\nfunction f($this) {}\n"));
    assertEquals(List.of(), annotate("<?php\nfunction f($that) {}\n"));
  }
}
