/*
 * Decides whether a PHP string literal gets SQL injected, by finding the method call whose
 * argument list holds it and resolving that call to a method of the JDatabaseQuery or
 * JDatabaseDriver class. The injection is only attempted while the project's Joomla support is
 * enabled. A literal qualifies when it is itself an argument of a supported JDatabaseQuery method,
 * or when it sits inside a quote, quoteName or qn call on JDatabaseDriver that is in turn an
 * argument of such a method. The public static helpers are also used by the query builder to
 * recognise the same calls.
 */
package com.jetbrains.php.joomla.injection;

import com.intellij.lang.Language;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.util.ArrayUtil;
import com.jetbrains.php.injection.PhpInjectorBase;
import com.jetbrains.php.joomla.settings.JoomlaDataService;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JDatabaseQueryInjector extends PhpInjectorBase {

  /**
   * Returns the SQL language or null. For example the literal in $query->select('a.*') is a direct
   * argument and qualifies, and so does '#__users' in $query->from($db->quoteName('#__users'))
   * through the driver branch.
   */
  @Nullable
  public Language getInjectedLanguage(@NotNull PsiElement context) {
    JoomlaDataService service = JoomlaDataService.getInstance(context.getProject());
    if (!service.isEnabled()) {
      return null;
    }
    if (context instanceof StringLiteralExpression) {
      MemberReference queryUsage = isInsideJDatabaseQueryUsage(context);
      if (queryUsage instanceof MethodReference) {
        // Identity comparison means only a literal passed directly as an argument qualifies; a
        // literal nested deeper, for example inside a concatenation, is not matched here.
        for (PsiElement parameter : ((MethodReference) queryUsage).getParameters()) {
          if (parameter == context) {
            // Language lookup by ID yields null when no language with the ID "SQL" is registered,
            // so the method then injects nothing.
            return Language.findLanguageByID("SQL");
          }
        }
      }
      else {
        // Reached when the literal is not inside a JDatabaseQuery call, which covers the case of a
        // literal wrapped in a driver call.
        MemberReference memberReference = isInsideJDatabaseDriverUsage(context);
        if (memberReference != null) {
          String name = memberReference.getName();
          // Searches upward from the driver call itself, so the JDatabaseQuery call found here is
          // the one whose argument list holds the quote call.
          queryUsage = isInsideJDatabaseQueryUsage(memberReference);
          if (queryUsage != null && name != null &&
              (name.equals("quote") || name.equals("quoteName") || name.equals("qn")) &&
              queryUsage instanceof MethodReference)
          {
            for (PsiElement parameter : ((MethodReference) queryUsage).getParameters()) {
              if (parameter == memberReference) {
                return Language.findLanguageByID("SQL");
              }
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * Returns the nearest method call enclosing the element's argument list, but only when that call
   * resolves to a method of JDatabaseDriver; otherwise null.
   */
  public static MethodReference isInsideJDatabaseDriverUsage(@NotNull PsiElement context) {
    ParameterList parameterList = PhpPsiUtil.getParentByCondition(context, ParameterList.INSTANCEOF);
    if (parameterList != null) {
      MemberReference memberReference = PhpPsiUtil.getParentByCondition(parameterList, MemberReference.INSTANCEOF);
      if (memberReference instanceof MethodReference && isDbDriverQuote((MethodReference)memberReference)) {
        return (MethodReference) memberReference;
      }
    }
    return null;
  }

    /**
     * True only when the call resolves to a Method whose containing class is named exactly
     * JDatabaseDriver; unresolvable calls and plain functions give false.
     */
    public static boolean isDbDriverQuote(MethodReference memberReference) {
        PsiReference memberReferenceReference = memberReference.getReference();
        if (memberReferenceReference != null) {
          PsiElement resolved = memberReferenceReference.resolve();
          if (resolved instanceof Method) {
            Method method = (Method) resolved;
            PhpClass phpClass = method.getContainingClass();
            if (phpClass != null && phpClass.getName().equals("JDatabaseDriver")) {
              return true;
            }
          }
        }
        return false;
    }

    /**
     * Like the driver lookup, but accepts the enclosing member reference only if it is a supported
     * JDatabaseQuery method call.
     */
    public static MemberReference isInsideJDatabaseQueryUsage(@NotNull PsiElement context) {
    ParameterList parameterList = PhpPsiUtil.getParentByCondition(context, ParameterList.INSTANCEOF);
    if (parameterList != null) {
      MemberReference memberReference = PhpPsiUtil.getParentByCondition(parameterList, MemberReference.INSTANCEOF);
      if (isQueryClassMethodReference(memberReference)) {
        return memberReference;
      }
    }
    return null;
  }

    /**
     * The class name must match JDatabaseQuery exactly, and the method name must not be in
     * NOT_SUPPORTED_METHODS.
     */
    public static boolean isQueryClassMethodReference(MemberReference memberReference) {
      if (memberReference instanceof MethodReference) {
        PsiReference memberReferenceReference = memberReference.getReference();
        if (memberReferenceReference != null) {
          PsiElement resolved = memberReferenceReference.resolve();
          if (resolved instanceof Method) {
            Method method = (Method) resolved;
            PhpClass phpClass = method.getContainingClass();
            if (phpClass != null && phpClass.getName().equals("JDatabaseQuery") && supported(method)) {
              return true;
            }
          }
        }
      }
      return false;
    }

    /**
     * Method names excluded from injection and from query analysis, compared case-sensitively by
     * ArrayUtil.contains.
     */
    public static final String[] NOT_SUPPORTED_METHODS = {"charLength", "castAsChar", "concatenate", "join", "extendWhere", "andWhere", "orWhere", "minute", "hour", "nullDate"};

    public static boolean supported(Method method) {
      return !ArrayUtil.contains(method.getName(), NOT_SUPPORTED_METHODS);
    }
}
