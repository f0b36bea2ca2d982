/*
 * Computes a file's top-level definitions as a case-insensitive multimap from name to element.
 * These cover namespaces, uses, classes, functions, variables and constants. A stub tree is used
 * when the file has one; otherwise the PSI tree is walked. That walk prunes subtrees that cannot
 * hold top-level definitions. The result is tied to the file, so the cache drops it when the file
 * changes.
 */
package com.jetbrains.php.lang.psi;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubTree;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.util.containers.MultiMap;
import com.intellij.util.text.CaseInsensitiveStringHashingStrategy;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ControlStatement;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpDefine;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpSwitch;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;

import gnu.trove.TObjectHashingStrategy;

import java.util.List;

class TopLevelDefsProvider implements CachedValueProvider<MultiMap<String, PhpNamedElement>> {
  final PhpFileImpl file;

  TopLevelDefsProvider(PhpFileImpl psiFile) {
    this.file = psiFile;
  }

  @Override
  public Result<MultiMap<String, PhpNamedElement>> compute() {
    // Keys ignore case, so "Foo" and "foo" land in the same bucket, and duplicates are kept as
    // separate values.
    final MultiMap<String, PhpNamedElement> map = MultiMap.create((TObjectHashingStrategy) CaseInsensitiveStringHashingStrategy.INSTANCE);
    final StubTree tree = file.getGreenStubTree();
    if(tree != null) {
      // The plain list holds stubs at every depth, and mapEntity decides which of them are
      // recorded.
      final List<StubElement<?>> elementList = tree.getPlainList();
      elementList.forEach(element -> mapEntity(map, element.getPsi()));
    }else {
      file.accept(new PsiRecursiveElementWalkingVisitor() {
        @Override
        public void visitElement(PsiElement element) {
          // Each element is mapped before the pruning checks, so a class or function is recorded
          // even though its body is skipped.
          mapEntity(map, element);
          if (element instanceof PhpClass || element instanceof PhpDocComment || element instanceof Function) {
            return;
          } else if (element instanceof PhpExpression && !(isDefine(element))) {
            return;
          } else if (element instanceof Statement) {
            final PhpPsiElement firstChild = ((Statement) element).getFirstPsiChild();
            // For an assignment statement only the assigned variable is visited, so it is recorded
            // while the right-hand side is never walked.
            if (firstChild instanceof AssignmentExpression) {
              final PhpPsiElement variable = ((AssignmentExpression) firstChild).getVariable();
              if (variable != null) {
                visitElement(variable);
              }
              return;
            } else if ((!(element instanceof GroupStatement)) && (!(element instanceof ControlStatement))
              && (!(element instanceof PhpSwitch)) && (!(element instanceof Else))
              && (!(firstChild instanceof Constant))
              && (!PhpPsiUtil.isOfType(firstChild, PhpElementTypes.SILENCE_EXPRESSION))
              && (!PhpPsiUtil.isOfType(firstChild, PhpElementTypes.LOGICAL_EXPRESSION))
              && (!PhpPsiUtil.isOfType(firstChild, PhpElementTypes.LITERAL_LOGICAL_EXPRESSION))) {
              return;
            }
          }
          super.visitElement(element);
        }

        private boolean isDefine(PsiElement element) {
          // A define counts when it is the first child of a silence expression or the right
          // operand of a logical expression, as in "defined(X) or define(X, 1)".
          return ((PhpPsiUtil.isOfType(element, PhpElementTypes.SILENCE_EXPRESSION)) && (((PhpExpression) element).getFirstPsiChild() instanceof PhpDefine)) ||
              ((PhpPsiUtil.isOfType(element, PhpElementTypes.LOGICAL_EXPRESSION)) && (((BinaryExpression) element).getRightOperand() instanceof PhpDefine)) ||
              ((PhpPsiUtil.isOfType(element, PhpElementTypes.LITERAL_LOGICAL_EXPRESSION)) && (((BinaryExpression) element).getRightOperand() instanceof PhpDefine));
        }
      });
    }
    return Result.create(map, file);
  }

  final void mapEntity(MultiMap<String, PhpNamedElement> map, PsiElement element) {
    if (element instanceof PhpNamespace) {
      map.putValue(((PhpNamespace) element).getName(), (PhpNamedElement) element);
    } else if (element instanceof PhpUse) {
      // A use is keyed by its alias when present and by its own name otherwise, with the namespace
      // name as a prefix.
      String key = ((PhpUse) element).getAliasName();
      if (key == null) {
        key = ((PhpUse) element).getName();
      }
      map.putValue(((PhpUse) element).getNamespaceName() + key, (PhpNamedElement) element);
    } else if (element instanceof PhpClass) {
      map.putValue(((PhpClass) element).getFQN(), (PhpNamedElement) element);
    } else if (element instanceof Function && !(element instanceof Method) && !((Function) element).isClosure()) {
      map.putValue(((Function) element).getFQN(), (Function) element);
    } else if (element instanceof Variable) {
      map.putValue(((Variable) element).getName(), (Variable) element);
    } else if (element instanceof Constant) {
      map.putValue(((Constant) element).getFQN(), (Constant) element);
    }
  }
}
