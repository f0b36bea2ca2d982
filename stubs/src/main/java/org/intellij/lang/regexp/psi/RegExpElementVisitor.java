// Stand-in for the IDE platform's RegExpElementVisitor: visits the elements of a parsed regular expression.
package org.intellij.lang.regexp.psi;

import com.intellij.psi.PsiElementVisitor;

public class RegExpElementVisitor extends PsiElementVisitor {
  public void visitRegExpElement(RegExpElement element) {
    visitElement(element);
  }

  public void visitRegExpClass(RegExpClass regExpClass) {
    visitRegExpElement(regExpClass);
  }
}
