package com.jetbrains.php.lang.parser;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

import java.util.function.Function;

/**
 * Builds chains of left associative binary expressions as left nested nodes. Once the nesting
 * reaches {@link #MAX_DEPTH}, the remaining operands are collected into a single node instead of
 * nesting further.
 */
public final class BinaryExpressionParsingHelper {
  /**
   * Maximum nesting depth of binary expression nodes built for one chain.
   */
  private static final int MAX_DEPTH = 300;

  /**
   * Parses one operand and, if the operator follows, wraps the chain as left nested nodes of
   * resultType. Returns the type of the last operand parsed, or EMPTY_INPUT when the first operand
   * is absent.
   */
  public static IElementType parseLeftAssociativeBinary(final PhpPsiBuilder builder,
                                                        final TokenSet operator,
                                                        final IElementType resultType,
                                                        final Function<PhpPsiBuilder, IElementType> rightPartParser,
                                                        final Function<PhpPsiBuilder, IElementType> rightSubPartParser) {
    PsiBuilder.Marker marker = builder.mark();
    IElementType result = rightPartParser.apply(builder);
    if (result != PhpElementTypes.EMPTY_INPUT) {
      if (builder.compareAndEat(operator)) {
        boolean ignorePrecede = false;
        int curDepth = 0;

        result = rightSubPartParser.apply(builder);
        marker.done(resultType);
        marker = marker.precede();
        curDepth++;

        while (builder.compareAndEat(operator)) {
          result = rightSubPartParser.apply(builder);
          if (!ignorePrecede) {
            // After more than MAX_DEPTH nested nodes, every further operand is folded into the
            // single node closed after the loop, so nesting stays bounded on very long chains.
            if (curDepth > MAX_DEPTH) {
              ignorePrecede = true;
            }
          }
          if (!ignorePrecede) {
            marker.done(resultType);
            marker = marker.precede();
            curDepth++;
          }
        }

        if (ignorePrecede) {
          marker.done(resultType);
          marker = marker.precede();
        }
      }
    }
    // The marker preceding the last finished node is always left open, so it is dropped rather
    // than done.
    marker.drop();
    return result;
  }
}
