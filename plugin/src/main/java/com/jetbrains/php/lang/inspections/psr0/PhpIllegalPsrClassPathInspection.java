/*
 * Checks that a PHP file's namespace and main class fit the namespaces that
 * PhpNamespaceByPsrProvider suggests for its directory. Top-level code is checked in visitPhpFile
 * with an empty namespace, and each namespace block in visitPhpNamespace with its own FQN. Both
 * pick one main class through findMainClass and pass it to processClass. processClass flags the
 * namespace when it is not among the suggestions. When the namespace is accepted, it flags the
 * class name if the class name differs from the file name.
 */
package com.jetbrains.php.lang.inspections.psr0;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.roots.PhpNamespaceByPsrProvider;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpIllegalPsrClassPathInspection extends PhpInspection {

	@NotNull
	@Override
	public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
		return new PhpElementVisitor() {
			@Override
			public void visitPhpFile(PhpFile file) {
                PhpClass clazz = findMainClass(FileUtil.getNameWithoutExtension(file.getName()), file);
                if (clazz != null) {
                    PsiElement identifier = clazz.getNameIdentifier();
                    // At file level there is no namespace name, so the class name serves as the
                    // anchor for a namespace problem.
                    if (identifier != null) processClass(clazz, clazz.getContainingFile(), "", identifier);
                }
            }

			@Override
            public void visitPhpNamespace(PhpNamespace namespace) {
				PsiFile file = namespace.getContainingFile();
				PhpClass clazz = findMainClass(FileUtil.getNameWithoutExtension(file.getName()), namespace);
				if (clazz == null) return;
				PsiElement identifier = namespace.getNameIdentifier();
				if (identifier == null) {
					// An unnamed block such as "namespace { }" has no name identifier, so the
					// namespace keyword carries the problem.
					identifier = PhpPsiUtil.getChildOfType(namespace, PhpTokenTypes.kwNAMESPACE);
				}
				if (identifier != null) {
					// A null FQN becomes the empty string, the same as top-level code.
					processClass(clazz, file, StringUtil.notNullize(namespace.getFQN()), identifier);
				}
			}

            @Nullable
            private PhpClass findMainClass(@Nullable String fileName, @Nullable PsiElement root) {
                // Classes inside a braced group are searched there; otherwise the root's direct
                // children are searched.
                PsiElement group = PhpPsiUtil.getChildByCondition(root, GroupStatement.INSTANCEOF);
                List<PhpClass> classes = PhpPsiUtil.getChildren(group == null ? root : group, PhpClass.INSTANCEOF);
                if (classes != null && !classes.isEmpty()) {
                    for (PhpClass clazz : classes) {
                        // The match ignores case, but processClass compares case-sensitively; for
                        // "user.php" holding Helper and User, User is chosen and then flagged
                        // because "user" differs from "User".
                        if (PhpLangUtil.equalsIgnoreCase(clazz.getNameCS(), fileName)) {
                            return clazz;
                        }
                    }
                    // With no name match, the first class stands in as the main class.
                    return classes.iterator().next();
                }
                return null;
            }

            private void processClass(@NotNull PhpClass clazz, @NotNull PsiFile file, @NotNull String namespace,
                                      @Nullable PsiElement namespaceIdentifier) {
                PsiDirectory directory = file.getContainingDirectory();
                // A file with no containing directory cannot be checked.
                if (directory == null) return;
                List<String> namespaces = PhpNamespaceByPsrProvider.INSTANCE.suggestNamespaces(directory);
                // With no suggested namespaces there is nothing to compare against, so nothing is
                // reported.
                if (namespaces.isEmpty()) return;
                if (namespaces.contains(PhpLangUtil.toPresentableFQN(namespace))) {
                    String fileName = FileUtil.getNameWithoutExtension(file.getName());
                    if (!PhpLangUtil.equals(fileName, clazz.getNameCS())) {
                        PsiElement element = clazz.getNameIdentifier();
                        if (element != null) {
                            holder.registerProblem(element, PhpBundle.message("inspection.illegal.psr.class.path.class.is.not.matched.to.psr0"));
                        }
                    }
                }
                else {
                    if (namespaceIdentifier != null) {
                        holder.registerProblem(namespaceIdentifier, PhpBundle.message("inspection.illegal.psr.class.path.namespace.name.is.not.matched.to.psr0"));
                    }
                }
            }
		};
	}

}
