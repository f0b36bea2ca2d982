/*
 * Injects SQL into PHP string literals passed to Joomla query-builder calls while Joomla support
 * is enabled for the project. doGetInjectedLanguage accepts a literal that is a direct argument of
 * a supported JDatabaseQuery method. It also accepts a literal passed to a JDatabaseDriver quote,
 * quoteName or qn call that is itself a direct argument of such a method. The helpers find the
 * enclosing call and resolve it to check which class declares the method. patchInjectionResult
 * then lets JoomlaInjectionInternalFragmentSubstProvider replace individual injected fragments.
 */
package com.jetbrains.php.joomla.injection;

import com.intellij.lang.Language;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.util.ArrayUtil;
import com.jetbrains.php.injection.PhpInjectionUtil;
import com.jetbrains.php.injection.PhpInjectorBase;
import com.jetbrains.php.joomla.settings.JoomlaDataService;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JDatabaseQueryInjector extends PhpInjectorBase {

  @Nullable
  @Override
  public Language doGetInjectedLanguage(@NotNull PsiElement context) {
    final JoomlaDataService service = JoomlaDataService.getInstance(context.getProject());
    if (!service.isEnabled()) return null;

    if (!(context instanceof StringLiteralExpression)) return null;

    final PhpDocComment comment = getDocComment(context);
    // A @lang tag in the doc comment leaves the language choice to that tag, so this injector
    // returns null.
    if (comment != null && comment.getTagElementsByName("@lang").length > 0) {
      return null;
    }

    // Only a MethodReference or null comes back, so the else branch covers literals that are not
    // inside a supported query call at all. A literal inside one, but not as a direct argument,
    // gets null without the driver path being tried.
    final MemberReference queryUsage = getJDatabaseQueryUsage(context);
    if (queryUsage instanceof MethodReference) {
      final PsiElement[] parameters = ((MethodReference)queryUsage).getParameters();
      for (PsiElement it : parameters) {
        // Identity comparison: a literal nested deeper inside an argument, for example within a
        // concatenation, is not itself a parameter and is rejected.
        if (it == context) {
          return Language.findLanguageByID("SQL");
        }
      }
    }
    else {
      // Example: in $query->where($db->quoteName('id')), the literal 'id' belongs to quoteName,
      // which resolves into JDatabaseDriver. That call is then found as a direct argument of
      // where, a supported JDatabaseQuery method, and SQL is returned.
      final MemberReference memberReference = getJDatabaseDriverUsage(context);
      if (memberReference == null) return null;
      final String name = memberReference.getName();
      final MemberReference queryUsage1 = getJDatabaseQueryUsage(memberReference);
      if (queryUsage1 != null && name != null) {
        if ((name.equals("quote") || name.equals("quoteName") || name.equals("qn")) && queryUsage1 instanceof MethodReference) {
          final PsiElement[] parameters = ((MethodReference)queryUsage1).getParameters();
          for (PsiElement it : parameters) {
            if (it == memberReference) {
              return Language.findLanguageByID("SQL");
            }
          }
        }
      }
    }

    return null;
  }

  @Nullable
  public static MethodReference getJDatabaseDriverUsage(@NotNull PsiElement context) {
    final ParameterList parameterList = (ParameterList)PhpPsiUtil.getParentByCondition(context, ParameterList.INSTANCEOF);

    if (parameterList != null ) {
      final MemberReference memberReference = (MemberReference)PhpPsiUtil.getParentByCondition(parameterList, MemberReference.INSTANCEOF);
      if (memberReference instanceof MethodReference && isDbDriverQuote((MethodReference)memberReference)) {
        return (MethodReference)memberReference;
      }
    }

    return null;
  }

  public static boolean isDbDriverQuote(MethodReference memberReference) {
    final PsiReference memberReferenceReference = memberReference.getReference();
    if (memberReferenceReference != null) {
      final PsiElement resolved = memberReferenceReference.resolve();
      if (resolved instanceof Method) {
        final Method method = (Method)resolved;
        final PhpClass phpClass = method.getContainingClass();
        // The name comes from the class containing the resolved method, so a method that resolves
        // into a class with another name does not match.
        if (phpClass != null && phpClass.getName().equals("JDatabaseDriver")) {
          return true;
        }
      }
    }
    return false;
  }

  @Nullable
  public static MemberReference getJDatabaseQueryUsage(@NotNull PsiElement context) {
    final ParameterList parameterList = (ParameterList)PhpPsiUtil.getParentByCondition(context, ParameterList.INSTANCEOF);

    if (parameterList != null ) {
      final MemberReference memberReference = (MemberReference)PhpPsiUtil.getParentByCondition(parameterList, MemberReference.INSTANCEOF);
      if (isQueryClassMethodReference(memberReference)) {
        return memberReference;
      }
    }

    return null;
  }

  /**
   * Requires a method call, not a field or constant reference, that resolves to a JDatabaseQuery
   * method whose name passes supported.
   */
  public static boolean isQueryClassMethodReference(MemberReference memberReference) {
    if (memberReference instanceof MethodReference) {
      final PsiReference memberReferenceReference = memberReference.getReference();
      if (memberReferenceReference != null) {
        final PsiElement resolved = memberReferenceReference.resolve();
        if (resolved instanceof Method) {
          final Method method = (Method)resolved;
          final PhpClass phpClass = method.getContainingClass();
          if (phpClass != null && phpClass.getName().equals("JDatabaseQuery") && supported(method)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  @SuppressWarnings("Duplicates")
  @Nullable
  @Override
  protected PhpInjectionUtil.InjectionResult patchInjectionResult(@NotNull PhpInjectionUtil.InjectionResult result) {
    Language language = result.getLanguage();
    // Each injection info is replaced by the provider's substitutions when these are non-empty,
    // and kept as is otherwise. The injected flag, the unparsable-fragment flag and the language
    // are copied unchanged.
    List<PhpInjectionUtil.PhpInjectionInfo> fragmentsSubstitutions = result.getInjectionInfos().stream()
      .flatMap(info -> substitute(info, language))
      .collect(Collectors.toList());


    return new PhpInjectionUtil.InjectionResult(result.isInjected(), fragmentsSubstitutions, result.containsUnparsableFragment(),
                                                           language);
  }

  private static Stream<PhpInjectionUtil.PhpInjectionInfo> substitute(PhpInjectionUtil.PhpInjectionInfo info, Language language) {
    Collection<PhpInjectionUtil.PhpInjectionInfo> substitutions = JoomlaInjectionInternalFragmentSubstProvider.getInternalFragmentsSubstitutions(info, language);

    if (substitutions != null && !substitutions.isEmpty()) {
      return substitutions.stream();
    }

    return Stream.of(info);
  }

  /**
   * Compared in lower case, so leftJoin or LEFTJOIN both match leftjoin and get no SQL injection,
   * while where or select stay supported.
   */
  public static final String[] NOT_SUPPORTED_METHODS = new String[]{"charlength", "castaschar", "concatenate", "join", "leftjoin", "rightjoin", "innerjoin", "extendwhere", "andwhere", "orwhere", "minute", "hour", "nulldate"};
  public static boolean supported(Method method) {
    return !ArrayUtil.contains(StringUtil.toLowerCase(method.getName()), NOT_SUPPORTED_METHODS);
  }
}
