// Stand-in for the IntelliLang plugin's comment injector: a "language=ID" comment before a host injects that language into
// it, for each host that a registered language injection support is applicable to. The comment stands before the host or
// before an element that the host is the first host of (e.g. the statement that assigns the string).
package org.intellij.plugins.intelliLang.inject;

import com.intellij.lang.Language;
import com.intellij.lang.injection.MultiHostInjector;
import com.intellij.lang.injection.MultiHostRegistrar;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.NotNull;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommentLanguageInjector implements MultiHostInjector {
  private static final Pattern LANGUAGE = Pattern.compile("language=([\\w-]+)");

  @Override
  public void getLanguagesToInject(@NotNull MultiHostRegistrar registrar, @NotNull PsiElement context) {
    PsiLanguageInjectionHost host = (PsiLanguageInjectionHost)context;
    if (InjectorUtils.getActiveInjectionSupports().stream().noneMatch(support -> support.isApplicableTo(host))) return;
    for (PsiElement element = host; element != null && !(element instanceof PsiFile); element = element.getParent()) {
      PsiElement previous = element.getPrevSibling();
      while (previous instanceof PsiWhiteSpace) previous = previous.getPrevSibling();
      Matcher matcher = previous instanceof PsiComment ? LANGUAGE.matcher(previous.getText()) : null;
      Language language = matcher != null && matcher.find() ? InjectedLanguage.findLanguageById(matcher.group(1)) : null;
      if (language != null) {
        TextRange value = TextRange.from(ElementManipulators.getOffsetInElement(host), ElementManipulators.getValueText(host).length());
        registrar.startInjecting(language).addPlace(null, null, host, value).doneInjecting();
        return;
      }
      if (PsiTreeUtil.findChildOfType(element.getParent(), PsiLanguageInjectionHost.class) != host) return;
    }
  }

  @Override
  public @NotNull List<? extends Class<? extends PsiElement>> elementsToInjectIn() {
    return List.of(PsiLanguageInjectionHost.class);
  }
}
