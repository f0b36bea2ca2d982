/*
 * Performs smart enter in PHP files by completing the statement around the caret. process walks up
 * from the token before the caret to the nearest element that PhpComplementorFactory.isStatement
 * accepts. completeStatement collects complements from that statement's whole subtree, children
 * before parents, and inserts the joined text once. After insertion the document is committed and
 * the statement reformatted, and the caret moves to the first parse error inside the statement or,
 * failing that, onto a new line inside its braces.
 */
package com.jetbrains.php.completion.smartEnter;

import com.intellij.codeInsight.editorActions.smartEnter.SmartEnterProcessor;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;

import org.jetbrains.annotations.NotNull;

public class PhpSmartEnterProcessor extends SmartEnterProcessor {

    public boolean process(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile psiFile) {
        if (!(psiFile instanceof PhpFile))
            return false;

        // Subtracting one targets the character just before the caret, so a caret at the end of a
        // line still finds the last typed token.
        int offset = editor.getCaretModel().getOffset() - 1;
        PsiElement currElement = psiFile.findElementAt(offset);
        // Whitespace is stepped back to the previous leaf so the upward search starts from code.
        if (currElement instanceof PsiWhiteSpace) {
            currElement = PsiTreeUtil.prevLeaf(currElement);
        }
		PsiElement statement = currElement;
		// Climbs parents until a statement-like element is found; if none exists, process returns
		// false and nothing is changed.
		while (statement != null) {
			if (PhpComplementorFactory.isStatement(statement)) {
				break;
			}
			statement = statement.getParent();
		}
		if (statement == null) {
            return false;
        }
        return completeStatement(psiFile, editor, statement);
	}

    private boolean completeStatement(PsiFile file, Editor editor, PsiElement statement) {
        StringBuffer complementBuf = new StringBuffer();
        appendComplement(complementBuf, statement);
        String appendStr = complementBuf.toString();
        // An empty complement means nothing is inserted and false is returned.
        if (appendStr.length() > 0) {    
          appendAndAdvance(file, statement, appendStr, editor);
          return true;
        }
        return false;
      }

      /**
       * Works post-order, so each child's complement comes before its parent's. For example, "$a =
       * foo(" collects ")" from the call and then ";" from the assignment statement, giving ");".
       */
      private static void appendComplement(StringBuffer buf, PsiElement element) {
        for(PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
          appendComplement(buf, child);
        }
        PhpComplementor complementor = PhpComplementorFactory.getComplementor(element);
        if (complementor != null) {
          buf.append(complementor.getComplement(element));
        }
      }

      private void appendAndAdvance(PsiFile file, PsiElement statement, String complement, Editor editor) {
        // When the complement starts with "(", insertion may anchor right after an if, for, while,
        // switch or foreach keyword.
        PsiElement afterElement = findElementToInsertAfter(statement, complement.startsWith("("));        
        // The text goes after the anchor's end, or one character earlier when the anchor ends in a
        // newline, which keeps the insertion on the same line.
        int offset = afterElement.getTextRange().getStartOffset() + afterElement.getTextRange().getLength();
        if (afterElement.getText().endsWith("\n")) {
          --offset;
        }
        editor.getDocument().insertString(offset, complement);
        int newOffset = offset + complement.length();
        editor.getCaretModel().moveToOffset(newOffset);
        // Committing makes the PSI match the document, so the statement's range used for
        // reformatting and the error lookup below reflect the inserted text.
        commit(editor);
        Project project = editor.getProject();
        if (project != null) {
          CodeStyleManager.getInstance(project).reformatText(file,
                                                             statement.getTextRange().getStartOffset() + 1,
                                                             statement.getTextRange().getEndOffset());
          commit(editor);
        }  
        // The caret goes to the first parse error in the statement; only when there is none does
        // it move inside the braces.
        if (!moveToError(statement, editor)) {
          enterInsideBraces(statement, editor);
        }
      }

      @NotNull
      private static PsiElement findElementToInsertAfter(PsiElement statement, boolean withParentheses) {     
        PsiElement
          child = statement.getFirstChild(),
          prevElement = child;
        while (child != null) {
          ASTNode childNode = child.getNode();
          IElementType childType = childNode != null ? childNode.getElementType() : null;
          if (PhpElementTypes.STATEMENTS.contains(childType) ||
              childType == PhpTokenTypes.PHP_CLOSING_TAG ||
              childType == PhpTokenTypes.opSEMICOLON) {
            if (prevElement instanceof PsiWhiteSpace) {
              PsiElement prevNonSpace = prevElement.getPrevSibling();
              if (prevNonSpace != null) {
                return prevNonSpace;
              }
            }
            return prevElement;
          }
          if (withParentheses &&
              (childType == PhpTokenTypes.kwIF ||
               childType == PhpTokenTypes.kwFOR ||
               childType == PhpTokenTypes.kwWHILE ||
               childType == PhpTokenTypes.kwSWITCH ||
               childType == PhpTokenTypes.kwFOREACH)
          ) {
            return child;
          }

          prevElement = child;
          child = child.getNextSibling();
        }
        return statement;
      }

      /**
       * The caret lands on the error element's text offset; false tells the caller to fall back to
       * enterInsideBraces.
       */
      private static boolean moveToError(PsiElement element, Editor editor) {
        PsiFile file = element.getContainingFile();
        if (file == null) return false;
        PsiElement errorElement = PsiTreeUtil.findChildOfType(element, PsiErrorElement.class);
        if (errorElement != null) {
          editor.getCaretModel().moveToOffset(errorElement.getTextOffset());
          return true;
        }
        return false;
      }

      /**
       * The statement may be the group itself or contain a group child; with no group or no left
       * brace, the caret is left where it is.
       */
      private void enterInsideBraces(PsiElement statement, Editor editor) {
        ASTNode statementNode = statement.getNode();
        assert statementNode != null;
        PsiElement group;
        if (statementNode.getElementType() == PhpElementTypes.GROUP_STATEMENT) {
          group = statement;
        } else {
          group = PhpPsiUtil.getChildOfType(statement, PhpElementTypes.GROUP_STATEMENT);
        }
        if (group == null) {
          return;
        }
        PsiElement lBrace = PhpPsiUtil.getChildOfType(group, PhpTokenTypes.chLBRACE);
        if (lBrace == null) {
          return;
        }
        // A newline goes right after "{", the caret moves onto the new line, and that line's
        // indent is adjusted before the final commit.
        int offset = lBrace.getTextRange().getStartOffset() + 1;
        editor.getDocument().insertString(offset, "\n");
        editor.getCaretModel().moveToOffset(++offset);
        Project project = editor.getProject();
        if (project != null) {
          CodeStyleManager.getInstance(project).adjustLineIndent(editor.getDocument(), offset);
        }
        commit(editor);
      }

}
