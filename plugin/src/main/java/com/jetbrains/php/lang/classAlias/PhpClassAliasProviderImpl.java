/*
 * Recognizes PHP class_alias calls and reads the original and alias FQNs from their first two
 * arguments, accepting string literals or ::class constants. isClassAliasDeclaration is the gate:
 * getAliasFqn and getOriginalFqn index the parameter array directly and assume at least two
 * arguments. getNameNode and setName together support renaming by locating the alias string body
 * and swapping it for a freshly parsed one.
 */
package com.jetbrains.php.lang.classAlias;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.parsing.expressions.StaticScalar;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.impl.PhpDefineImpl;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 *  <code>class_alias</code> function is defined as
 *  <pre><code>
 *  bool class_alias ( string $original , string $alias [, bool $autoload = true ] )
 *  </code></pre>
 *  So basically declaration of such alias means we have MAYBE tuple of (string, string) as call parameters.
 *  <p>Consider it as <b>MAYBE</b> and not a clear fact as these strings may potentially come from other functions
 *  (<code>str_repeat</code>, <code>ucfirst</code>, etc.) or any other constant with string value.
 */
public class PhpClassAliasProviderImpl implements PhpClassAliasProvider {

    @Override
    public int getVersion() {
        return 0;
    }

    @Override
    public CharSequence getSearchString() {
        return "class_alias";
    }

    @Override
    public boolean isClassAliasDeclaration(@NotNull FunctionReference reference) {
        final PsiElement[] parameters = reference.getParameters();
        final int length = parameters.length;
        // Argument count is checked before the name; optional third argument is the autoload flag.
        if (length != 2 && length != 3) {
            return false;
        }

        if (!"class_alias".equals(reference.getName())) {
            return false;
        }

        // Both names must be statically readable, so a call such as class_alias($x, 'B') is
        // rejected.
        return extractFqn(parameters[0]) != null && extractFqn(parameters[1]) != null;
    }

    @Override
    public @Nullable String getAliasFqn(@NotNull FunctionReference reference) {
        return extractFqn(reference.getParameters()[1]);
    }

    @Override
    public @Nullable String getOriginalFqn(@NotNull FunctionReference reference) {
        return extractFqn(reference.getParameters()[0]);
    }

    public static @Nullable String extractFqn(@NotNull PsiElement parameter) {
        if (parameter instanceof StringLiteralExpression) {
            // A literal with no string-body child, such as an empty string, falls through to null.
            final PsiElement stringBody = PhpPsiUtil.getChildOfType(parameter, StaticScalar.STRING_BODY);
            if (stringBody != null) {
                String name = stringBody.getText();
                name = StringUtil.unquoteString(name);
                name = StringUtil.trimStart(name, "PS_UNRESERVE_PREFIX_");
                // Doubled backslashes collapse to one: 'Foo\\Bar' becomes Foo\Bar before
                // PhpLangUtil.toFQN normalizes it.
                name = StringUtil.replace(name, "\\\\", "\\");
                return PhpLangUtil.toFQN(name);
            }
        }

        else if (parameter instanceof ClassConstantReference) {
            ClassConstantReference constant = (ClassConstantReference)parameter;
            // Compared case-insensitively because PHP accepts Foo::CLASS as well as Foo::class;
            // the FQN then comes from the class reference.
            if ("class".equalsIgnoreCase(constant.getName())) {
                final PhpExpression reference = constant.getClassReference();
                if (reference instanceof ClassReference) {
                    return ((ClassReference)reference).getFQN();
                }
            }
        }

        return null;
    }

    @Override
    public @Nullable ASTNode getNameNode(@NotNull FunctionReference reference) {
        final PsiElement[] parameters = reference.getParameters();
        if (parameters.length > 1) {
            // The alias argument is split by PhpDefineImpl.collectOperands and only its last
            // operand's string body is the rename target; null if that operand has none.
            final List<PsiElement> operands = PhpDefineImpl.collectOperands(parameters[1]);
            final PsiElement lastOperand = ContainerUtil.getLastItem(operands);
            if (lastOperand != null) {
                return lastOperand.getNode().findChildByType(StaticScalar.STRING_BODY);
            }
        }

        return null;
    }

    @Override
    public void setName(@NotNull ASTNode nameNode, @NotNull String newName, @NotNull Project project) {
        // keeping the quote style of the original literal
        final char s = PhpPsiUtil.isOfType(nameNode, PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE) ? '\'' : '"';
        // newName is inserted between the quotes as given, with no escaping applied.
        PsiElement constantReference = PhpPsiElementFactory.createFromText(project, nameNode.getElementType(), s + newName + s);
        nameNode.getTreeParent().replaceChild(nameNode, constantReference.getNode());
    }
}
