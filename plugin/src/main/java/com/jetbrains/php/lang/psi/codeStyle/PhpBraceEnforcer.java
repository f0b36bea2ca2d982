/*
 * Walks a PHP tree after formatting and wraps the unbraced bodies of if, else, elseif, for,
 * foreach, while and do-while in braces when the brace setting for that construct asks for it.
 * Each visit returns early unless the element overlaps the range held by a
 * PostFormatProcessorHelper, visits children first, then takes the last non-else child statement
 * as the body. A body is replaced by a block parsed from '{' + old text + '\n}', the document is
 * synced, the parent is reformatted, and the helper's range is shifted by the parent's change in
 * length. processText seeds that range before walking a file; process walks an element with
 * whatever range the helper holds.
 */
package com.jetbrains.php.lang.psi.codeStyle;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.impl.source.SourceTreeToPsiMap;
import com.intellij.psi.impl.source.codeStyle.CodeEditUtil;
import com.intellij.psi.impl.source.codeStyle.PostFormatProcessorHelper;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.DoWhile;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.For;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.While;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpBraceEnforcer extends PhpRecursiveElementVisitor {
  private static final Logger LOG = Logger.getInstance("#com.intellij.psi.impl.source.codeStyle.BraceEnforcer");
  /**
   * Shared by every visit in one pass: it holds the range being reformatted and widens or shrinks
   * it as edits change text lengths.
   */
  private final PostFormatProcessorHelper myPostProcessor;
  /**
   * Common settings for PHP; its *_BRACE_FORCE fields choose the brace policy for each construct.
   */
  private final CommonCodeStyleSettings myCommonSettings;

  public PhpBraceEnforcer(CodeStyleSettings settings) {
    myCommonSettings = settings.getCommonSettings(PhpLanguage.INSTANCE);
    myPostProcessor = new PostFormatProcessorHelper(settings);
  }

  /**
   * Children are visited before this body is wrapped, so nested statements are braced first and
   * the multiline test here sees their braces.
   */
  public void visitPhpIf(If statement) {
    if (!isElementPartlyInRange(statement)) return;

    super.visitPhpIf(statement);

    processStatement(statement, getBlockCandidate(statement), myCommonSettings.IF_BRACE_FORCE);
  }

  public void visitPhpFor(For forStatement) {
    if (!isElementPartlyInRange(forStatement)) return;

    super.visitPhpFor(forStatement);

    processStatement(forStatement, getBlockCandidate(forStatement), myCommonSettings.FOR_BRACE_FORCE);
  }

  public void visitPhpForeach(ForeachStatement forStatement) {
    if (!isElementPartlyInRange(forStatement)) return;

    super.visitPhpForeach(forStatement);

    // Foreach reads FOR_BRACE_FORCE, so one setting governs both loop kinds.
    processStatement(forStatement, getBlockCandidate(forStatement), myCommonSettings.FOR_BRACE_FORCE);
  }

  public void visitPhpWhile(While whileStatement) {
    if (!isElementPartlyInRange(whileStatement)) return;

    super.visitPhpWhile(whileStatement);

    processStatement(whileStatement, getBlockCandidate(whileStatement), myCommonSettings.WHILE_BRACE_FORCE);
  }

  public void visitPhpDoWhile(DoWhile doWhileStatement) {
    if (!isElementPartlyInRange(doWhileStatement)) return;

    super.visitPhpDoWhile(doWhileStatement);

    processStatement(doWhileStatement, getBlockCandidate(doWhileStatement), myCommonSettings.DOWHILE_BRACE_FORCE);
  }
    
  public void visitPhpElse(Else elseStatement) {
    if (!isElementPartlyInRange(elseStatement)) return;
      
    super.visitPhpElse(elseStatement);

    PsiElement lastChild = elseStatement.getLastChild();
    // With SPECIAL_ELSE_IF_TREATMENT on, an else whose last child is an If is left alone, so 'else
    // if' is not turned into 'else { if ... }'.
    if (lastChild instanceof If && myCommonSettings.SPECIAL_ELSE_IF_TREATMENT) return;
    processStatement(elseStatement, getBlockCandidate(elseStatement), myCommonSettings.IF_BRACE_FORCE);
  }

  public void visitPhpElseIf(ElseIf elseIfStatement) {
    if (!isElementPartlyInRange(elseIfStatement)) return;
      
    super.visitPhpElseIf(elseIfStatement);
    
    processStatement(elseIfStatement, getBlockCandidate(elseIfStatement), myCommonSettings.IF_BRACE_FORCE);
  }


  /**
   * Bodies already in braces or absent are skipped. Since && binds tighter than ||, the test
   * reads: ALWAYS, or IF_MULTILINE with a statement the helper sees as multiline; any other option
   * value leaves the body unbraced.
   */
  private void processStatement(Statement statement, Statement blockCandidate, int options) {
    if (blockCandidate instanceof GroupStatement) return;

    if (blockCandidate == null) return;

    if (options == CommonCodeStyleSettings.FORCE_BRACES_ALWAYS ||
        options == CommonCodeStyleSettings.FORCE_BRACES_IF_MULTILINE && PostFormatProcessorHelper.isMultiline(statement)) {
      replaceWithBlock(statement, blockCandidate);
    }
  }

  private void replaceWithBlock(final @NotNull Statement parent, final Statement blockCandidate) {
    // Parents invalidated by earlier edits are skipped, and so are bodies the helper does not
    // report as fully inside the range, so text reaching outside the span is not rewritten.
    if (!parent.isValid()) return;

    if (!isElementFullyInRange(blockCandidate)) return;

    final PsiManager manager = parent.getManager();
    LOG.assertTrue(manager != null);

    final String oldText = blockCandidate.getText();
    // Capacity is the old length plus the three added characters; e.g. body 'echo 1;' (7 chars)
    // becomes '{echo 1;\n}' (10 chars).
    final StringBuilder buf = new StringBuilder(oldText.length() + 3);
    buf.append('{');
    buf.append(oldText);
    buf.append("\n}");

    // Captured before the edit so the finally block can report the size change whatever happens
    // below.
    final int oldTextLength = parent.getTextLength();

    try {
      final ASTNode replacement = createStatementFromText(parent.getProject(), buf.toString());
      // If no block comes out of the parse, nothing changes and the finally block reports a zero
      // length difference.
      if (replacement == null) return;

      CodeEditUtil.replaceChild(SourceTreeToPsiMap.psiElementToTree(parent),
                                SourceTreeToPsiMap.psiElementToTree(blockCandidate),
                                replacement);

      final PsiDocumentManager docManager = PsiDocumentManager.getInstance(parent.getProject());
      final Document doc = docManager.getDocument(parent.getContainingFile());
      if (doc != null) {
        // Pending PSI changes are pushed into the document before the parent is reformatted with
        // whitespace-only changes, giving the new braces proper line breaks and indentation; with
        // no document the braces stay as inserted.
        docManager.doPostponedOperationsAndUnblockDocument(doc);
        CodeStyleManager.getInstance(parent.getProject()).reformat(parent, true);
      }
    } catch (IncorrectOperationException e) {
      LOG.error(e);
    } finally {
      // Runs on every path, including the early return and a logged failure, shifting the helper's
      // range by new minus old parent length; e.g. the 7-char body above adds at least 3.
      updateResultRange(oldTextLength, parent.getTextLength());
    }
  }

  protected void updateResultRange(int oldTextLength, int newTextLength) {
    myPostProcessor.updateResultRange(oldTextLength, newTextLength);
  }

  protected boolean isElementPartlyInRange(PsiElement element) {
    return myPostProcessor.isElementPartlyInRange(element);
  }

  protected boolean isElementFullyInRange(PsiElement element) {
    return myPostProcessor.isElementFullyInRange(element);
  }

  /**
   * Edits happen in place beneath the element, so the same element is returned.
   */
  public PsiElement process(PsiElement formatted) {
    LOG.assertTrue(formatted.isValid());
    formatted.accept(this);
    return formatted;
  }

  /**
   * Visits outside the range return early, so walking the whole file only edits inside it; the
   * returned range reflects every length change made.
   */
  public TextRange processText(PsiFile source, TextRange rangeToReformat) {
    myPostProcessor.setResultTextRange(rangeToReformat);
    source.accept(this);
    return myPostProcessor.getResultTextRange();
  }

  // Parses the text as a PHP file and returns the first group statement under the top-level node.
  @Nullable
  private static ASTNode createStatementFromText(final Project p, final String text) {
    PsiFile psiFile = PhpPsiElementFactory.createPsiFileFromText(p, text);
    // Only the direct children of the first top-level node are searched, so a block nested any
    // deeper is not found and null results.
    ASTNode topNode = psiFile.getNode().getFirstChildNode();
    if (topNode != null) {
      for (ASTNode child = topNode.getFirstChildNode(); child != null; child = child.getTreeNext()) {
        if (child.getElementType() == PhpElementTypes.GROUP_STATEMENT)
          return child;
      }
    }

    return null;
  }

  // The body is the last child statement that is not an else/elseif branch.
  private Statement getBlockCandidate(final Statement parent) {
    // Scanning backwards from the last child skips trailing else and elseif branches, so for an if
    // the then-branch is returned; null if no such child statement exists.
    for(PsiElement body = parent.getLastChild(); body != null; body = body.getPrevSibling()) {
      if (body instanceof Statement && !(body instanceof Else) && !(body instanceof ElseIf)) {
        return (Statement)body;
      }
    }
    return null;
  }
}
