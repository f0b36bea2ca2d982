/*
 * Connects the platform PsiBuilder to the PHP grammar by wrapping it in PhpPsiBuilder. parse
 * builds a whole file from Program.parse under the given root. parseBlockDeep parses one block
 * and, when parsing throws PhpParserException, replaces the partial tree with a root holding a
 * single EMPTY_INPUT element over all remaining tokens.
 */
package com.jetbrains.php.lang.parser;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.parser.parsing.Program;
import com.jetbrains.php.lang.parser.parsing.StatementList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.VisibleForTesting;

public class PhpPsiParser implements PsiParser {
  @NotNull private final Project myProject;

  public PhpPsiParser(@NotNull Project project) {
    myProject = project;
  }

  @Override
  @NotNull
  public ASTNode parse(@NotNull IElementType root, @NotNull PsiBuilder builder) {
    final PhpPsiBuilder b = new PhpPsiBuilder(myProject, builder);

    // The root marker is opened before any parsing so that it spans every token.
    final PsiBuilder.Marker mark = b.mark();
    Program.parse(b);
    mark.done(root);

    return b.getTreeBuilt();
  }

  @NotNull
  public static ASTNode parseBlockDeep(final Project project, @NotNull IElementType root, @NotNull PsiBuilder builder) {
    final PhpPsiBuilder b = new PhpPsiBuilder(project, builder);

    PsiBuilder.Marker mark = b.mark();
    try {
      StatementList.parseBlockDeep(b);
      mark.done(root);
    }
    // on a parser failure the whole block is skipped and covered by an empty element
    catch (PhpParserException e) {
      // Discards the partial tree and resets the position, after which fresh markers are opened.
      mark.rollbackTo();
      mark = b.mark();
      PsiBuilder.Marker blockMark = b.mark();

      // Advancing the raw builder to end of input puts every token under the EMPTY_INPUT element.
      while (!builder.eof()) {
        builder.advanceLexer();
      }
      blockMark.done(PhpElementTypes.EMPTY_INPUT);
      mark.done(root);
    }

    return b.getTreeBuilt();
  }

  @VisibleForTesting
  public static final Key<Integer> ADVANCEMENT_COUNT = Key.create("php.test.advancement.count");
}
