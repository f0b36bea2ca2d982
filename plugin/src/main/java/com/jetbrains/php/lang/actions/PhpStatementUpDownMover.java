/*
 * Implements PHP's move-statement-up/down. configureMoveRange turns the caret lines into a block
 * of whole statements, and beforeMove then picks the line range the block swaps with. On the
 * source side, the selection snaps to its enclosing statements, with else, elseif and catch
 * widened to their parent. The statements lying fully inside the resulting lines are then
 * collected, and a function's doc comment pulls in its function. The move is prohibited when the
 * line beside the block holds a PHP tag, a namespace keyword, or a token that canMoveOutside
 * traces to a namespace or method. On the target side, the range depends on what the neighbouring
 * line starts with: a whole sibling statement, a comment, a function header, a switch or its first
 * case, or a parenthesized list, with a single line as the fallback.
 */
package com.jetbrains.php.lang.actions;

import com.intellij.codeInsight.editorActions.moveUpDown.LineRange;
import com.intellij.codeInsight.editorActions.moveUpDown.StatementUpDownMover;
import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.ControlStatement;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpCase;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpSwitch;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Try;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpStatementUpDownMover extends PhpStatementUpDownBaseMover {
  /**
   * Units a block is built from: any statement except group statements and switch cases, a
   * function that is not a method, or a comment. Since && binds tighter than ||, each line is one
   * complete alternative.
   */
  private static final Condition<PsiElement> IS_STATEMENT = new Condition<PsiElement>() {
    @Override
    public boolean value(PsiElement element) {
      return !(element instanceof GroupStatement) && !(element instanceof PhpCase) && element instanceof Statement
             || !(element instanceof Method) && element instanceof Function
             || element instanceof PsiComment;
    }
  };
  /**
   * Statements the target range jumps over whole: a class, or a statement that is not a control
   * statement, group, try, else or switch. Since && binds tighter than ||, the Try, Else and
   * PhpSwitch checks apply only to the Statement branch, never to PhpClass.
   */
  private static final Condition<PsiElement> IS_STATEMENT_TO_SKIP = new Condition<PsiElement>() {
    @Override
    public boolean value(PsiElement element) {
      return element instanceof PhpClass ||
             (element instanceof Statement && !(element instanceof ControlStatement) && !(element instanceof GroupStatement)) &&
             !(element instanceof Try) && !(element instanceof Else) && !(element instanceof PhpSwitch);
    }
  };
  /**
   * Matches an expression whose parent is not itself an expression, so climbing with it from a
   * token stops at the outermost expression around it.
   */
  private static final Condition<PsiElement> MAX_EXPRESSION = new Condition<PsiElement>() {
    @Override
    public boolean value(PsiElement element) {
      return element instanceof PhpExpression && (!(element.getParent() instanceof PhpExpression));
    }
  };

  /**
   * A block starting or ending on an else, elseif or catch is widened to the element containing
   * it, rather than splitting that part off on its own.
   */
  private static PsiElement expandStatement(final @NotNull PsiElement element) {
    return element instanceof Else || element instanceof ElseIf || element instanceof Catch ? element.getParent() : element;
  }

  @Override
  protected boolean configureMoveRange(@NotNull Editor editor,
                                       @NotNull PsiFile file,
                                       @NotNull StatementUpDownMover.MoveInfo info,
                                       @NotNull PsiElement firstElement,
                                       @NotNull PsiElement lastElement, boolean down) {
    // A null common parent or a null trimmed range from the base class means no statement block
    // can be formed, so the mover declines.
    final PsiElement parent = PsiTreeUtil.findCommonParent(firstElement, lastElement);
    Pair<PsiElement, PsiElement> elementRange = getElementRange(parent, firstElement, lastElement);
    if (parent == null || elementRange == null) {
      return false;
    }
    firstElement = elementRange.getFirst();
    lastElement = elementRange.getSecond();

    // Each end climbs to its nearest IS_STATEMENT element; if either end has none, there is
    // nothing to move.
    PsiElement statement1 = PhpPsiUtil.getParentByCondition(elementRange.getFirst(), false, IS_STATEMENT);
    PsiElement statement2 = PhpPsiUtil.getParentByCondition(elementRange.getSecond(), false, IS_STATEMENT);
    if (statement1 == null || statement2 == null) {
      return false;
    }

    int lineStart = editor.offsetToLogicalPosition(statement1.getTextRange().getStartOffset()).line;
    if (info.toMove.startLine == lineStart) {
      firstElement = statement1;
      if (statement1 == statement2) {
        lastElement = firstElement;
      }
    }

    // Same snapping for the end: it applies only when toMove.endLine equals the line statement2
    // starts on.
    lineStart = editor.offsetToLogicalPosition(statement2.getTextRange().getStartOffset()).line;
    if (info.toMove.endLine == lineStart) {
      lastElement = statement2;
      if (statement1 == statement2) {
        firstElement = lastElement;
      }
    }

    // Widen the lines to the chosen elements, then take the offsets at column 0 of the first and
    // end lines. endOffset is the start of the exclusive end line, so the block's text ends just
    // before it.
    LineRange range = expandLineRangeToPsi(info.toMove, editor, file, expandStatement(firstElement), expandStatement(lastElement));
    int startOffset = editor.logicalPositionToOffset(new LogicalPosition(range.startLine, 0));
    int endOffset = editor.logicalPositionToOffset(new LogicalPosition(range.endLine, 0));

    // Re-read the block from the widened lines, so that it holds only statements lying completely
    // inside them.
    final PsiElement[] elements = findElementsInRange(file, startOffset, endOffset);
    if (elements == null || elements.length == 0) {
      return false;
    }
    // getStatement lets a leading or trailing function doc comment pull in its function before the
    // range is widened a second time.
    final PsiElement first = getStatement(elements[0]);
    final PsiElement last = getStatement(elements[elements.length - 1]);
    if (first == null || last == null) return true;
    info.toMove = expandLineRangeToPsi(info.toMove, editor, file, first, last);

    // The neighbouring line decides whether the move is allowed. Returning true with prohibitMove
    // keeps the configured range but marks the move as forbidden.
    boolean isAvailable = moveStatementIsAvailable(info.toMove, editor, file, down);
    if (!isAvailable) {
      info.prohibitMove();
    }
    return true;
  }

  @Override
  public void beforeMove(@NotNull Editor editor, @NotNull StatementUpDownMover.MoveInfo info, boolean down) {
    // toMove2, the range the block swaps with, is computed from info.toMove as configureMoveRange
    // left it. With no project, or no PSI file for the document, it is not set here.
    super.beforeMove(editor, info, down);
    Project project = editor.getProject();
    if (project != null) {
      PsiFile file2 = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
      if (file2 != null) {
        info.toMove2 = configureTargetRange(info.toMove, editor, file2, down);
      }
    }
  }

  /**
   * A doc comment owned by a function stands for that function, so the block grows to include the
   * function it documents. Any other element, including doc comments with other owners, is
   * returned unchanged.
   */
  protected PsiElement getStatement(@NotNull PsiElement element) {
    if (element instanceof PhpDocComment) {
      final PsiElement owner = ((PhpDocComment) element).getOwner();
      return owner instanceof Function ? owner :  element;
    }
    return element;
  }

  /**
   * Whitespace at the start is skipped forward to the next element, and whitespace at the end
   * backward to the previous one. Each end then climbs to its IS_STATEMENT ancestor, and null
   * comes back if either ancestor is missing or extends outside startOffset..endOffset.
   */
  @Nullable
  private static PsiElement[] findElementsInRange(@NotNull PsiFile file, int startOffset, int endOffset) {
    // Leaves are looked up in the PHP tree of the view provider, so a file mixing PHP with another
    // language still yields PHP elements.
    final Language language = PhpLanguage.INSTANCE;
    final FileViewProvider viewProvider = file.getViewProvider();

    PsiElement elementAt1 = viewProvider.findElementAt(startOffset, language);
    if (elementAt1 instanceof PsiWhiteSpace) {
      elementAt1 = file.findElementAt(elementAt1.getTextRange().getEndOffset());
    }

    // endOffset is the start of the line after the block, so endOffset - 1 is the block's last
    // character.
    PsiElement elementAt2 = viewProvider.findElementAt(endOffset - 1, language);
    if (elementAt2 instanceof PsiWhiteSpace) {
      elementAt2 = file.findElementAt(elementAt2.getTextRange().getStartOffset() - 1);
    }

    if (elementAt1 == null || elementAt2 == null) {
      return null;
    }

    PsiElement statement1 = PhpPsiUtil.getParentByCondition(elementAt1, false, IS_STATEMENT);
    PsiElement statement2 = PhpPsiUtil.getParentByCondition(elementAt2, false, IS_STATEMENT);
    if (statement1 == null || statement2 == null || !isInRange(statement1, startOffset, endOffset) || !isInRange(statement2, startOffset, endOffset)) {
      return null;
    }

    if (statement1 == statement2) {
      return (new PsiElement[]{statement1});
    }
    // Only in-between elements passing IS_STATEMENT are kept; statement1 and statement2 are added
    // explicitly before and after them.
    final PhpPsiElement[] elements = PhpPsiUtil.getPhpPsiElementsInRange(statement1, statement2);
    ArrayList<PsiElement> array = new ArrayList<>();
    array.add(statement1);
    for (PhpPsiElement element : elements) {
      if (IS_STATEMENT.value(element)) {
        array.add(element);
      }
    }
    array.add(statement2);

    return PsiUtilCore.toPsiElementArray(array);
  }

  /**
   * Containment is inclusive at both ends, e.g. an element spanning 10..20 is inside startOffset
   * 10 and endOffset 20.
   */
  private static boolean isInRange(@NotNull PsiElement element, int startOffset, int endOffset) {
    final TextRange range = element.getTextRange();
    return startOffset <= range.getStartOffset() && endOffset >= range.getEndOffset();
  }

  /**
   * The first non-whitespace leaf is taken from the line just beyond the block: toMove.endLine
   * when moving down, because the end is exclusive, or startLine - 1 when moving up. An empty
   * line, or a leaf lying off that line, allows the move; otherwise canMoveOutside judges the
   * leaf.
   */
  private static boolean moveStatementIsAvailable(final @NotNull LineRange toMove, final @NotNull Editor editor,
                                                  final @NotNull PsiFile file, final boolean down) {
    final int startLine = down ? toMove.endLine : toMove.startLine - 1;
    final int targetElementOffset = editor.logicalPositionToOffset(new LogicalPosition(startLine, 0));
    final PsiElement targetElement = firstNonWhiteLeafElement(targetElementOffset, file);

    if (lineIsEmpty(editor, down, startLine, targetElement)) {
      return true;
    }

    // lineIsEmpty returns true for a null element, so targetElement is non-null here.
    assert targetElement != null;
    final ASTNode node = targetElement.getNode();
    final IElementType type = node.getElementType();
    return canMoveOutside(targetElement, type);
  }

  /**
   * True when nothing was found, or when canMoveToLine finds the element lying off the target
   * line.
   */
  private static boolean lineIsEmpty(final Editor editor,
                                     final boolean down,
                                     final int startLine,
                                     final PsiElement targetElement) {
    return targetElement == null || canMoveToLine(editor, targetElement, startLine, down);
  }

  /**
   * Searches from the start of targetLine and from the last offset before the next line. It
   * returns the first child of the former and the last child of the latter, each falling back to
   * the element itself when childless, and null if either search fails.
   */
  @Nullable
  private static Pair<PsiElement, PsiElement> getTargetElementRange(final @NotNull Editor editor,
                                                                    final @NotNull PsiFile file,
                                                                    final int targetLine) {
    final PsiElement lastOnLine = firstNonWhiteElement(editor.logicalPositionToOffset(new LogicalPosition(targetLine, 0)), file, true);

    if (lastOnLine == null) return null;

    final PsiElement nextOnLine = firstNonWhiteElement(editor.logicalPositionToOffset(new LogicalPosition(targetLine + 1, 0)) - 1, file, false);
    if (nextOnLine == null) return null;

    final PsiElement firstChild = lastOnLine.getFirstChild();
    final PsiElement lastChild = nextOnLine.getLastChild();
    return new Pair<>(firstChild == null ? lastOnLine : firstChild, lastChild == null ? nextOnLine : lastChild);
  }

  @Nullable
  protected LineRange configureTargetRange(@NotNull LineRange toMove, @NotNull Editor editor, @NotNull PsiFile file, boolean down) {
    int startLine = down ? toMove.endLine : toMove.startLine - 1; // line just below or above the moved block
    final Pair<PsiElement, PsiElement> elementRange = getTargetElementRange(editor, file, startLine);
    final PsiElement targetElement = elementRange == null ? null : elementRange.getFirst();

    // An empty neighbouring line is swapped alone, because LineRange(startLine, startLine + 1)
    // covers exactly one line.
    if (lineIsEmpty(editor, down, startLine, targetElement)) {
      return new LineRange(startLine, startLine + 1);
    }

    assert targetElement != null;

    final ASTNode node = targetElement.getNode();
    final IElementType elementType = node.getElementType();

    // find statements..
    final PsiElement movedStatement = PhpPsiUtil.getParentByCondition(down ? toMove.lastElement : toMove.firstElement, IS_STATEMENT_TO_SKIP);
    // movedStatement surrounds the block's edge that faces the move, its last element when moving
    // down; statement surrounds the element on the neighbouring line.
    final PsiElement statement = PhpPsiUtil.getParentByCondition(targetElement, IS_STATEMENT_TO_SKIP);

    if (statement != null && statement != movedStatement) {
      final TextRange range = statement.getTextRange();
      final int startLine2 = editor.offsetToLogicalPosition(range.getStartOffset()).line; // fixme use offset to logical element position ?
      final int endLine2 = editor.offsetToLogicalPosition(range.getEndOffset()).line + 1; // fixme use offset to logical element position ?
      return new LineRange(startLine2, endLine2);
    }

    // For a function's doc comment, the range runs from the doc or declaration start to the line
    // holding the body's opening brace.
    final PhpDocComment phpDoc = (PhpDocComment)PhpPsiUtil.getParentByCondition(targetElement, PhpDocComment.INSTANCEOF);
    final PsiElement owner = phpDoc == null ? null : phpDoc.getOwner();
    if (owner instanceof Function) { // move up/down inside function
      return moveInsideFunction(editor, (Function)owner, startLine + 1);
    }

    // Any other comment, or a doc comment not owned by a function, is swapped as a whole, from its
    // first line through its last.
    if (PhpTokenTypes.COMMENTS.contains(elementType) || phpDoc != null) {
      final PsiElement targetComment = phpDoc == null ? targetElement : phpDoc;
      final TextRange range = targetComment.getTextRange();
      final int offsetStart = range.getStartOffset();
      final int commentStartLine = editor.offsetToLogicalPosition(offsetStart).line;
      final int offsetEnd = range.getEndOffset();
      final int commentEndLine = editor.offsetToLogicalPosition(offsetEnd).line + 1;
      return new LineRange(commentStartLine, commentEndLine);
    }
    else if (elementType == PhpTokenTypes.kwFUNCTION) {
      // On a function header line, moving down enters the body just past the opening brace line.
      // Moving up leaves the function, taking the range from its doc comment or declaration start
      // down to the target line.
      final PsiElement parent = targetElement.getParent();
      if (parent instanceof Function) {
        return down ? moveInsideFunction(editor, (Function)parent, startLine + 1) : moveOutsideOfFunction(editor, (Function)parent, startLine);
      }
    }
    else if (elementType == PhpTokenTypes.chLBRACE && !down) { // starts group statement
      // Moving up onto a line starting with the brace of a function's group statement takes the
      // block above that function and its doc comment.
      final PsiElement group = PhpPsiUtil.getParentByCondition(targetElement, GroupStatement.INSTANCEOF);
      final PsiElement parent = group == null ? null : group.getParent();
      if (parent instanceof Function) {
        return moveOutsideOfFunction(editor, (Function)parent, startLine);
      }
    }
    else if (elementType == PhpTokenTypes.kwSWITCH && down) {
      final PsiElement parentSwitch = PhpPsiUtil.getParentByCondition(targetElement, PhpSwitch.INSTANCEOF);
      final PsiElement firstCase = PhpPsiUtil.getChildByCondition(parentSwitch, PhpCase.INSTANCEOF);
      if (parentSwitch != null && firstCase != null) {
        int offsetStart = firstCase.getTextRange().getStartOffset();
        int firstLine = editor.offsetToLogicalPosition(offsetStart).line + 1;
        return new LineRange(startLine, firstLine);
      }
    }
    else if (elementType == PhpTokenTypes.kwCASE && !down) {
      final PsiElement parentSwitch = PhpPsiUtil.getParentByCondition(targetElement, PhpSwitch.INSTANCEOF);
      if (parentSwitch != null) {
        final PsiElement firstCase = PhpPsiUtil.getChildByCondition(parentSwitch, PhpCase.INSTANCEOF);
        final PsiElement statement2 = PhpPsiUtil.getParentByCondition(targetElement, PhpCase.INSTANCEOF);
        if (statement2 != null && firstCase == statement2) {
          int firstLine = startLine + 1;
          startLine = editor.offsetToLogicalPosition(parentSwitch.getTextRange().getStartOffset()).line;
          return new LineRange(startLine, firstLine);
        }
      }
    }

    // sourceLine is the block's own line facing the target: endLine - 1 when moving down, or
    // startLine when moving up. Without a matching parenthesized list, the neighbouring line is
    // swapped alone.
    LineRange range = getParameterListRange(editor, elementRange, startLine, down ? toMove.endLine - 1 : toMove.startLine);
    return range == null ? new LineRange(startLine, startLine + 1) : range;
  }

  @Nullable
  private static LineRange getParameterListRange(@NotNull Editor editor,
                                                 @NotNull Pair<PsiElement, PsiElement> elementRange,
                                                 int targetLine,
                                                 int sourceLine) {
    // The outermost expression around the first element is tried first. The last element's is
    // tried only when the first gives nothing and the two expressions differ.
    PsiElement parameter1 = getMaxParentExpression(elementRange.getFirst());
    LineRange range = getParameterListRangeByElement(editor, parameter1, targetLine, sourceLine);
    if (range != null) {
      return range;
    }
    PsiElement parameter2 = getMaxParentExpression(elementRange.getSecond());
    return parameter1 == parameter2 ? null : getParameterListRangeByElement(editor, parameter2, targetLine, sourceLine);
  }

  @NotNull
  private static PsiElement getMaxParentExpression(@NotNull PsiElement element) {
    // Falls back to the element itself when no outermost expression surrounds it.
    PsiElement parent = PhpPsiUtil.getParentByCondition(element, MAX_EXPRESSION);
    return parent == null ? element : parent;
  }

  @Nullable
  private static LineRange getParameterListRangeByElement(@NotNull Editor editor,
                                                          @NotNull PsiElement targetElement,
                                                          int targetLine,
                                                          int sourceLine) {
    // A parenthesis element is used as is; otherwise the nearest '(' sibling before it and ')'
    // sibling after it are looked up.
    PsiElement paren1 =
      PhpPsiUtil.isOfType(targetElement, PhpTokenTypes.chLPAREN) ? targetElement : PhpPsiUtil.findPrevSiblingOfAnyType(targetElement, PhpTokenTypes.chLPAREN);
    PsiElement paren2 =
      PhpPsiUtil.isOfType(targetElement, PhpTokenTypes.chRPAREN) ? targetElement : PhpPsiUtil.findNextSiblingOfAnyType(targetElement, PhpTokenTypes.chRPAREN);
    if (paren1 != null && paren2 != null) {
      int openLine = editor.offsetToLogicalPosition(paren1.getTextRange().getStartOffset()).line;
      int closeLine = editor.offsetToLogicalPosition(paren2.getTextRange().getStartOffset()).line;
      if ((sourceLine > closeLine || sourceLine < openLine) && targetLine <= closeLine && targetLine >= openLine) {
        return new LineRange(openLine, closeLine + 1);
      }
    }
    return null;
  }

  /**
   * Runs from the doc comment, or from the declaration when there is none, through endLine
   * inclusive, so the block lands above both.
   */
  private static LineRange moveOutsideOfFunction(@NotNull Editor editor, @NotNull Function element, int endLine) {
    final PhpDocComment comment = element.getDocComment();
    final PsiElement startElement = comment == null ? element : comment;
    final int offsetStart = startElement.getTextRange().getStartOffset();
    final int startLine = editor.offsetToLogicalPosition(offsetStart).line;  // fixme use offset to logical element position ?
    return new LineRange(startLine, endLine + 1);
  }

  private static LineRange moveInsideFunction(@NotNull Editor editor, @NotNull Function element, int lastLine) {
    final PhpDocComment comment = element.getDocComment();
    // Starts at whichever begins first, the declaration or its doc comment.
    int offsetStart = element.getTextRange().getStartOffset();
    if (comment != null)
      offsetStart = Math.min(offsetStart, comment.getTextRange().getStartOffset());

    final PsiElement group = PhpPsiUtil.getChildByCondition(element, GroupStatement.INSTANCEOF);
    // Without a body the range ends at the line where the declaration ends; with a body, the
    // range ends at the line holding the opening brace.
    final int offsetEnd = group == null ? element.getTextRange().getEndOffset() : group.getTextRange().getStartOffset();

    // Adding 1 makes the end exclusive while keeping the line that holds the brace, or the end of
    // the declaration.
    final int startLine = editor.offsetToLogicalPosition(offsetStart).line; // fixme use offset to logical element position ?
    final int endLine = editor.offsetToLogicalPosition(offsetEnd).line + 1; // fixme use offset to logical element position ?
    return new LineRange(startLine, endLine);
  }

  private static boolean canMoveOutside(@NotNull PsiElement element, @NotNull IElementType elementType) {
    // PHP opening and closing tags and the namespace keyword on the neighbouring line always block
    // the move.
    if (elementType == PhpTokenTypes.PHP_CLOSING_TAG || elementType == PhpTokenTypes.PHP_OPENING_TAG || elementType == PhpTokenTypes.PHP_ECHO_OPENING_TAG ||
        elementType == PhpTokenTypes.kwNAMESPACE) {
      return false;
    }

    // For the function keyword, braces and modifiers, the element two levels above the token is
    // judged instead of the token. The move is blocked when the judged element is a namespace or a
    // method.
    if (elementType == PhpTokenTypes.kwFUNCTION || elementType == PhpTokenTypes.chRBRACE || elementType == PhpTokenTypes.chLBRACE ||
        PhpTokenTypes.tsVISIBILITY_MODIFIERS.contains(elementType) || PhpTokenTypes.tsMODIFIERS.contains(elementType)) {
      element = element.getParent().getParent();
    }

    return !(element instanceof PhpNamespace) && !(element instanceof Method);
  }

  private static boolean canMoveToLine(@NotNull Editor editor, @NotNull PsiElement element, int startLine, boolean down) {
    final TextRange range = element.getTextRange();
    final int elementStartLine = editor.offsetToLogicalPosition(range.getStartOffset()).line;
    final int elementEndLine = editor.offsetToLogicalPosition(range.getEndOffset()).line;

    return down ? elementStartLine > startLine : startLine > elementEndLine || elementStartLine > startLine;
  }
}
