/*
 * Tells the platform's find-usages feature which PHP elements can be searched and how to label
 * them in dialogs and result trees. canFindUsagesFor accepts a fixed set of element kinds that
 * carry a non-empty name. getType gives a kind label, getDescriptiveName a short name or
 * presentable qualified name, getNodeText the plain name, and getHelpId a help topic. The words
 * scanner is built on first request and kept for the life of the provider instance.
 */
package com.jetbrains.php.lang.findUsages;

import com.intellij.lang.cacheBuilder.WordsScanner;
import com.intellij.lang.findUsages.FindUsagesProvider;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpGotoLabel;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.Variable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpFindUsagesProvider implements FindUsagesProvider {

  /**
   * Null until the first getWordsScanner call, then reused for every later call on this instance.
   */
  private WordsScanner wordsScanner;

  @Override
  @Nullable
  public WordsScanner getWordsScanner() {
    if (wordsScanner == null) {
      wordsScanner = new PhpWordsScanner();
    }
    return wordsScanner;
  }

  @Override
  public boolean canFindUsagesFor(@NotNull PsiElement psiElement) {
    // The cast to PhpNamedElement runs only after one instanceof test passed, because &&
    // short-circuits. A null or empty name fails StringUtil.isNotEmpty, so for example an unnamed
    // element of an accepted kind is not offered for search.
    return (psiElement instanceof PhpClass || psiElement instanceof Method || psiElement instanceof Function ||
      psiElement instanceof Field || psiElement instanceof Parameter || psiElement instanceof Constant ||
      psiElement instanceof PhpUse || psiElement instanceof PhpDocVariable || psiElement instanceof PhpNamespace ||
      psiElement instanceof Variable || psiElement instanceof PhpGotoLabel) &&
      StringUtil.isNotEmpty(((PhpNamedElement) psiElement).getName());
  }

  @Nullable
  @Override
  public String getHelpId(@NotNull PsiElement element) {
    // Parameters share the variable help topic; any kind not tested here, such as Function or
    // Field, falls through to the generic topic.
    if ((element instanceof Variable) || (element instanceof PhpDocVariable) || element instanceof Parameter) {
      return "reference.dialogs.findUsages.variable";
    }
    if (element instanceof PhpClass) {
      return "reference.dialogs.findUsages.class";
    }
    if (element instanceof Method) {
      return "reference.dialogs.findUsages.method";
    }
    return "reference.dialogs.findUsages.other";
  }

  @NotNull
  @Override
  public String getType(@NotNull PsiElement element) {
    // The tests run in order and the first match wins, so Method is checked before Function and
    // gets "Method" even if it also matches Function.
    if ((element instanceof Variable) || (element instanceof PhpDocVariable)) {
      return "Variable";
    }
    if (element instanceof Parameter) {
      return "Parameter";
    }
    if (element instanceof PhpClass) {
      return ((PhpClass) element).isInterface() ? "Interface" : "Class";
    }
    if (element instanceof Method) {
      return "Method";
    }
    if (element instanceof Function) {
      return "Function";
    }
    if (element instanceof Field) {
      // A Field flagged as a constant is labelled "Class constant"; any other Field is labelled
      // "Field".
      return ((Field) element).isConstant() ? "Class constant" : "Field";
    }
    if (element instanceof Constant) {
      return "Constant";
    }
    if (element instanceof PhpUse) {
      return "Alias";
    }
    if (element instanceof PhpNamespace) {
      return "Namespace";
    }
    if (element instanceof PhpGotoLabel) {
      return "Label";
    }
    // Kinds without a label, PhpFile included, get an empty string rather than null, as @NotNull
    // requires.
    return "";
  }

  @NotNull
  @Override
  public String getDescriptiveName(@NotNull PsiElement element) {
    if (element instanceof Parameter) {
      return StringUtil.notNullize(((Parameter) element).getName());
    }
    // Class members get their short name, while classes and namespaces below get a presentable
    // FQN, since their bare name alone would be ambiguous.
    if (element instanceof PhpClassMember) {
      return StringUtil.notNullize(((PhpClassMember) element).getName());
    }
    if (element instanceof Variable) {
      return StringUtil.notNullize(((Variable) element).getName());
    }
    if (element instanceof Constant) {
      return StringUtil.notNullize(((Constant) element).getName());
    }
    if (element instanceof PhpClass) {
      return PhpLangUtil.toPresentableFQN(StringUtil.notNullize(((PhpClass) element).getFQN()));
    }
    if (element instanceof Function) {
      return StringUtil.notNullize(((Function) element).getName());
    }
    if (element instanceof PhpNamespace) {
      return PhpLangUtil.toPresentableFQN(StringUtil.notNullize(((PhpNamespace) element).getFQN()));
    }
    if (element instanceof PhpGotoLabel) {
      return StringUtil.notNullize(((PhpGotoLabel) element).getName());
    }
    // Fallback for any other named PHP element: its raw FQN, or "" when the FQN is null.
    if (element instanceof PhpNamedElement) {
      String name = ((PhpNamedElement) element).getFQN();
      return name != null ? name : "";
    }
    // A PHP file is reported by its file name.
    if (element instanceof PhpFile) {
      String name = ((PhpFile) element).getName();
      return name;
    }
    return "";
  }

  @NotNull
  @Override
  public String getNodeText(@NotNull PsiElement element, boolean useFullName) {
    // useFullName is ignored; the node always shows the short name, or "" when it is null.
    if (element instanceof PhpNamedElement) {
      String s = ((PhpNamedElement) element).getName();
      return s != null ? s : "";
    }
    return "";
  }
}
