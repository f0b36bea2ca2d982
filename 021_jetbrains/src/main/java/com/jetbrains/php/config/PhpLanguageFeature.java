/*
 * Defines a closed set of PHP language features, each carrying the localized message to show when
 * code uses a feature the selected language level lacks. Every message is resolved from PhpBundle
 * once, when the class initializes. PhpLanguageLevel stores these constants in per-level sets and
 * answers hasFeature by set membership.
 */
package com.jetbrains.php.config;

import com.jetbrains.php.PhpBundle;

import org.jetbrains.annotations.NotNull;

public final class PhpLanguageFeature {
  /**
   * Each constant is a distinct instance, and only the message differs between them.
   */
  public static final PhpLanguageFeature VAR_BREAK_ARGUMENT = new PhpLanguageFeature(PhpBundle
    .message("PhpLanguageFeature.var.break.argument.not.supported"));
  public static final PhpLanguageFeature VAR_CONTINUE_ARGUMENT = new PhpLanguageFeature(PhpBundle
    .message("PhpLanguageFeature.var.continue.not.supported"));

  public static final PhpLanguageFeature CALL_TIME_PASS_BY_REFERENCE = new PhpLanguageFeature(PhpBundle.message("PhpLanguageFeature.call.time.pass.by.reference.not.supported"));

  public static final PhpLanguageFeature TRAITS = new PhpLanguageFeature(PhpBundle.message("PhpLanguageFeature.traits.not.supported"));
  public static final PhpLanguageFeature SHORT_ARRAY_SYNTAX = new PhpLanguageFeature(PhpBundle.message("PhpLanguageFeature.short.array.syntax.not.supported"));
  public static final PhpLanguageFeature ARRAY_DEREFERENCING = new PhpLanguageFeature(PhpBundle.message("PhpLanguageFeature.array.dereferencing.not.supported"));
  public static final PhpLanguageFeature CLASS_MEMBER_ACCESS_ON_INSTANTIATION =
    new PhpLanguageFeature(PhpBundle.message("PhpLanguageFeature.class.member.access.on.instantiation.not.supported"));
  public static final PhpLanguageFeature THIS_IN_CLOSURE = new PhpLanguageFeature(PhpBundle.message("PhpLanguageFeature.this.in.closure.not.supported"));
  public static final PhpLanguageFeature BINARY_LITERAL = new PhpLanguageFeature(PhpBundle.message("PhpLanguageFeature.binary.literal.not.supported"));
  public static final PhpLanguageFeature LITERAL_IN_STATIC_CALL = new PhpLanguageFeature(PhpBundle.message("PhpLanguageFeature.literal.in.static.call.not.supported"));

  /**
   * Fixed at construction and returned unchanged by getNotSupportedErrorMessage.
   */
  @NotNull
  private final String myNotSupportedErrorMessage;

  /**
   * Private, so the static constants above are the only instances. Since equals and hashCode are
   * not overridden, set lookups in PhpLanguageLevel match by identity.
   */
  private PhpLanguageFeature(@NotNull final String notSupportedErrorMessage) {
    myNotSupportedErrorMessage = notSupportedErrorMessage;
  }

  @NotNull
  public String getNotSupportedErrorMessage() {
    return myNotSupportedErrorMessage;
  }
}
