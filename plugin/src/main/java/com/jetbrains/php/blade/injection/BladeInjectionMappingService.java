/*
 * Holds, per project, the table that says how each Blade construct is wrapped in PHP text so that
 * its content can be analysed as PHP. Echo blocks, @php blocks and PHP fragments are keyed by
 * element type. Directives with a parameter are keyed by name. Closing directives and
 * parameterless continuing ones are keyed by element type in a separate map. The two getInfo
 * methods choose one of these maps from the element kind, and getDirectiveInfos lays contributor
 * directives over the name map. The name map and six echo delimiters are saved through BladeState
 * and InjectionData: loadState applies saved state quietly, while resetFormState and
 * resetToDefaults compare old and new values and reparse every Blade file in the background when
 * they differ.
 */
package com.jetbrains.php.blade.injection;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.search.FileTypeIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.tree.IElementType;
import com.intellij.ui.AppUIUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.SortedList;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Tag;
import com.intellij.util.xmlb.annotations.XCollection;
import com.jetbrains.php.blade.BladeBundle;
import com.jetbrains.php.blade.BladeFileType;
import com.jetbrains.php.blade.lang.BladeDirectiveContributor;
import com.jetbrains.php.blade.parser.BladeElementTypes;
import com.jetbrains.php.blade.psi.BladeDirectiveElementType;
import com.jetbrains.php.blade.psi.BladePsiDirective;
import com.jetbrains.php.blade.psi.BladeTokenSets;
import com.jetbrains.php.blade.psi.BladeTokenTypes;
import com.jetbrains.php.blade.psi.BladeTranslatableElement;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stored under the component name BladeInjectionConfiguration in blade.xml; the platform calls
 * getState to save and loadState after reading.
 */
@State(name = "BladeInjectionConfiguration", storages = @Storage("blade.xml"))
public class BladeInjectionMappingService implements PersistentStateComponent<BladeInjectionMappingService.BladeState> {

  /**
   * Shared instance with no project, returned when getInstance gets null and used as the source of
   * defaults, since BladeState's no-arg constructor copies its name map and delimiters. Its
   * loadState does nothing, so saved settings never reach it, and its reparseBladeFiles does
   * nothing because it has no project.
   */
  private static final BladeInjectionMappingService DEFAULT_INSTANCE = new BladeInjectionMappingService(null) {
    @Override
    public void loadState(@NotNull final BladeState state) {
      //prevent state loading
    }
  };

  /**
   * A null project gives the shared default instance; otherwise the project-level service, which
   * the platform creates and fills from its stored state.
   */
  public static BladeInjectionMappingService getInstance(@Nullable Project project) {
    if (project == null) {
      return DEFAULT_INSTANCE;
    }
    else {
      return project.getService(BladeInjectionMappingService.class);
    }
  }

  /**
   * Null only for the shared default instance; contributors are then asked for directives with a
   * null project.
   */
  @Nullable
  private final Project myProject;
  /**
   * True while no custom state has been applied; getState then writes fresh defaults instead of
   * this instance's table, and doApplyState counts a flip of this flag as a change.
   */
  private boolean isDefault = true;
  /**
   * Directive name, as returned by getText, mapped to its injection info; a null value marks a
   * known directive whose parameter is not injected. This is the only one of the three maps that
   * is saved in the state.
   */
  private final Map<String, BladeInjectionInfo> myInfos;
  private final Map<IElementType, BladeInjectionInfo> myNonDirectiveInfos;
  private final Map<IElementType, BladeInjectionInfo> myClosingDirectiveInfos;


  /**
   * Current echo delimiters. The anonymous infos below read them on each call, and doApplyState
   * replaces them, possibly with null when a state lacks a value.
   */
  private String myTextBlockStart = "{{";
  private String myTextBlockEnd = "}}";
  private String myRawTextBlockStart = "{!!";
  private String myRawTextBlockEnd = "!!}";
  private String myEscapedTextBlockStart = "{{{";
  private String myEscapedTextBlockEnd = "}}}";

  public BladeInjectionMappingService(@Nullable Project project) {
    myNonDirectiveInfos = new HashMap<>();
    // The content ' $x ' of '{{ $x }}' becomes '<?php\necho e( $x ); ?>'. The Blade-side lengths
    // come from this instance's current delimiter fields, so '{{' gives 2 and a null delimiter
    // gives 0.
    myNonDirectiveInfos.put(BladeElementTypes.TEXT_BLOCK, new BladeInjectionInfo("<?php\necho e(", "); ?>", BladeTokenTypes.TEXT_BLOCK_CONTENT) {
      @Override
      public int getBladePrefixLength() {
        String delimiter = myTextBlockStart;
        return delimiter == null ? 0 : delimiter.length();
      }

      @Override
      public int getBladeSuffixLength() {
        String delimiter = myTextBlockEnd;
        return delimiter == null ? 0 : delimiter.length();
      }
    }); // '{{' '}}'
    // The triple-brace form uses the same PHP wrapping as '{{' and differs only in its delimiter
    // lengths, 3 each by default.
    myNonDirectiveInfos.put(BladeElementTypes.ESCAPED_TEXT_BLOCK, new BladeInjectionInfo("<?php\necho e(", "); ?>", BladeTokenTypes.ESCAPED_TEXT_BLOCK_CONTENT) {
      @Override
      public int getBladePrefixLength() {
        String delimiter = myEscapedTextBlockStart;
        return delimiter == null ? 0 : delimiter.length();
      }

      @Override
      public int getBladeSuffixLength() {
        String delimiter = myEscapedTextBlockEnd;
        return delimiter == null ? 0 : delimiter.length();
      }
    }); // '{{{' '}}}'
    // Raw echo leaves out e(), so the content of '{!! $html !!}' is echoed as is; the lengths read
    // the raw delimiter fields, 3 by default.
    myNonDirectiveInfos.put(BladeElementTypes.RAW_TEXT_BLOCK, new BladeInjectionInfo("<?php\necho ", "; ?>", BladeTokenTypes.RAW_TEXT_BLOCK_CONTENT) {
      @Override
      public int getBladePrefixLength() {
        String delimiter = myRawTextBlockStart;
        return delimiter == null ? 0 : delimiter.length();
      }

      @Override
      public int getBladeSuffixLength() {
        String delimiter = myRawTextBlockEnd;
        return delimiter == null ? 0 : delimiter.length();
      }
    }); //'{!!'  '!!}'
    // The body of an @php ... @endphp block follows '<?php\n' as plain statements; its Blade-side
    // lengths are fixed at 4 and 7 because these keywords are not configurable.
    myNonDirectiveInfos.put(BladeElementTypes.PHP_DIRECTIVE_BLOCK, new BladeInjectionInfo("<?php\n", "; ?>", BladeTokenTypes.PHP_DIRECTIVE_CONTENT) {
      @Override
      public int getBladePrefixLength() {
        return "@php".length();
      }

      @Override
      public int getBladeSuffixLength() {
        return "@endphp".length();
      }
    }); // '@php' '@endphp' directive

    // Closing directives (and @else) are kept apart from myInfos. getInfo looks them up by element type,
    // not by name, and they are never written to the persisted state.
    myClosingDirectiveInfos = new HashMap<>();

    // special case - no really injection, this is PHP code block
    myNonDirectiveInfos.put(BladeElementTypes.PHP_FRAGMENT, new BladeInjectionInfo("", "", BladeElementTypes.PHP_FRAGMENT) {
      @Override
      public int getBladePrefixLength() {
        return 0;
      }

      @Override
      public int getBladeSuffixLength() {
        return 0;
      }
    });

    // Directive entries below go through put and are keyed by the directive's text. In each one
    // the prefix opens the parenthesis that the suffix closes, so parameter text '$a > 1' of @if
    // becomes '<?php\nif($a > 1): ?>'.
    myInfos = new HashMap<>();
    // php expression in parenthesis
    put(BladeTokenTypes.EXTENDS_DIRECTIVE, BladeInjectionInfo.createForDirective("<?php\necho $__env->make(", ", \\Illuminate\\Support\\Arr::except(get_defined_vars(), ['__data', '__path']))->render(); ?>"));
    put(BladeTokenTypes.EXTENDS_FIRST_DIRECTIVE, BladeInjectionInfo.createForDirective("<?php\necho $__env->first(", ", \\Illuminate\\Support\\Arr::except(get_defined_vars(), ['__data', '__path']))->render(); ?>"));
    put(BladeTokenTypes.INCLUDE_DIRECTIVE, BladeInjectionInfo.createForDirective("<?php\necho $__env->make(", ", \\Illuminate\\Support\\Arr::except(get_defined_vars(), ['__data', '__path']))->render(); ?>"));
    put(BladeTokenTypes.INCLUDE_WHEN_DIRECTIVE, BladeInjectionInfo.createForDirective("<?php\necho $__env->renderWhen(", ", \\Illuminate\\Support\\Arr::except(get_defined_vars(), ['__data', '__path'])); ?>"));
    put(BladeTokenTypes.INCLUDE_UNLESS_DIRECTIVE, BladeInjectionInfo.createForDirective("<?php\necho $__env->renderUnless(", ", \\Illuminate\\Support\\Arr::except(get_defined_vars(), ['__data', '__path'])); ?>"));
    put(BladeTokenTypes.INCLUDE_FIRST_DIRECTIVE, BladeInjectionInfo.createForDirective("<?php\necho $__env->first(", ", \\Illuminate\\Support\\Arr::except(get_defined_vars(), ['__data', '__path']))->render(); ?>"));

    put(BladeTokenTypes.FOREACH_DIRECTIVE, BladeInjectionInfo.createForDirective("<?php\nforeach(",  "): ?>"));
    // Closing entries go straight into myClosingDirectiveInfos, not through put, so they are found
    // by element type and never appear in the saved name map. Each one ends the alternative-syntax
    // block its opener starts, here 'foreach(...):' with 'endforeach;'.
    myClosingDirectiveInfos.put(BladeTokenTypes.ENDFOREACH_DIRECTIVE, BladeInjectionInfo.createForClosingDirective("<?php\nendforeach", "; ?>"));

    put(BladeTokenTypes.FRAGMENT_DIRECTIVE, BladeInjectionInfo.createForDirective("<?php\n$__env->startFragment(",  "); ?>"));
    myClosingDirectiveInfos.put(BladeTokenTypes.ENDFRAGMENT_DIRECTIVE, BladeInjectionInfo.createForClosingDirective("<?php\necho $__env->stopFragment()", "; ?>"));

    put(BladeTokenTypes.IF_DIRECTIVE, BladeInjectionInfo.createForDirective("<?php\nif(",  "): ?>"));
    myClosingDirectiveInfos.put(BladeTokenTypes.ENDIF_DIRECTIVE, BladeInjectionInfo.createForClosingDirective("<?php\nendif", "; ?>"));
    put(BladeTokenTypes.ELSEIF_DIRECTIVE, BladeInjectionInfo.createForDirective("<?php\nelseif(", "): ?>"));
    // @else takes no parameter and ends in ':' rather than ';', because 'else:' opens the next
    // branch of the alternative 'if(...):' syntax.
    myClosingDirectiveInfos.put(BladeTokenTypes.ELSE_DIRECTIVE, BladeInjectionInfo.createForClosingDirective("<?php\nelse", ": ?>"));

    put(BladeTokenTypes.WHILE_DIRECTIVE, BladeInjectionInfo.createForDirective("<?php\nwhile(", "): ?>"));
    myClosingDirectiveInfos.put(BladeTokenTypes.ENDWHILE_DIRECTIVE, BladeInjectionInfo.createForClosingDirective("<?php\nendwhile", "; ?>"));

    put(BladeTokenTypes.SECTION_DIRECTIVE, BladeInjectionInfo.createForDirective("<?php\n$__env->startSection(", "); ?>"));
    // Tests that the section's yielded content is empty after trim; HASSECTION further down is the
    // negated form.
    put(BladeTokenTypes.SECTION_MISSING_DIRECTIVE, BladeInjectionInfo.createForDirective("<?php\nif (empty(trim($__env->yieldContent(", ")))): ?>"));

    put(BladeTokenTypes.YIELD_DIRECTIVE, BladeInjectionInfo.createForDirective("<?php\necho $__env->yieldContent(", "); ?>"));

    put(BladeTokenTypes.UNLESS_DIRECTIVE, BladeInjectionInfo.createForDirective("<?php\nif (! (", ")): ?>"));
    // @unless opens 'if (! (...)):', so a plain endif closes it.
    myClosingDirectiveInfos.put(BladeTokenTypes.ENDUNLESS_DIRECTIVE, BladeInjectionInfo.createForClosingDirective("<?php\nendif", "; ?>"));

    put(BladeTokenTypes.FOR_DIRECTIVE, BladeInjectionInfo.createForDirective("<?php\nfor(", "): ?>"));
    myClosingDirectiveInfos.put(BladeTokenTypes.ENDFOR_DIRECTIVE, BladeInjectionInfo.createForClosingDirective("<?php\nendfor", "; ?>"));

    // The parameter goes unchanged into the translator's get or choice call.
    put(BladeTokenTypes.LANG_DIRECTIVE, BladeInjectionInfo.createForDirective("<?php\necho app('translator')->get(", "); ?>"));
    put(BladeTokenTypes.CHOICE_DIRECTIVE, BladeInjectionInfo.createForDirective("<?php\necho app('translator')->choice(", "); ?>"));

    put(BladeTokenTypes.EACH_DIRECTIVE, BladeInjectionInfo.createForDirective("<?php\necho $__env->renderEach(", "); ?>"));

    put(BladeTokenTypes.FORELSE_DIRECTIVE, BladeInjectionInfo.createForDirective("<?php\nforeach(", "): ?>"));
    // The closing form ends the "foreach", so it has to match how the opening
    // forelse is expanded.
    myClosingDirectiveInfos.put(BladeTokenTypes.ENDFORELSE_DIRECTIVE, BladeInjectionInfo.createForClosingDirective("<?php\nendforeach", "; ?>"));

    put(BladeTokenTypes.STACK_DIRECTIVE, BladeInjectionInfo.createForDirective("<?php\necho $__env->yieldPushContent(", "); ?>"));
    put(BladeTokenTypes.PUSH_DIRECTIVE, BladeInjectionInfo.createForDirective("<?php\n$__env->startPush(", "); ?>"));
    // The parameter becomes part of an explode(',', ..., 2) call; the first part is used as the if
    // condition and the second starts the push, which ENDPUSHIF stops before its endif.
    put(BladeTokenTypes.PUSHIF_DIRECTIVE, BladeInjectionInfo.createForDirective("<?php\n$__pushif_args = explode(',',", ", 2); if({$__pushif_args[0]}): $__env->startPush({$__pushif_args[1]}); ?>"));
    myClosingDirectiveInfos.put(BladeTokenTypes.ENDPUSHIF_DIRECTIVE, BladeInjectionInfo.createForClosingDirective("<?php\n$__env->stopPush(); endif", "; ?>"));

    put(BladeTokenTypes.PREPEND_DIRECTIVE, BladeInjectionInfo.createForDirective("<?php\n$__env->startPrepend(", "); ?>"));
    // The parameter is wrapped in array brackets, so "'scripts', 'id'" gives ['scripts', 'id']:
    // index 0 names the stack and index 1 is the once key, which is checked and marked before
    // startPush.
    put(BladeTokenTypes.PUSHONCE_DIRECTIVE, BladeInjectionInfo.createForDirective("<?php\n$__php_storm_push_once_params = [", "]; if (!$__env->hasRenderedOnce($__php_storm_push_once_params[1])): $__env->markAsRenderedOnce($__php_storm_push_once_params[1]); $__env->startPush($__php_storm_push_once_params[0]); ?>"));
    myClosingDirectiveInfos.put(BladeTokenTypes.ENDPUSHONCE_DIRECTIVE, BladeInjectionInfo.createForClosingDirective("<?php\nendif", "; ?>"));
    put(BladeTokenTypes.PREPENDONCE_DIRECTIVE, BladeInjectionInfo.createForDirective("<?php\n$___phpstorm_prepend_once_params = [", "]; if (! $__env->hasRenderedOnce($___phpstorm_prepend_once_params[1])): $__env->markAsRenderedOnce($___phpstorm_prepend_once_params[1]); $__env->startPrepend($___phpstorm_prepend_once_params[0]); ?>"));
    myClosingDirectiveInfos.put(BladeTokenTypes.ENDPREPENDONCE_DIRECTIVE, BladeInjectionInfo.createForClosingDirective("<?php\nendif", "; ?>"));

    put(BladeTokenTypes.UNSET_DIRECTIVE, BladeInjectionInfo.createForDirective("<?php\nunset(", "); ?>"));
    // @php with a parameter becomes a single parenthesized expression statement, unlike the @php
    // ... @endphp block handled in the element-type map.
    put(BladeTokenTypes.PHP_DIRECTIVE, BladeInjectionInfo.createForDirective("<?php\n(", "); ?>"));

    // Both loop controls take a condition, so '$n > 3' gives 'if($n > 3) break;'.
    put(BladeTokenTypes.BREAK_DIRECTIVE, BladeInjectionInfo.createForDirective("<?php\nif(", ") break; ?>"));
    put(BladeTokenTypes.CONTINUE_DIRECTIVE, BladeInjectionInfo.createForDirective("<?php\nif(", ") continue; ?>"));

    //@can ... @cannot ...
    put(BladeTokenTypes.CAN_DIRECTIVE, BladeInjectionInfo.createForDirective("<?php\nif (app(\\Illuminate\\Contracts\\Auth\\Access\\Gate::class)->check(", ")): ?>"));
    put(BladeTokenTypes.CANNOT_DIRECTIVE, BladeInjectionInfo.createForDirective("<?php\nif (app(\\Illuminate\\Contracts\\Auth\\Access\\Gate::class)->denies(", ")): ?>"));
    myClosingDirectiveInfos.put(BladeTokenTypes.ENDCAN_DIRECTIVE, BladeInjectionInfo.createForClosingDirective("<?php\nendif", "; ?>"));
    myClosingDirectiveInfos.put(BladeTokenTypes.ENDCANNOT_DIRECTIVE, BladeInjectionInfo.createForClosingDirective("<?php\nendif", "; ?>"));
    put(BladeTokenTypes.ELSECAN_DIRECTIVE, BladeInjectionInfo.createForDirective("<?php\nelseif (app(\\Illuminate\\Contracts\\Auth\\Access\\Gate::class)->check(", ")): ?>"));
    put(BladeTokenTypes.ELSECANNOT_DIRECTIVE, BladeInjectionInfo.createForDirective("<?php\nelseif (app(\\Illuminate\\Contracts\\Auth\\Access\\Gate::class)->denies(", ")): ?>"));
    put(BladeTokenTypes.ELSECANANY_DIRECTIVE, BladeInjectionInfo.createForDirective("<?php\nelseif (app(\\Illuminate\\Contracts\\Auth\\Access\\Gate::class)->any(", ")): ?>"));
    put(BladeTokenTypes.HASSECTION_DIRECTIVE, BladeInjectionInfo.createForDirective("<?php\nif (! empty(trim($__env->yieldContent(", ")))): ?>"));
    put(BladeTokenTypes.COMPONENT_DIRECTIVE, BladeInjectionInfo.createForDirective("<?php\n$__env->startComponent(", "); ?>"));
    put(BladeTokenTypes.COMPONENT_FIRST_DIRECTIVE, BladeInjectionInfo.createForDirective("<?php\n$__env->startComponentFirst(", "); ?>"));


    //@env ... @endenv
    put(BladeTokenTypes.ENV_DIRECTIVE, BladeInjectionInfo.createForDirective("<?php\nif(app()->environment(", ")): ?>"));
    myClosingDirectiveInfos.put(BladeTokenTypes.ENDENV_DIRECTIVE, BladeInjectionInfo.createForClosingDirective("<?php\nendif", "; ?>"));

    put(BladeTokenTypes.SLOT_DIRECTIVE, BladeInjectionInfo.createForDirective("<?php\n$__env->slot(", "); ?>"));

    //@isset ... @endisset
    put(BladeTokenTypes.ISSET_DIRECTIVE, BladeInjectionInfo.createForDirective("<?php\nif(isset(", ")): ?>"));
    myClosingDirectiveInfos.put(BladeTokenTypes.ENDISSET_DIRECTIVE, BladeInjectionInfo.createForClosingDirective("<?php\nendif", "; ?>"));

    put(BladeTokenTypes.EMPTY_DIRECTIVE, BladeInjectionInfo.createForDirective("<?php\nif(empty(", ")): ?>"));
    myClosingDirectiveInfos.put(BladeTokenTypes.ENDEMPTY_DIRECTIVE, BladeInjectionInfo.createForClosingDirective("<?php\nendif", "; ?>"));

    // @case needs no closing entry, since 'case (...):' sits inside the 'switch(...):' block that
    // ENDSWITCH closes.
    put(BladeTokenTypes.SWITCH_DIRECTIVE, BladeInjectionInfo.createForDirective("<?php\nswitch(", "): ?>"));
    myClosingDirectiveInfos.put(BladeTokenTypes.ENDSWITCH_DIRECTIVE, BladeInjectionInfo.createForClosingDirective("<?php\nendswitch", "; ?>"));
    put(BladeTokenTypes.CASE_DIRECTIVE, BladeInjectionInfo.createForDirective("<?php\ncase (", "): ?>"));

    //@auth ... @else ... @endauth
    put(BladeTokenTypes.AUTH_DIRECTIVE, BladeInjectionInfo.createForDirective("<?php\nif(auth()->guard(", ")->check()): ?>"));
    put(BladeTokenTypes.ELSE_AUTH_DIRECTIVE, BladeInjectionInfo.createForDirective("<?php\nelseif(auth()->guard(", ")->check()): ?>"));
    myClosingDirectiveInfos.put(BladeTokenTypes.ENDAUTH_DIRECTIVE, BladeInjectionInfo.createForClosingDirective("<?php\nendif", "; ?>"));

    //@guest ... @else ... @endguest
    put(BladeTokenTypes.GUEST_DIRECTIVE, BladeInjectionInfo.createForDirective("<?php\nif(auth()->guard(", ")->guest()): ?>"));
    put(BladeTokenTypes.ELSE_GUEST_DIRECTIVE, BladeInjectionInfo.createForDirective("<?php\nelseif(auth()->guard(", ")->guest()): ?>"));
    myClosingDirectiveInfos.put(BladeTokenTypes.ENDGUEST_DIRECTIVE, BladeInjectionInfo.createForClosingDirective("<?php\nendif", "; ?>"));

    // No semicolon before '?>' is needed, because PHP's closing tag ends the statement.
    put(BladeTokenTypes.JSON_DIRECTIVE, BladeInjectionInfo.createForDirective("<?php\necho json_encode(", ") ?>"));
    put(BladeTokenTypes.JS_DIRECTIVE, BladeInjectionInfo.createForDirective("<?php\necho \\Illuminate\\Support\\Js::from(", ")->toHtml() ?>"));

    // Each attribute helper turns a condition into the literal attribute word, so '$on' echoes
    // 'checked' only when $on is truthy.
    put(BladeTokenTypes.CHECKED_DIRECTIVE, BladeInjectionInfo.createForDirective("<?php\nif(", "): echo 'checked'; endif; ?>"));
    put(BladeTokenTypes.SELECTED_DIRECTIVE, BladeInjectionInfo.createForDirective("<?php\nif(", "): echo 'selected'; endif; ?>"));
    put(BladeTokenTypes.DISABLED_DIRECTIVE, BladeInjectionInfo.createForDirective("<?php\nif(", "): echo 'disabled'; endif; ?>"));
    put(BladeTokenTypes.REQUIRED_DIRECTIVE, BladeInjectionInfo.createForDirective("<?php\nif(", "): echo 'required'; endif; ?>"));
    put(BladeTokenTypes.READONLY_DIRECTIVE, BladeInjectionInfo.createForDirective("<?php\nif(", "): echo 'readonly'; endif; ?>"));

    put(BladeTokenTypes.DD_DIRECTIVE, BladeInjectionInfo.createForDirective("<?php\ndd(", "); ?>"));
    put(BladeTokenTypes.DUMP_DIRECTIVE, BladeInjectionInfo.createForDirective("<?php\ndump(", "); ?>"));

    put(BladeTokenTypes.METHOD_DIRECTIVE, BladeInjectionInfo.createForDirective("<?php\necho method_field(", "); ?>"));
    //@canany(...) ... @endcanany
    put(BladeTokenTypes.CANANY_DIRECTIVE, BladeInjectionInfo.createForDirective("<?php\nif (app(\\Illuminate\\Contracts\\Auth\\Access\\Gate::class)->any(", ")): ?>"));
    myClosingDirectiveInfos.put(BladeTokenTypes.ENDCANANY_DIRECTIVE, BladeInjectionInfo.createForClosingDirective("<?php\nendif", "; ?>"));

    // This prefix begins with the HTML text 'class="' outside the PHP tag, so the expansion is a
    // whole attribute whose value is built from the array parameter; STYLE works the same way.
    put(BladeTokenTypes.CLASS_DIRECTIVE, BladeInjectionInfo.createForDirective("class=\"<?php\necho \\Illuminate\\Support\\Arr::toCssClasses(", ") ?>\""));
    put(BladeTokenTypes.STYLE_DIRECTIVE, BladeInjectionInfo.createForDirective("style=\"<?php\necho \\Illuminate\\Support\\Arr::toCssStyles(", ") ?>\""));

    // The parameter fills $__errorArgs: index 0 is the field key and index 1 an optional bag name,
    // 'default' when absent. Any existing $message is saved, so that ENDERROR can restore it after
    // unsetting the error message.
    put(BladeTokenTypes.ERROR_DIRECTIVE, BladeInjectionInfo.createForDirective("<?php\n$__errorArgs = [", "];\n$__bag = $errors->getBag($__errorArgs[1] ?? 'default');\nif ($__bag->has($__errorArgs[0])) :\nif (isset($message)) { $__messageOriginal = $message; }\n$message = $__bag->first($__errorArgs[0]); ?>"));
    myClosingDirectiveInfos.put(BladeTokenTypes.ENDERROR_DIRECTIVE, BladeInjectionInfo.createForClosingDirective("<?php\nunset($message);\nif (isset($__messageOriginal)) { $message = $__messageOriginal; }\nendif;\nunset($__errorArgs, $__bag)", "; ?>"));

    // @aware and @props use BladeArrayVarsInjectionInfo; InjectionData.toInjectionInfo picks that
    // type again by directive name when state is reloaded.
    put(BladeTokenTypes.AWARE_DIRECTIVE, new BladeArrayVarsInjectionInfo("<?php\n$__aware_exp = ", "?>"));
    put(BladeTokenTypes.PROPS_DIRECTIVE, new BladeArrayVarsInjectionInfo("<?php\n$__props_exp = ", "?>"));
    put(BladeTokenTypes.VITE_DIRECTIVE, BladeInjectionInfo.createForDirective("<?php\n$__vite_arguments = ", " ?? '()'; echo app(Illuminate\\Foundation\\Vite::class){$__vite_arguments}; ?>"));

    // Adds the @inject, @use and @includeIf infos; doApplyState calls this again after rebuilding
    // myInfos from state, so these three entries exist whatever the stored list holds.
    addNonconfigurableData();

    // Each directive type not yet known by name, here or from a contributor, gets a null entry. It
    // is then saved as a non-parameterized row, and lookups by its name return null.
    for (BladeDirectiveElementType type : BladeTokenSets.getDirectiveTypes()) {
      if (!getDirectiveInfos().containsKey(type.getText())) {
        put(type, null);
      }
    }
    myProject = project;
  }

  /**
   * Keys by the type's getText(); a second put with the same text replaces the first, which is why
   * the null-filling loop checks containsKey first.
   */
  private void put(@NotNull BladeDirectiveElementType directiveType, @Nullable BladeInjectionInfo info) {
    myInfos.put(directiveType.getText(), info);
  }

  @Nullable
  public BladeInjectionInfo getInfo(final IElementType bladeElementType, @Nullable String latestBladeText) {
    if (BladeElementTypes.DIRECTIVE_PARAMETER != bladeElementType) {
      return getNonDirectiveInfo(bladeElementType);
    }
    return getDirectiveInfos().get(latestBladeText);
  }

  @Nullable
  public BladeInjectionInfo getInfo(final BladeTranslatableElement element) {
    BladePsiDirective directive = ObjectUtils.tryCast(element, BladePsiDirective.class);
    directive = directive == null ? ObjectUtils.tryCast(element.getParent(), BladePsiDirective.class) : directive;
    if (directive == null) {
      return getNonDirectiveInfo(element.getNode().getElementType());
    }
    // Closing directives, and continuing ones without a parameter (@else), resolve only through the closing map, keyed by
    // element type.
    if (directive.isClosing() || directive.isContinuing() && directive.getParameter() == null) {
      return myClosingDirectiveInfos.get(directive.getDirectiveElementType());
    }
    // Opening directives and parameterized continuing ones are resolved by name, so contributor
    // directives are found here too.
    return getDirectiveInfos().get(directive.getName());
  }

  @NotNull
  public Map<String, BladeInjectionInfo> getDirectiveInfos() {
    HashMap<String, BladeInjectionInfo> allDirectives = new HashMap<>(myInfos);
    for (BladeDirectiveContributor contributor : BladeDirectiveContributor.getEP_NAME().getExtensionList()) {
      contributor.getDirectives(myProject).forEach((d) ->
                                                     allDirectives.put(d.getName(), d.getInjectionInfo()));
    }
    return allDirectives;
  }

  @NotNull
  @Override
  public BladeState getState() {
    return isDefault ? new BladeState() : new BladeState(false, myInfos, myTextBlockStart, myTextBlockEnd, myRawTextBlockStart, myRawTextBlockEnd, myEscapedTextBlockStart, myEscapedTextBlockEnd);
  }

  @Override
  public void loadState(@NotNull BladeState state) {
    doApplyState(state, false);
  }

  /**
   * Applies settings from a form and, if they differ from the current ones, queues a reparse of
   * all the project's Blade files.
   */
  public void resetFormState(BladeState state) {
    doApplyState(state, true);
  }

  private void doApplyState(BladeState state, boolean reloadFilesIfChanged) {
    // A state flagged as default is replaced by fresh defaults, so any values it carries are
    // ignored.
    if (state.isDefault()) {
      state = new BladeState();
    }
    // Switching between default and custom counts as a change even when the tables are equal.
    boolean changed = this.isDefault != state.isDefault();
    this.isDefault = state.isDefault();

    changed |= !StringUtil.equals(myTextBlockStart, state.getTextBlockStart()) ||
               !StringUtil.equals(myTextBlockEnd, state.getTextBlockEnd()) ||
               !StringUtil.equals(myRawTextBlockStart, state.getRawTextBlockStart()) ||
               !StringUtil.equals(myRawTextBlockEnd, state.getRawTextBlockEnd()) ||
               !StringUtil.equals(myEscapedTextBlockStart, state.getEscapedTextBlockStart()) ||
               !StringUtil.equals(myEscapedTextBlockEnd, state.getEscapedTextBlockEnd());

    // Delimiters are taken as given, null included; the anonymous infos treat null as length 0.
    myTextBlockStart = state.getTextBlockStart();
    myTextBlockEnd = state.getTextBlockEnd();
    myRawTextBlockStart = state.getRawTextBlockStart();
    myRawTextBlockEnd = state.getRawTextBlockEnd();
    myEscapedTextBlockStart = state.getEscapedTextBlockStart();
    myEscapedTextBlockEnd = state.getEscapedTextBlockEnd();

    // The comparison runs only when a reparse may follow and stops at the first difference. It
    // removes each matched name from myInfos, which does no harm because myInfos is rebuilt right
    // after.
    if (!changed && reloadFilesIfChanged) {
      for (InjectionData data : state.myDataList) {
        String directive = data.getDirective();
        boolean containsKey = myInfos.containsKey(directive);
        if (!containsKey) {
          changed = true;
          break;
        }
        BladeInjectionInfo info = myInfos.remove(directive);
        // True when the two disagree: a saved parameterized row against a null info, or a saved
        // plain row against a non-null info.
        if (data.isParametrized == (info == null)) {
          changed = true;
          break;
        }

        // For parameterized rows the PHP text itself must match; StringUtil.equals treats two
        // nulls as equal.
        if (data.isParametrized && (!StringUtil.equals(data.getPrefix(), info.getPhpPrefix()) || !StringUtil.equals(data.getSuffix(), info.getPhpSuffix()))) {
          changed = true;
          break;
        }
      }
      // Whatever is still in myInfos had no row in the state. Non-null infos that report
      // themselves non-configurable are skipped because saved state never holds them; any other
      // leftover, null entries included, counts as a change.
      if (!changed) {
        for (BladeInjectionInfo info : myInfos.values()) {
          if (info != null && !info.isConfigurable()) {
            continue;
          }
          changed = true;
          break;
        }
      }
    }

    // Rebuilt entirely from the state's list, so a name missing from the list gets no entry, not
    // even null, until defaults are applied.
    myInfos.clear();
    for (InjectionData data : state.getDataList()) {
      myInfos.put(data.getDirective(), data.toInjectionInfo());
    }
    // Restores @inject, @use and @includeIf, which the list may lack, and overwrites same-named
    // rows from state.
    addNonconfigurableData();

    // loadState passes false, so only the form-reset path can trigger a reparse.
    if (changed && reloadFilesIfChanged) {
      reparseBladeFiles();
    }
  }

  private void addNonconfigurableData() {
    myInfos.put(BladeTokenTypes.INJECT_DIRECTIVE.getText(), new BladeInjectInjectionInfo());
    myInfos.put(BladeTokenTypes.USE_DIRECTIVE.getText(), new BladeUseInjectionInfo());
    myInfos.put(BladeTokenTypes.INCLUDE_IF_DIRECTIVE.getText(), new BladeIncludeIfInjectionInfo());
  }

  /**
   * Does nothing for the shared default instance. Otherwise it queues a cancellable background
   * task while the project is alive; the task lists Blade files under a read action and reparses
   * them on the UI thread in batches of 20, so 45 files run as 20, 20 and 5 with fractions 0,
   * 20/45 and 40/45 set before each batch.
   */
  private void reparseBladeFiles() {
    if (myProject != null) {
      Task task = new Task.Backgroundable(myProject, BladeBundle.message("settings.blocks.progress.reparsing.blade.files"), true) {
        @Override
        public void run(@NotNull ProgressIndicator indicator) {
          indicator.setIndeterminate(false);
          Collection<VirtualFile> bladeFiles =
            ReadAction.compute(() -> FileTypeIndex.getFiles(BladeFileType.INSTANCE, GlobalSearchScope.allScope(getProject())));
          VirtualFile[] filesArray = bladeFiles.toArray(VirtualFile.EMPTY_ARRAY);

          int part = 20;
          int i = 0;
          // Stops early when the user cancels or the project is disposed; files not yet reached
          // are not reparsed.
          while (i < filesArray.length && !indicator.isCanceled() && !getProject().isDisposed()) {
            indicator.setFraction((double)i / filesArray.length);
            int length = Math.min(part, filesArray.length - i);
            VirtualFile[] curFiles = new VirtualFile[length];
            System.arraycopy(filesArray, i, curFiles, 0, length);
            i += length;
            // invokeAndWait runs the batches one after another and lets the loop check for
            // cancellation between them.
            ApplicationManager.getApplication()
              .invokeAndWait(() -> PsiDocumentManager.getInstance(getProject()).reparseFiles(Arrays.asList(curFiles), true));
          }

          assert indicator.isCanceled() || i == filesArray.length;
        }
      };
      AppUIUtil.invokeLaterIfProjectAlive(myProject, () -> task.queue());
    }
  }

  /**
   * Applies fresh defaults through the form path, so Blade files are reparsed only if something
   * differed.
   */
  public void resetToDefaults() {
    resetFormState(new BladeState());
  }

  /**
   * Static, and it always reads the shared default instance's map whatever the caller's project,
   * so the delimiter lengths of these infos come from that instance's fields.
   */
  public static BladeInjectionInfo getNonDirectiveInfo(@NotNull IElementType type) {
    return getInstance(null).myNonDirectiveInfos.get(type);
  }


  /**
   * Settings bean that is serialized to blade.xml: a directive list plus six delimiters. The
   * default flag decides whether these values are used at all when the state is applied.
   */
  public static class BladeState {
    private boolean myDefault;
    /**
     * SortedList keeps rows ordered by directive name as they are added, whatever order the source
     * map iterates in; setDataList and setOldDataList replace it with the list they are given.
     */
    private List<InjectionData> myDataList = new SortedList<>(Comparator.comparing(InjectionData::getDirective));
    private String myTextBlockStart;
    private String myTextBlockEnd;
    private String myRawTextBlockStart;
    private String myRawTextBlockEnd;
    private String myEscapedTextBlockStart;
    private String myEscapedTextBlockEnd;

    /**
     * Copies the shared instance's table and delimiters; because that instance never loads state,
     * these are the built-in values unless it was reset directly.
     */
    public BladeState() {
      this(true,
           DEFAULT_INSTANCE.myInfos,
           DEFAULT_INSTANCE.myTextBlockStart,
           DEFAULT_INSTANCE.myTextBlockEnd,
           DEFAULT_INSTANCE.myRawTextBlockStart,
           DEFAULT_INSTANCE.myRawTextBlockEnd,
           DEFAULT_INSTANCE.myEscapedTextBlockStart,
           DEFAULT_INSTANCE.myEscapedTextBlockEnd);
    }

    /**
     * Filling the list through setDataMap applies the configurable filter to default states as
     * well.
     */
    private BladeState(boolean isDefault, Map<String, BladeInjectionInfo> infos,
                       String textBlockStartDelimiter, String textBlockEndDelimiter,
                       String rawTextBlockStartDelimiter, String rawTextBlockEndDelimiter,
                       String escapedTextBlockStartDelimiter, String escapedTextBlockEndDelimiter) {
      myDefault = isDefault;
      setDataMap(infos);
      myTextBlockStart = textBlockStartDelimiter;
      myTextBlockEnd = textBlockEndDelimiter;
      myRawTextBlockStart = rawTextBlockStartDelimiter;
      myRawTextBlockEnd = rawTextBlockEndDelimiter;
      myEscapedTextBlockStart = escapedTextBlockStartDelimiter;
      myEscapedTextBlockEnd = escapedTextBlockEndDelimiter;
    }

    /**
     * The legacy getters always return null, so these names carry no current value; their setters
     * take old data and set myDefault to false.
     */
    @Deprecated
    @XCollection(elementTypes = InjectionData.class, propertyElementName = "customDirectives")
    public List<InjectionData> getOldDataList() {
      return null;
    }

    @Deprecated
    public void setOldDataList(List<InjectionData> oldDataList) {
      myDefault = false;
      myDataList = oldDataList;
    }

    @Deprecated
    @Attribute("textStart")
    public String getOldTextBlockStart() {
      return null;
    }

    @Deprecated
    public void setOldTextBlockStart(@NonNls String oldTextBlockStart) {
      myDefault = false;
      myTextBlockStart = oldTextBlockStart;
    }

    @Deprecated
    @Attribute("textEnd")
    public String getOldTextBlockEnd() {
      return null;
    }

    @Deprecated
    public void setOldTextBlockEnd(@NonNls String oldTextBlockEnd) {
      myDefault = false;
      myTextBlockEnd = oldTextBlockEnd;
    }

    @Deprecated
    @Attribute("rawTextStart")
    public String getOldRawTextBlockStart() {
      return null;
    }

    @Deprecated
    public void setOldRawTextBlockStart(@NonNls String oldRawTextBlockStart) {
      myDefault = false;
      myRawTextBlockStart = oldRawTextBlockStart;
    }

    @Deprecated
    @Attribute("rawTextEnd")
    public String getOldRawTextBlockEnd() {
      return null;
    }

    @Deprecated
    public void setOldRawTextBlockEnd(@NonNls String oldRawTextBlockEnd) {
      myDefault = false;
      myRawTextBlockEnd = oldRawTextBlockEnd;
    }

    @Deprecated
    @Attribute("escapedTextStart")
    public String getOldEscapedTextBlockStart() {
      return null;
    }

    @Deprecated
    public void setOldEscapedTextBlockStart(@NonNls String oldEscapedTextBlockStart) {
      // Old values equal to '{{{' or '{!!' are dropped, leaving the field and the default flag
      // unchanged; any other value becomes the escaped start and marks the state custom.
      if ("{{{".equals(oldEscapedTextBlockStart) || "{!!".equals(oldEscapedTextBlockStart)) {
        return;
      }
      myDefault = false;
      myEscapedTextBlockStart = oldEscapedTextBlockStart;
    }

    @Deprecated
    @Attribute("escapedTextEnd")
    public String getOldEscapedTextBlockEnd() {
      return null;
    }

    @Deprecated
    public void setOldEscapedTextBlockEnd(@NonNls String oldEscapedTextBlockEnd) {
      // Applies the same filter to the end delimiter with '}}}' and '!!}'.
      if ("}}}".equals(oldEscapedTextBlockEnd) || "!!}".equals(oldEscapedTextBlockEnd)) {
        return;
      }
      myDefault = false;
      myEscapedTextBlockEnd = oldEscapedTextBlockEnd;
    }

    /**
     * Replaces the list with one row per map key and skips non-null infos whose isConfigurable is
     * false. Null infos become plain rows with an empty prefix and suffix, and a null map leaves
     * the list empty.
     */
    public void setDataMap(Map<String, BladeInjectionInfo> result) {
      myDataList.clear();
      if (result == null) {
        return;
      }
      for (Map.Entry<String, BladeInjectionInfo> entry: result.entrySet()) {
        if (entry.getValue() != null && !entry.getValue().isConfigurable()) {
          continue;
        }
        myDataList.add(new InjectionData(entry.getKey(), entry.getValue()));
      }
    }

    @XCollection(propertyElementName = "directives")
    public List<InjectionData> getDataList() {
      return myDataList;
    }

    public void setDataList(List<InjectionData> dataList) {
      myDataList = dataList;
    }

    @Attribute("default")
    public boolean isDefault() {
      return myDefault;
    }

    public void setDefault(boolean aDefault) {
      myDefault = aDefault;
    }

    /**
     * Attribute names differ from the field names: contentPrefix and contentSuffix hold the '{{'
     * pair, rawPrefix and rawSuffix the '{!!' pair, escapedPrefix and escapedSuffix the '{{{'
     * pair.
     */
    @Attribute("contentPrefix")
    public String getTextBlockStart() {
      return myTextBlockStart;
    }

    public void setTextBlockStart(String textBlockStart) {
      this.myTextBlockStart = textBlockStart;
    }

    @Attribute("contentSuffix")
    public String getTextBlockEnd() {
      return myTextBlockEnd;
    }

    public void setTextBlockEnd(String textBlockEnd) {
      this.myTextBlockEnd = textBlockEnd;
    }

    @Attribute("rawPrefix")
    public String getRawTextBlockStart() {
      return myRawTextBlockStart;
    }

    public void setRawTextBlockStart(String rawTextBlockStart) {
      this.myRawTextBlockStart = rawTextBlockStart;
    }

    @Attribute("rawSuffix")
    public String getRawTextBlockEnd() {
      return myRawTextBlockEnd;
    }

    public void setRawTextBlockEnd(String rawTextBlockEnd) {
      this.myRawTextBlockEnd = rawTextBlockEnd;
    }

    @Attribute("escapedPrefix")
    public String getEscapedTextBlockStart() {
      return myEscapedTextBlockStart;
    }

    public void setEscapedTextBlockStart(String escapedTextBlockStart) {
      this.myEscapedTextBlockStart = escapedTextBlockStart;
    }

    @Attribute("escapedSuffix")
    public String getEscapedTextBlockEnd() {
      return myEscapedTextBlockEnd;
    }

    public void setEscapedTextBlockEnd(String escapedTextBlockEnd) {
      this.myEscapedTextBlockEnd = escapedTextBlockEnd;
    }
  }

  /**
   * One saved row: the directive name, whether its parameter is injected, and the PHP prefix and
   * suffix, written as a 'data' tag.
   */
  @Tag("data")
  public static class InjectionData implements Cloneable {
    private String directive;
    private boolean isParametrized;
    private String prefix;
    private String suffix;

    /**
     * The no-arg form uses empty strings, so equals and hashCode see non-null fields.
     */
    public InjectionData() {
      this("", false, "", "");
    }

    /**
     * A null info becomes a non-parameterized row with an empty prefix and suffix; otherwise the
     * prefix and suffix are copied from the info's PHP text.
     */
    public InjectionData(@NotNull String directive, @Nullable BladeInjectionInfo info) {
      this(directive, info != null, info == null ? "" : info.getPhpPrefix(), info == null ? "" : info.getPhpSuffix());
    }

    public InjectionData(@NotNull String directive, boolean isParametrized, @NotNull String prefix, @NotNull String suffix) {
      this.directive = directive;
      this.isParametrized = isParametrized;
      this.prefix = prefix;
      this.suffix = suffix;
    }

    @Attribute("directive")
    public String getDirective() {
      return directive;
    }

    public void setDirective(String directive) {
      this.directive = directive;
    }

    /**
     * Saved under 'injection'; a false value turns back into a null info when the state is
     * applied.
     */
    @Attribute("injection")
    public boolean isParametrized() {
      return isParametrized;
    }

    public void setParametrized(boolean parametrized) {
      isParametrized = parametrized;
    }

    @Attribute("prefix")
    public String getPrefix() {
      return prefix;
    }

    public void setPrefix(String prefix) {
      this.prefix = prefix;
    }

    @Attribute("suffix")
    public String getSuffix() {
      return suffix;
    }

    public void setSuffix(String suffix) {
      this.suffix = suffix;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof InjectionData data)) return false;

      if (isParametrized != data.isParametrized) return false;
      if (!directive.equals(data.directive)) return false;
      if (!prefix.equals(data.prefix)) return false;
      if (!suffix.equals(data.suffix)) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = directive.hashCode();
      result = 31 * result + (isParametrized ? 1 : 0);
      result = 31 * result + prefix.hashCode();
      result = 31 * result + suffix.hashCode();
      return result;
    }

    @Override
    public String toString() {
      return "InjectionData{" +
             "directive='" + directive + '\'' +
             ", isParametrized=" + isParametrized +
             ", prefix='" + prefix + '\'' +
             ", suffix='" + suffix + '\'' +
             '}';
    }

    @Override
    public InjectionData clone() {
      try {
        return (InjectionData)super.clone();
      }
      catch (CloneNotSupportedException e) {
        throw new IllegalStateException(e); // should not occur
      }
    }

    @Nullable
    public BladeInjectionInfo toInjectionInfo() {
      if (BladeTokenTypes.AWARE_DIRECTIVE.getText().equals(getDirective()) || BladeTokenTypes.PROPS_DIRECTIVE.getText().equals(getDirective())) {
        return new BladeArrayVarsInjectionInfo(getPrefix(), getSuffix());
      }
      return isParametrized ? BladeInjectionInfo.createForDirective(getPrefix(), getSuffix()) : null;
    }
  }
}
