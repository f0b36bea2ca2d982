package com.jetbrains.php.refactoring.extractMethod;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.lang.psi.elements.Statement;

import org.jetbrains.annotations.NotNull;

/**
 * Fragment covering a run of statements. The text range comes from the start and end elements,
 * while the start and end statements are kept separately for callers.
 */
public class PhpExtractMethodBlockCodeFragment extends PhpExtractMethodCodeFragment {

  @NotNull
  private final PsiElement myStartElement;

  @NotNull
  private final PsiElement myEndElement;

  @NotNull
  private final  Statement myStartStatement;

  @NotNull
  private final Statement myEndStatement;

  /**
   * Creates new instance of {@link PhpExtractMethodBlockCodeFragment}.
   *
   * @param file current file.
   * @param scopeHolder code fragment parent scope holder.
   * @param startElement code fragment's first element.
   * @param endElement code fragment's last element.
   * @param startStatement code fragment's first statement.
   * @param endStatement code fragment's last statement.
   */
  public PhpExtractMethodBlockCodeFragment(
      @NotNull PsiFile file,
      @NotNull PhpScopeHolder scopeHolder, @NotNull PsiElement startElement, @NotNull PsiElement endElement,
      @NotNull Statement startStatement, @NotNull Statement endStatement) {
    super(file, scopeHolder);
    this.myStartElement = startElement;
    this.myEndElement = endElement;
    this.myStartStatement = startStatement;
    this.myEndStatement = endStatement;
  }

  /**
   * The run of statements from startStatement to endStatement, in their file.
   */
  public PhpExtractMethodBlockCodeFragment(@NotNull Statement startStatement, @NotNull Statement endStatement,
                                           @NotNull PhpScopeHolder scopeHolder) {
    this(startStatement.getContainingFile(), scopeHolder, startStatement, endStatement, startStatement, endStatement);
  }

  /**
   * The statements are still in the tree and the fragment is a usable region of the file.
   */
  public boolean isValid() {
    return myStartElement.isValid() && myEndElement.isValid() && validate() == null;
  }

  @NotNull
  public TextRange getTextRange() {
    return new TextRange(getStartOffset(), getEndOffset());
  }

  /**
   * The fragment's source text, as a list of candidates shows it.
   */
  @NotNull
  public String render() {
    return extractText();
  }

  @Override
  public int getStartOffset() {
    // Uses the start element, not the start statement, so the range begins exactly where the first
    // element begins.
    return myStartElement.getTextRange().getStartOffset();
  }

  @Override
  public int getEndOffset() {
    // Uses the end element's end offset, so the range is half-open: [start element start, end
    // element end).
    return myEndElement.getTextRange().getEndOffset();
  }

  @Override
  public String generateCodeText() {
    // Returns the selected source unchanged. Unlike an expression fragment, nothing is wrapped in
    // a return.
    return extractText();
  }

  public Statement getStartStatement() {
    return myStartStatement;
  }

  public Statement getEndStatement() {
    return myEndStatement;
  }

  public PsiElement getStartElement() {
    return myStartElement;
  }

  public PsiElement getEndElement() {
    return myEndElement;
  }
}
