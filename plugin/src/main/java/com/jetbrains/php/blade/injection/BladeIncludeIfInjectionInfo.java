package com.jetbrains.php.blade.injection;

/**
 * @includeIf('view', [...]): the view is rendered only when it exists, so the parameters are
 * injected twice, once into the check and once into the render call.
 */
public class BladeIncludeIfInjectionInfo extends BladeDoubleInjectionInfo {
  public BladeIncludeIfInjectionInfo() {
    super("<?php\nif ($__env->exists(",
          ")) echo $__env->make(",
          ", \\Illuminate\\Support\\Arr::except(get_defined_vars(), ['__data', '__path']))->render(); ?>");
  }
}
