/*
 * Injects PHP into Blade injection hosts. The visitor walks each host's subtree and asks every
 * element for injection infos. For INJECTABLE_TEMPLATE_HTML elements, the infos come from
 * ":"-prefixed attributes of "x-" tags in the template's HTML tree. Otherwise they come from the
 * element's own translatable info. All infos of one host go into a single PHP injection, which is
 * started on the first match and finished once after the walk.
 */
package com.jetbrains.php.blade.injection;

import com.intellij.codeInsight.daemon.impl.CollectHighlightsUtil;
import com.intellij.lang.injection.MultiHostInjector;
import com.intellij.lang.injection.MultiHostRegistrar;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;
import com.intellij.psi.XmlRecursiveElementVisitor;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.blade.html.BladeHTMLLanguage;
import com.jetbrains.php.blade.parser.BladeElementTypes;
import com.jetbrains.php.blade.psi.BladeFileImpl;
import com.jetbrains.php.blade.psi.BladePsiLanguageInjectionHost;
import com.jetbrains.php.blade.psi.BladeTranslatableElement;
import com.jetbrains.php.lang.PhpLanguage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BladeInjector implements MultiHostInjector, DumbAware {
  /**
   * The only host class the platform passes to getLanguagesToInject for this injector.
   */
  private static final List<? extends Class<? extends PsiElement>> ELEMENTS_TO_INJECT = List.of(BladePsiLanguageInjectionHost.class);

  @Override
  public void getLanguagesToInject(final @NotNull MultiHostRegistrar registrar, final @NotNull PsiElement context) {
    BladePsiLanguageInjectionHost bladeInjectionHost = ObjectUtils.tryCast(context, BladePsiLanguageInjectionHost.class);
    if (bladeInjectionHost == null) return;

    // Holds the registrar so the anonymous visitor can start the injection lazily. It stays empty
    // when no element matches, so no empty injection is begun.
    Ref<MultiHostRegistrar> injection = new Ref<>();
    // Hosts that are neither physical nor inside a BladeFileImpl get no injection.
    if (!(bladeInjectionHost.isPhysical() || bladeInjectionHost.getContainingFile() instanceof BladeFileImpl)) return;

    // The HTML tree of the same view provider, picked by language ID. It may be null, and then
    // attribute injections are skipped.
    PsiFile htmlFile = ContainerUtil.find(context.getContainingFile().getViewProvider().getAllFiles(), file -> BladeHTMLLanguage.INSTANCE.getID().equals(file.getLanguage().getID()));
    bladeInjectionHost.accept(new PsiRecursiveElementWalkingVisitor() {
      @Override
      public void visitElement(final @NotNull PsiElement element) {
        List<BladeInjectionInfo> injectionInfos = getInjectionInfos(element, htmlFile);
        // Only elements that yield nothing are descended into. Once an element yields infos its
        // children are not visited, so nested parts are not registered a second time.
        if (injectionInfos.isEmpty()) {
          super.visitElement(element);
          return;
        }

        if (injection.isNull()) {
          injection.set(registrar.startInjecting(PhpLanguage.INSTANCE));
        }

        for (BladeInjectionInfo injectionInfo : injectionInfos) {
          // Every info adds its range to the one shared registrar against the same host.
          injectionInfo.register(injection.get(), bladeInjectionHost, element, "");
        }
      }
    });

    // doneInjecting is paired with startInjecting and runs only if the walk started an injection.
    MultiHostRegistrar startedInjection = injection.get();
    if (startedInjection != null) {
      startedInjection.doneInjecting();
    }
  }

  /**
   * Attribute injections take precedence, and the element's translatable info is used only when
   * there are none.
   */
  private static List<BladeInjectionInfo> getInjectionInfos(final @NotNull PsiElement element, final @Nullable PsiFile htmlFile) {
    List<BladeInjectionInfo> elements = getAttributeInjections(element, htmlFile);
    if (!elements.isEmpty()) {
      return elements;
    }

    BladeTranslatableElement translatableElement = ObjectUtils.tryCast(element, BladeTranslatableElement.class);
    BladeInjectionInfo injectionInfo = translatableElement != null ? translatableElement.getInfo() : null;
    if (injectionInfo != null) {
      return List.of(injectionInfo);
    }

    return ContainerUtil.emptyList();
  }

  private static @NotNull List<BladeInjectionInfo> getAttributeInjections(final @NotNull PsiElement element, final @Nullable PsiFile htmlFile) {
    // Only INJECTABLE_TEMPLATE_HTML elements in a template with an HTML tree are searched.
    if (htmlFile == null || element.getNode().getElementType() != BladeElementTypes.INJECTABLE_TEMPLATE_HTML) return Collections.emptyList();

    int startBladeElement = element.getTextRange().getStartOffset();
    int endBladeElement = element.getTextRange().getEndOffset();
    // The smallest HTML element spanning the Blade element's range. Component tags are looked for
    // in its subtree.
    PsiElement parent = CollectHighlightsUtil.findCommonParent(htmlFile, startBladeElement, endBladeElement);
    if (parent == null) return Collections.emptyList();

    List<BladeInjectionInfo> injections = new ArrayList<>();
    parent.accept(new XmlRecursiveElementVisitor() {
      @Override
      public void visitXmlTag(final @NotNull XmlTag tag) {
        // Only values that lie wholly inside the Blade element are kept, since the injection
        // ranges are measured from that element's bounds.
        if (tag.getName().startsWith("x-")) {
          Arrays.stream(tag.getAttributes())
                .filter(attribute -> attribute.getName().startsWith(":"))
                .map(attribute -> attribute.getValueElement())
                .filter(Objects::nonNull)
                .filter(value -> element.getTextRange().contains(value.getTextRange()))
                .map(value -> new BladeInjectionInfo("<?php\n__phpstorm_set_attr(", "); ?>", BladeElementTypes.INJECTABLE_TEMPLATE_HTML) {
                  @Override
                  public int getBladePrefixLength() {
                    // This is the Blade text before the value plus one. For an element starting at
                    // 100 and a value starting at 110, it gives 11.
                    return value.getTextRange().getStartOffset() - startBladeElement + 1;
                  }

                  @Override
                  public int getBladeSuffixLength() {
                    // This is the Blade text after the value plus one. For an element ending at
                    // 150 and a value ending at 140, it gives 11.
                    return endBladeElement - value.getTextRange().getEndOffset() + 1;
                  }
                })
                .forEach(injections::add);
        }
        // Keeps descending, so components nested inside other tags are found too.
        super.visitXmlTag(tag);
      }
    });

    return injections;
  }

  @Override
  public @NotNull List<? extends Class<? extends PsiElement>> elementsToInjectIn() {
    return ELEMENTS_TO_INJECT;
  }
}
