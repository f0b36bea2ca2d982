/*
 * Formats localized messages: message() gets the resource bundle from getBundle(), which loads it
 * lazily and caches it behind a soft reference, then passes the key and parameters to CommonBundle
 * for formatting.
 */
package com.jetbrains.php.phpt;

import com.intellij.CommonBundle;
import com.intellij.reference.SoftReference;

import java.lang.ref.Reference;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

public class PhpTBundle {
    private static Reference<ResourceBundle> ourBundle;
    @NonNls
    public static final String PHP_BUNDLE = "messages.PhpTBundle";

    public static String message(@NotNull @PropertyKey(resourceBundle = PHP_BUNDLE) String key, @NotNull Object... params) {
        return CommonBundle.message(getBundle(), key, params);
    }

    private PhpTBundle() {
    }

    private static ResourceBundle getBundle() {
        ResourceBundle bundle = SoftReference.dereference(ourBundle);
        // The bundle is null before the first call, or after the garbage collector clears the soft
        // reference when memory is low; it is then loaded again.
        if (bundle == null) {
            bundle = ResourceBundle.getBundle(PHP_BUNDLE);
            ourBundle = new java.lang.ref.SoftReference<>(bundle);
        }
        return bundle;
    }
}
