/*
 * Converts semicolon-terminated PHP namespace declarations into braced ones, as an editor
 * intention offered when the caret is on an unbraced namespace header. invoke collects every
 * namespace under the same parent. For each unbraced one, braceOneNamespace swaps the semicolon
 * for an opening brace and closeNamespaceAndOffset inserts the closing brace. The document is
 * edited while the PSI tree still holds pre-edit offsets, so every PSI offset is shifted by a
 * running total of inserted characters. Only after all edits is the document committed and the
 * recorded ranges reformatted.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.codeInsight.intention.PsiElementBaseIntentionAction;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpNamespaceBracingIntention extends PsiElementBaseIntentionAction {

  public static final String TEXT = PhpBundle.message("intention.namespace.bracing");
  /**
   * The leading space makes this two characters replacing a one-character semicolon, so each
   * replacement shifts later text by one.
   */
  private static final String OPEN_BRACE = " {";
  private static final String CLOSE_BRACE = "}";
  private static final String OPEN_PHP_TAG = "<?php";
  private static final String CLOSE_PHP_TAG = "?>";
  private static final String CLOSE_BRACE_IN_PHP_TAG = OPEN_PHP_TAG + " " + CLOSE_BRACE + " " + CLOSE_PHP_TAG;

  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {

    // isAvailable guarantees the parent is a namespace, so the grandparent is the container whose
    // namespaces are all converted, not just the one under the caret.
    PsiElement file = element.getParent().getParent();
    Document document = editor.getDocument();
    List<TextRange> rangesToFormat = new ArrayList<>();
    // Running count of characters inserted so far; PSI offsets are not updated during the loop
    // because nothing is committed until it ends.
    int offset = 0;
    List<PhpNamespace> namespaceList = getNamespaces(file);
    for (int i = 0; i < namespaceList.size(); i++){
      if (!namespaceList.get(i).isBraced()){
        offset = braceOneNamespace(document, offset, i, rangesToFormat, namespaceList);
      }
    }

    // build the braces, now format the code
    PsiDocumentManager psiDocumentManager = PsiDocumentManager.getInstance(project);
    PsiFile myFile = element.getContainingFile();
    // The commit lets the formatter see the new braces; the second commit picks up the formatting
    // edits before indentation is adjusted over the whole file.
    psiDocumentManager.commitDocument(editor.getDocument());
    CodeStyleManager.getInstance(project).reformatText(myFile,rangesToFormat);
    psiDocumentManager.commitDocument(editor.getDocument());
    TextRange range = myFile.getTextRange();
    CodeStyleManager.getInstance(project).adjustLineIndent(myFile, range);

  }

  /**
   * Get all namespace statements among the children of the given element
   */
  public List<PhpNamespace> getNamespaces(PsiElement parentElement){
    List<PhpNamespace> namespaceList = new ArrayList<>();
    for (PsiElement childElement : parentElement.getChildren()) {
      if (childElement instanceof PhpNamespace){
        namespaceList.add((PhpNamespace) childElement);
      }
    }
    return namespaceList;
  }

  /**
   * Braces just one namespace. Replaces the namespace's :SEMICOLON: with
   * :LEFT_BRACE: and inserts the closing brace after the namespace body,
   * taking a trailing PHP closing tag into account.
   * @return the updated document offset
   */
  private int braceOneNamespace (Document document, int globalOffset, int i,
                                 Collection<TextRange> rangesToFormat, List<PhpNamespace> namespaceList){
    PhpNamespace nameSpace = namespaceList.get(i);
    PhpNamespace sibling;
    // The last namespace has no following one, so it is used as its own sibling; the closing range
    // then ends at its own end, and sibling is never null.
    if (i == namespaceList.size() -1){
      sibling = namespaceList.get(i);
    } else {
      sibling = namespaceList.get(i + 1);
    }
    // replace the :SEMICOLON: of the namespace statement with the opening brace
    ASTNode semicolonNode = nameSpace.getNode().findChildByType(PhpTokenTypes.opSEMICOLON);
    if (semicolonNode != null) {
      ASTNode leftSibling = semicolonNode.getTreePrev();
      int offset = semicolonNode.getStartOffset() + globalOffset;
      int startRange;
      if (leftSibling != null) {
        startRange = leftSibling.getStartOffset() + globalOffset;
      } else {
        startRange = offset;
      }
      // Example: a semicolon at PSI offset 20 with globalOffset 0 becomes " {" over 20..22, the
      // range ends at 22 and globalOffset becomes 1.
      document.replaceString(offset, offset + 1, OPEN_BRACE);
      globalOffset += OPEN_BRACE.length() - 1;
      int endRange = offset + OPEN_BRACE.length();
      rangesToFormat.add(new TextRange(startRange, endRange));
    }

    // Now handle the close brace if the statements exist
    GroupStatement groupStatement = nameSpace.getStatements();
    if (groupStatement != null){
      PsiElement[] elements = groupStatement.getStatements();
      // check for a PHP closing tag at the end of the body
      int pos = phpClosingTagPosition(elements);
      // No closing tag found means pos is -1 and the brace simply follows the namespace end.
      if (pos > -1){
        // When the closing tag is last, the tag itself is the anchor and the offset is pulled back
        // by two so "}" lands just before "?>". Adding two afterwards leaves a net shift of one.
        if(pos == elements.length - 1){
          globalOffset = closeNamespaceAndOffset(document, elements[pos], sibling,
                  CLOSE_BRACE, globalOffset - CLOSE_PHP_TAG.length(), rangesToFormat) + CLOSE_PHP_TAG.length();
        } else {
          // Here an echo precedes the closing tag, or the tag is second to last, so the brace goes
          // after the namespace end, wrapped in its own opening and closing PHP tags.
          globalOffset = closeNamespaceAndOffset(document, nameSpace, sibling,
                  CLOSE_BRACE_IN_PHP_TAG, globalOffset, rangesToFormat);
        }
      } else {
        globalOffset = closeNamespaceAndOffset(document, nameSpace, sibling,
                CLOSE_BRACE, globalOffset, rangesToFormat);
      }
    } else {
      globalOffset = closeNamespaceAndOffset(document, nameSpace, sibling,
              CLOSE_BRACE, globalOffset, rangesToFormat);
    }
    return globalOffset;
  }

  /**
   * Inserts the closing brace at the specified position
   * then identifies the range to adjust
   * @return the updated document offset
   */
  private static int closeNamespaceAndOffset(Document document, PsiElement lastElement, PhpNamespace nextSibling,
                                             String toInsert, int globalOffset, Collection<TextRange> rangesToFormat){
    // Insertion and range start share the same shifted end offset of the anchor element.
    document.insertString(lastElement.getTextRange().getEndOffset() + globalOffset, toInsert);
    // save the location of the namespace for code formatting
    int begin = lastElement.getTextRange().getEndOffset() + globalOffset;
    int end;
    if (nextSibling != null) {
      // Example: anchor ending at 50, next namespace ending at 90, globalOffset 1, "}" inserted:
      // begin is 51, end is 92, and 2 is returned.
      end = nextSibling.getTextRange().getEndOffset() + globalOffset + toInsert.length();
    } else {
      end = begin + toInsert.length();
    }
    rangesToFormat.add(new TextRange(begin, end));
    globalOffset += toInsert.length();
    return globalOffset;
  }

  /**
   * Finds a PHP closing tag among the last statements of a namespace
   * @return location of element, or -1 if there is none
   */
  public int phpClosingTagPosition (PsiElement[] elements){
    int length = elements.length;
    // An empty body has no closing tag.
    if (length == 0){
      return -1;
    }
    // Examples: [stmt, ECHO, ?>] gives 1 (the echo), [stmt, ?>] gives 1, [stmt, ?>, html] gives 1,
    // [?>] gives 0.
    if (elements.length > 1){
      if (elements[length - 1].getNode().getElementType() == PhpTokenTypes.PHP_CLOSING_TAG){
        if (elements[length - 2].getNode().getElementType() == PhpElementTypes.ECHO){
          return length - 2;
        } else {
          return length - 1;
        }
      } else if (elements[length - 2].getNode().getElementType() == PhpTokenTypes.PHP_CLOSING_TAG){
        return length - 2;
      }
    }
    if (elements.length == 1){
      if (elements[0].getNode().getElementType() == PhpTokenTypes.PHP_CLOSING_TAG){
        return 0;
      }
    }
    return -1;
  }

  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    if (getNamespaceElement(element) != null) {
      // The text is set only when the intention will be offered.
      setText(PhpBundle.message("intention.namespace.bracing"));

      return true;
    }
    return false;
  }

  @NotNull
  public String getFamilyName() {
    // Family name and displayed text come from the same message key.
    return TEXT;
  }

  @Nullable
  private static PhpNamespace getNamespaceElement(@NotNull PsiElement element) {
    PsiElement parent = element.getParent();
    // Excluding the body GroupStatement keeps the intention to the namespace header, not the
    // statements inside it.
    if (parent instanceof PhpNamespace && !(element instanceof GroupStatement)) {
      PhpNamespace namespace = (PhpNamespace)parent;
      if (!namespace.isBraced()) {
        return namespace;
      }
    }
    return null;
  }
}
