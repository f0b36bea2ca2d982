// Stand-in for the IDE platform's CodeStyleManager: reformats code as the IDE does. Over the range, the registered pre-format
// processors run, then the formatter registered for the file's language puts the white space into the file's tree, then the
// registered post-format processors run; the file's document follows the tree.
package com.intellij.psi.codeStyle;

import com.intellij.application.options.CodeStyle;
import com.intellij.formatting.Block;
import com.intellij.formatting.FormatterEx;
import com.intellij.formatting.FormattingContext;
import com.intellij.formatting.FormattingModelBuilder;
import com.intellij.lang.ASTNode;
import com.intellij.lang.LanguageFormatting;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.impl.source.codeStyle.PostFormatProcessor;
import com.intellij.psi.impl.source.codeStyle.PreFormatProcessor;
import com.intellij.psi.impl.source.tree.LeafElement;
import com.intellij.psi.impl.source.tree.PsiWhiteSpaceImpl;
import com.intellij.psi.impl.source.tree.TreeElement;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CodeStyleManager {
  private final Project myProject;

  private CodeStyleManager(Project project) {
    myProject = project;
  }

  public static @NotNull CodeStyleManager getInstance(@NotNull Project project) {
    return new CodeStyleManager(project);
  }

  /** Indents the line at the offset of a committed document as the formatter would (a blank line as a new line there);
   * returns the offset of the line's first non-blank character. */
  public int adjustLineIndent(@NotNull Document document, int offset) {
    PsiDocumentManager manager = PsiDocumentManager.getInstance(myProject);
    PsiFile file = manager.isCommitted(document) ? manager.getPsiFile(document) : null;
    if (file != null) {
      String text = document.getText();
      int lineStart = text.lastIndexOf('\n', Math.max(0, Math.min(offset, text.length()) - 1)) + 1;
      int lineEnd = text.indexOf('\n', lineStart);
      if (text.substring(lineStart, lineEnd < 0 ? text.length() : lineEnd).isBlank()) {
        String indent = getLineIndent(file, lineStart);
        if (indent != null) {
          document.replaceString(lineStart, lineEnd < 0 ? text.length() : lineEnd, indent);
          manager.commitDocument(document);
        }
      }
      else {
        adjustLineIndent(file, new TextRange(lineStart, lineStart));
      }
    }
    return firstNonBlank(document.getCharsSequence(), offset);
  }

  /** Indents the line at the offset as the formatter would; returns the offset of its first non-blank character. */
  public int adjustLineIndent(@NotNull PsiFile file, int offset) {
    String text = file.getText();
    int lineStart = text.lastIndexOf('\n', Math.max(0, Math.min(offset, text.length()) - 1)) + 1;
    adjustLineIndent(file, new TextRange(lineStart, lineStart));
    return firstNonBlank(file.getText(), lineStart);
  }

  private static int firstNonBlank(CharSequence text, int offset) {
    int i = offset;
    while (i < text.length() && (text.charAt(i) == ' ' || text.charAt(i) == '\t')) i++;
    return i;
  }

  public void reformatText(@NotNull PsiFile file, int startOffset, int endOffset) {
    reformatText(file, List.of(new TextRange(startOffset, endOffset)));
  }

  public PsiElement reformatRange(@NotNull PsiElement element, int startOffset, int endOffset, boolean canChangeWhiteSpacesOnly) {
    format(element.getContainingFile(), element, new TextRange(startOffset, endOffset), canChangeWhiteSpacesOnly);
    return element;
  }

  /** Indents the lines that start in the range as the formatter would, changing nothing else. */
  public void adjustLineIndent(@NotNull PsiFile file, TextRange range) {
    FormattingModelBuilder builder = LanguageFormatting.INSTANCE.forContext(file.getLanguage(), file);
    if (builder == null) return;
    CodeStyleSettings settings = CodeStyle.getSettings(file);
    Block root = builder.createModel(FormattingContext.create(file, settings)).getRootBlock();
    String text = file.getText();
    List<FormatterEx.Change> changes = FormatterEx.changes(root, text, settings.getIndentOptions(file.getFileType()), List.of(range));
    for (int i = changes.size() - 1; i >= 0; i--) {
      FormatterEx.Change change = changes.get(i);
      int lineStart = text.lastIndexOf('\n', change.end() - 1) + 1;
      int indent = change.whiteSpace().lastIndexOf('\n');
      if (lineStart <= change.start() || indent < 0 || lineStart < range.getStartOffset() || lineStart > range.getEndOffset()) continue;
      replaceWhiteSpace(file.getNode(), lineStart, change.end(), change.whiteSpace().substring(indent + 1));
    }
    PsiDocumentManager.getInstance(file.getProject()).getDocument(file);
  }

  public void reformatText(@NotNull PsiFile file, @NotNull Collection<? extends TextRange> ranges) {
    List<TextRange> sorted = new ArrayList<>(ranges);
    // From the last range back, so that a change leaves the ranges before it where they are.
    sorted.sort((a, b) -> b.getStartOffset() - a.getStartOffset());
    for (TextRange range : sorted) format(file, file, range, false);
  }

  public <T extends PsiElement> T reformat(@NotNull T element) {
    return reformat(element, false);
  }

  public <T extends PsiElement> T reformat(@NotNull T element, boolean canChangeWhiteSpacesOnly) {
    format(element.getContainingFile(), element, element.getTextRange(), canChangeWhiteSpacesOnly);
    return element;
  }

  /** Formats the added element with the white space on either side of it. */
  public void reformatNewlyAddedElement(@NotNull ASTNode block, @NotNull ASTNode addedElement) {
    PsiElement added = addedElement.getPsi();
    TextRange range = addedElement.getTextRange();
    ASTNode prev = addedElement.getTreePrev(), next = addedElement.getTreeNext();
    int start = prev != null && prev.getPsi() instanceof PsiWhiteSpace ? prev.getStartOffset() : range.getStartOffset();
    int end = next != null && next.getPsi() instanceof PsiWhiteSpace ? next.getTextRange().getEndOffset() : range.getEndOffset();
    format(added.getContainingFile(), added, new TextRange(start, end), false);
  }

  /** The white space that a new line at the offset would start with, as the formatter registered for the file's language
   * would indent it; null where none is registered. */
  public String getLineIndent(@NotNull PsiFile file, int offset) {
    FormattingModelBuilder builder = LanguageFormatting.INSTANCE.forContext(file.getLanguage(), file);
    if (builder == null) return null;
    CodeStyleSettings settings = CodeStyle.getSettings(file);
    Block root = builder.createModel(FormattingContext.create(file, settings)).getRootBlock();
    return " ".repeat(FormatterEx.lineIndent(root, file.getText(), settings.getIndentOptions(file.getFileType()), offset));
  }

  /** The pre-format processors, the formatter and (unless only white space may change) the post-format processors over the
   * range of the file; the processors are given the element, the text ones the file. */
  private static void format(PsiFile file, PsiElement element, TextRange range, boolean whiteSpaceOnly) {
    CodeStyleSettings settings = CodeStyle.getSettings(file);
    if (!whiteSpaceOnly) {
      for (PreFormatProcessor processor : PreFormatProcessor.EP_NAME.getExtensionList()) range = processor.process(element.getNode(), range);
      // A processor that edited the document and committed it left a tree built anew: the file stands for the element.
      if (element.getContainingFile() != file) element = file;
    }
    FormattingModelBuilder builder = LanguageFormatting.INSTANCE.forContext(file.getLanguage(), file);
    if (builder != null) {
      Block root = builder.createModel(FormattingContext.create(file, settings)).getRootBlock();
      List<FormatterEx.Change> changes = FormatterEx.changes(root, file.getText(), settings.getIndentOptions(file.getFileType()), List.of(range));
      int grown = 0;
      for (int i = changes.size() - 1; i >= 0; i--) {
        FormatterEx.Change change = changes.get(i);
        replaceWhiteSpace(file.getNode(), change.start(), change.end(), change.whiteSpace());
        grown += change.whiteSpace().length() - (change.end() - change.start());
      }
      range = new TextRange(range.getStartOffset(), Math.max(range.getStartOffset(), range.getEndOffset() + grown));
    }
    if (!whiteSpaceOnly) {
      for (PostFormatProcessor processor : PostFormatProcessor.EP_NAME.getExtensionList()) {
        if (element == file) range = processor.processText(file, range, settings);
        else processor.processElement(element, settings);
      }
    }
    // The document follows the tree.
    PsiDocumentManager.getInstance(file.getProject()).getDocument(file);
  }

  /** Puts the white space in place of the text from start to end of the tree: into the leaves there (the one that start is
   * inside of), or as a white space leaf of its own before the node that starts at start. */
  private static void replaceWhiteSpace(ASTNode root, int start, int end, String whiteSpace) {
    if (start == end) {
      ASTNode before = start > 0 ? root.findLeafElementAt(start - 1) : null;
      ASTNode after = root.findLeafElementAt(start);
      // Inside a leaf (text of another language that this tree holds as one leaf), the white space goes into its text.
      if (after != null && after.getStartOffset() < start) {
        setText(after, after.getText().substring(0, start - after.getStartOffset()) + whiteSpace + after.getText().substring(start - after.getStartOffset()));
      }
      else if (before != null && before.getPsi() instanceof PsiWhiteSpace) setText(before, before.getText() + whiteSpace);
      else if (after != null && after.getPsi() instanceof PsiWhiteSpace) setText(after, whiteSpace + after.getText());
      else if (after != null) {
        while (after.getTreeParent() != root && after.getTreeParent().getStartOffset() == start) after = after.getTreeParent();
        after.getTreeParent().addChild(new PsiWhiteSpaceImpl(whiteSpace), after);
      }
      return;
    }
    List<ASTNode> leaves = new ArrayList<>();
    for (int offset = start; offset < end; ) {
      ASTNode leaf = root.findLeafElementAt(offset);
      leaves.add(leaf);
      offset = leaf.getTextRange().getEndOffset();
    }
    for (int i = leaves.size() - 1; i >= 0; i--) {
      ASTNode leaf = leaves.get(i);
      TextRange range = leaf.getTextRange();
      String text = leaf.getText();
      String kept = text.substring(0, Math.max(0, start - range.getStartOffset())) + (i == 0 ? whiteSpace : "") +
                    text.substring(Math.min(text.length(), end - range.getStartOffset()));
      setText(leaf, kept);
    }
  }

  /** Gives a leaf new text (white space stays white space), or removes it where the text is empty. */
  private static void setText(ASTNode leaf, String text) {
    if (text.equals(leaf.getText())) return;
    if (text.isEmpty()) leaf.getTreeParent().removeChild(leaf);
    else if (leaf.getPsi() instanceof PsiWhiteSpace) ((TreeElement)leaf).rawReplaceWithList(new PsiWhiteSpaceImpl(leaf.getElementType(), text));
    else ((LeafElement)leaf).replaceWithText(text);
  }
}
