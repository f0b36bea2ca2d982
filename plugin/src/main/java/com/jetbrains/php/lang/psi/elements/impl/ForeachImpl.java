/*
 * Gives access to the parts of a PHP foreach statement by locating keyword and operator tokens
 * among its children. The array is the first PSI child, and the key is the Variable placed
 * directly before "=>" after "as". The value is the last Variable, unless it sits in a list or
 * brackets. getValueExpression returns the last expression between "as" and the loop body.
 * Visitors of the PHP kind get a foreach-specific callback.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.BasicPhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.Statement;

public class ForeachImpl extends ControlStatementImpl implements ForeachStatement  {

    public ForeachImpl(ASTNode node) {
        super(node);
    }

    @Nullable
    public PhpPsiElement getArray() {
        return getFirstPsiChild();
    }

    @Override
    public @Nullable Variable getKey() {
        PsiElement as = BasicPhpPsiUtil.getChildOfType(this, PhpTokenTypes.kwAS);
        PsiElement opHashArray = BasicPhpPsiUtil.getChildOfType(this, PhpTokenTypes.opHASH_ARRAY);
        // Without both "as" and "=>" among the children there is no key.
        if (as != null && opHashArray != null) {
            PhpPsiElement leftElement = BasicPhpPsiUtil.findNextPhpPsiElement(as);
            PsiElement prevLeftElement = BasicPhpPsiUtil.getPrevSiblingIgnoreWhitespace(leftElement, true);
            // Ignoring whitespace, the first PSI element after "as" must be preceded by "as"
            // itself or by "&"; anything else there gives null.
            if (prevLeftElement != null && !as.equals(prevLeftElement) && !BasicPhpPsiUtil.isOfType(prevLeftElement, PhpTokenTypes.opBIT_AND)) {
                return null;
            }
            // The key is the variable that "=>" follows, so "as $k => $v" and "as $k => [...]" yield $k,
            // while a list after "as" yields null.
            if (leftElement instanceof Variable && opHashArray.equals(BasicPhpPsiUtil.getNextSiblingIgnoreWhitespace(leftElement, true))) {
                return (Variable)leftElement;
            }
        }
        return null;
    }

    @Nullable
    public Variable getValue() {
        // The value is the last Variable child, found by scanning backward; the variables of a
        // list(...) or [...] after "as" are no value of their own.
        PsiElement lastChild = getLastChild();
        while (lastChild != null) {
            if (lastChild instanceof Variable) {
                // The first Variable found from the end decides the result. When a list or "["
                // precedes it, null is returned rather than searching further back.
                return BasicPhpPsiUtil.findPrevSiblingOfAnyType(lastChild, PhpTokenTypes.kwLIST, PhpTokenTypes.chLBRACKET) == null ? (Variable) lastChild : null;
            }
            lastChild = lastChild.getPrevSibling();
        }
        return null;
    }

    @NotNull
    public List<Variable> getVariables() {
        PhpPsiElement firstChild = getFirstPsiChild();
        // Starts after the array, so a Variable used as the iterated expression is not collected;
        // every Variable child after it is.
        if (firstChild != null) firstChild = firstChild.getNextPsiSibling();

        List<Variable> variables = new ArrayList<Variable>();
        while (firstChild != null) {
            if (firstChild instanceof Variable) {
                variables.add((Variable) firstChild);
            }
            firstChild = firstChild.getNextPsiSibling();
        }
        return variables;
    }

    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor instanceof PhpElementVisitor) {
            ((PhpElementVisitor) visitor).visitPhpForeach(this);
        } else {
            visitor.visitElement(this);
        }
    }


  @Override
  public @Nullable PhpExpression getValueExpression() {
    PsiElement as = BasicPhpPsiUtil.getChildOfType(this, PhpTokenTypes.kwAS);
    // Without "as" there is no value part, so null.
    if (as == null) {
      return null;
    }
    PsiElement child = getLastChild();
    // A trailing body statement is stepped over, so the search starts at what precedes the body.
    if (child instanceof Statement) {
      child = child.getPrevSibling();
    }
    while (child != null) {
      // Reaching "as" before meeting any expression means nothing lies between "as" and the body,
      // so null is returned.
      if (child == as) {
        return null;
      }
      if (child instanceof PhpExpression) {
        return (PhpExpression)child;
      }
      child = child.getPrevSibling();
    }

    return null;
  }
}
