/*
 * Parses a whole PHP code fragment by running the top-level Program parser through a project-bound
 * PhpPsiBuilder between the opening and closing of a root marker, so every node it builds ends up
 * under the given root.
 */
package com.jetbrains.php.lang.parser;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.parser.parsing.Program;

import org.jetbrains.annotations.NotNull;

public class PhpCodeFragmentParser implements PsiParser {
  @Override
  @NotNull
  public ASTNode parse(@NotNull IElementType root, @NotNull PsiBuilder builder) {
    PhpPsiBuilder b = new PhpPsiBuilder(builder.getProject(), builder);

    final PsiBuilder.Marker rootMarker = b.mark();

    Program.parse(b);

    rootMarker.done(root);

    return b.getTreeBuilt();
  }
}
