/*
 * Lets the PHP class alias index treat JLoader::registerAlias calls as class alias declarations.
 * The search string narrows the candidate calls, and isClassAliasDeclaration confirms a JLoader
 * method call with two or three arguments. The first argument gives the alias name and the second
 * gives the original class. getNameNode and setName find and rewrite the alias string literal, so
 * renaming the alias updates the call.
 */
package com.jetbrains.php.joomla.aliases;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.classAlias.PhpClassAliasProvider;
import com.jetbrains.php.lang.classAlias.PhpClassAliasProviderImpl;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.parsing.expressions.StaticScalar;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.impl.PhpDefineImpl;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RegisterAliasProviderImpl implements PhpClassAliasProvider {

  @Override
  public CharSequence getSearchString() {
    return "JLoader::registerAlias";
  }

  @Override
  public boolean isClassAliasDeclaration(@NotNull FunctionReference methodReference) {
    // Plain function calls are rejected, because only method references carry a class qualifier to
    // check.
    if (!(methodReference instanceof MethodReference)) return false;

    int length = methodReference.getParameters().length;
    // Alias and original are read from the first two arguments. A third argument is allowed, but
    // it is not read here.
    if (length != 2 && length != 3) return false;

    PhpExpression classReference = ((MethodReference)methodReference).getClassReference();
    if (classReference != null) {
      String classRefName = classReference.getName();
      String refName = methodReference.getName();
      // Both names are compared case-insensitively, as PHP treats class and method names.
      return classRefName != null &&
             classRefName.equalsIgnoreCase("JLoader") &&
             refName != null &&
             refName.equalsIgnoreCase("registerAlias");
    }

    return false;
  }

  @Override
  public int getVersion() {
    return 0;
  }

  @Nullable
  @Override
  public String getAliasFqn(@NotNull FunctionReference reference) {
    return PhpClassAliasProviderImpl.extractFqn(reference.getParameters()[0]);
  }

  @Nullable
  @Override
  public String getOriginalFqn(@NotNull FunctionReference reference) {
    return PhpClassAliasProviderImpl.extractFqn(reference.getParameters()[1]);
  }

  @Nullable
  @Override
  public ASTNode getNameNode(@NotNull FunctionReference reference) {
    PsiElement[] parameters = reference.getParameters();
    if (parameters.length > 1) {
      // The name node is the string body of the last operand collected from the first argument.
      // The method returns null when there are no operands or the last operand has no string body.
      List<PsiElement> operands = PhpDefineImpl.collectOperands(parameters[0]);
      PsiElement lastOperand = ContainerUtil.getLastItem(operands);
      if (lastOperand != null) {
        return lastOperand.getNode().findChildByType(StaticScalar.STRING_BODY);
      }
    }

    return null;
  }

  @Override
  public void setName(@NotNull ASTNode nameNode, @NotNull String newName, @NotNull Project project) {
    // Keeps the quoting style: a single-quoted literal stays single-quoted, and any other literal
    // is rebuilt with double quotes.
    final char quote = PhpPsiUtil.isOfType(nameNode, PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE) ? '\'' : '"';
    final PsiElement constantReference =
      PhpPsiElementFactory.createFromText(project, nameNode.getElementType(), quote + newName + quote);

    nameNode.getTreeParent().replaceChild(nameNode, constantReference.getNode());
  }
}
