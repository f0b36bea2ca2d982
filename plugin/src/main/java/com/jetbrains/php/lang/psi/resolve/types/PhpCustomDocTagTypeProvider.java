package com.jetbrains.php.lang.psi.resolve.types;

import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/**
 * The tool-specific doc tags (@psalm-var, @phpstan-param, ...) that give a type beside the standard tag.
 */
public final class PhpCustomDocTagTypeProvider {
  private static final String[] TOOL_PREFIXES = {"psalm", "phpstan"};

  private PhpCustomDocTagTypeProvider() {
  }

  public static @NotNull String getVarTag(@NotNull String toolPrefix) {
    return "@" + toolPrefix + "-var";
  }

  public static @NotNull String getParamTag(@NotNull String toolPrefix) {
    return "@" + toolPrefix + "-param";
  }

  /** The tags of the comment named by tagName for each tool prefix, in prefix order. */
  public static @NotNull Collection<PhpDocTag> getTypeFromCustomTag(@Nullable PhpDocComment comment,
                                                                    @NotNull Function<String, String> tagName) {
    if (comment == null) return Collections.emptyList();
    List<PhpDocTag> result = new ArrayList<>();
    for (String prefix : TOOL_PREFIXES) {
      Collections.addAll(result, comment.getTagElementsByName(tagName.apply(prefix)));
    }
    return result;
  }
}
