package com.jetbrains.php.blade.injection;

import com.intellij.lexer.LayeredLexer;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.blade.lexer.BladeCustomizedLexer;
import com.jetbrains.php.blade.psi.BladeTokenTypes;
import com.jetbrains.php.lang.lexer.PhpCodeFragmentLexer;

import org.jetbrains.annotations.Nullable;

/**
 * The highlighting lexer of Blade files: the project's Blade lexer, with the PHP code inside echo
 * blocks, directive parameters and @php blocks lexed again as PHP, so it gets PHP colors.
 */
public class BladeInjectingLexer extends LayeredLexer {
  public BladeInjectingLexer(@Nullable Project project) {
    super(BladeCustomizedLexer.newInstance(project));
    registerLayer(new PhpCodeFragmentLexer(),
                  BladeTokenTypes.TEXT_BLOCK_CONTENT, BladeTokenTypes.ESCAPED_TEXT_BLOCK_CONTENT, BladeTokenTypes.RAW_TEXT_BLOCK_CONTENT,
                  BladeTokenTypes.DIRECTIVE_PARAMETER_CONTENT, BladeTokenTypes.PHP_DIRECTIVE_CONTENT);
  }
}
