/*
 * Models a PHP foreach statement and exposes its array expression, optional key variable and value
 * variable by position among its children. These accessors feed scope processing. A lookup that
 * starts inside the statement sees the key and value variables, and a lookup from outside is sent
 * into the loop body's group statement.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ForeachImpl extends ControlStatementImpl implements ForeachStatement {

  public ForeachImpl(ASTNode node) {
    super(node);
  }

  @Nullable
  public PhpPsiElement getArray() {
    // The iterated expression is always the first PSI child.
    return getFirstPsiChild();
  }

  @Nullable
  public Variable getKey() {
    final PhpPsiElement array =  getArray();
    if (array != null) {
      // A key exists only when two Variables follow the array. For `foreach ($a as $k => $v)` the
      // candidate `$k` has a Variable after it; with just `$v` it has none, so null is returned.
      PhpPsiElement keyCandidate = array.getNextPsiSibling();
      final PhpPsiElement s =  keyCandidate != null ? keyCandidate.getNextPsiSibling() : null;
      if (s != null && s instanceof Variable && keyCandidate instanceof Variable) {
        return (Variable) keyCandidate;
      }
    }
    return null;
  }

  @Nullable
  public Variable getValue() {
    // Scans backwards from the last child, so the trailing body, which is not a Variable, is
    // skipped and the last loop variable is found.
    PsiElement last = getLastChild();
    while (last != null) {
      if (last instanceof Variable) {
        return (Variable) last;
      }
      last = last.getPrevSibling();
    }
    return null;
  }

  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PhpElementVisitor) ((PhpElementVisitor)visitor).visitPhpForeach(this);
    else visitor.visitElement(this);
  }

  public boolean processDeclarations(@NotNull PsiScopeProcessor processor, @NotNull ResolveState state, PsiElement lastParent, @NotNull PsiElement place){
    // only one local scope
    // we need to bypass the code block
    // and process key-value variables only
    if (lastParent != null) {
      // A non-null lastParent means the search came from inside this statement; the loop variables
      // are hidden from the array expression, which is evaluated before they are bound.
      if (getKey() != null && lastParent != getArray()) if (!getKey().processDeclarations(processor, state, null, place)) return false;
      if (getValue() != null && lastParent != getArray()) if (!getValue().processDeclarations(processor, state, null, place)) return false;
    } else {
      // search for variables in the body of group statement
      final GroupStatement[] groupStatements = findChildrenByClass(GroupStatement.class);
      if (groupStatements.length > 0) {
        // The last GroupStatement child is treated as the loop body.
        final GroupStatement body = groupStatements[groupStatements.length - 1];
        if (!body.processDeclarations(processor, state, null, place)) return false;
      }
    }
    return super.processDeclarations(processor, state, lastParent, place);
  }
}
