package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import gnu.trove.TIntObjectHashMap;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Collections;

/**
 * The default values of a function's parameters, as matchers that tell whether an argument passes
 * that same value. Worked out from the parameters' own declarations.
 */
public final class PhpParametersDefaultValueMatchersIndex {
  private PhpParametersDefaultValueMatchersIndex() {
  }

  /**
   * A default value: {@link #getValue()} is its text, or for a constant the constant's signature.
   */
  public interface PhpParameterDefaultValueMatcher {
    boolean matches(@Nullable PsiElement value);

    @NotNull String getValue();
  }

  /**
   * A literal default value; an argument matches when its text is the same, whitespace aside
   * ({@code true}, {@code false} and {@code null} in any case).
   */
  public static class PhpParameterTextDefaultValueMatcher implements PhpParameterDefaultValueMatcher {
    private final String myValue;

    public PhpParameterTextDefaultValueMatcher(@NotNull String value) {
      myValue = normalize(value);
    }

    @Override
    public boolean matches(@Nullable PsiElement value) {
      return value != null && !(value instanceof PhpReference) && myValue.equals(normalize(value.getText()));
    }

    @Override
    public @NotNull String getValue() {
      return myValue;
    }

    private static String normalize(String text) {
      String result = text.replaceAll("\\s+", "");
      String lower = result.toLowerCase();
      return lower.equals("true") || lower.equals("false") || lower.equals("null") ? lower : result;
    }
  }

  /**
   * A default value that names a constant; an argument matches when it refers to the same constant.
   */
  public static class PhpParameterConstantDefaultValueMatcher implements PhpParameterDefaultValueMatcher {
    private final String mySignature;

    public PhpParameterConstantDefaultValueMatcher(@NotNull String signature) {
      mySignature = signature;
    }

    @Override
    public boolean matches(@Nullable PsiElement value) {
      return isConstantReference(value) && mySignature.equals(((PhpReference)value).getSignature());
    }

    @Override
    public @NotNull String getValue() {
      return mySignature;
    }
  }

  /**
   * The matcher for a default value, or null when there is none.
   */
  public static @Nullable PhpParameterDefaultValueMatcher createMatcher(@Nullable PsiElement defaultValue) {
    if (defaultValue == null) return null;
    if (isConstantReference(defaultValue)) {
      return new PhpParameterConstantDefaultValueMatcher(((PhpReference)defaultValue).getSignature());
    }
    return new PhpParameterTextDefaultValueMatcher(defaultValue.getText());
  }

  static @NotNull Collection<PhpParameterDefaultValueMatcher> matchersOf(@Nullable PsiElement defaultValue) {
    PhpParameterDefaultValueMatcher matcher = createMatcher(defaultValue);
    return matcher == null ? Collections.emptyList() : Collections.singletonList(matcher);
  }

  /**
   * Matchers by parameter position, for the parameters that have a default value.
   */
  public static @NotNull TIntObjectHashMap<PhpParameterDefaultValueMatcher> getParameterDefaultValuesMatchers(@NotNull Function function) {
    TIntObjectHashMap<PhpParameterDefaultValueMatcher> result = new TIntObjectHashMap<>();
    Parameter[] parameters = function.getParameters();
    for (int i = 0; i < parameters.length; i++) {
      PhpParameterDefaultValueMatcher matcher = createMatcher(parameters[i].getDefaultValue());
      if (matcher != null) {
        result.put(i, matcher);
      }
    }
    return result;
  }

  private static boolean isConstantReference(@Nullable PsiElement element) {
    return element instanceof ConstantReference || element instanceof ClassConstantReference;
  }
}
