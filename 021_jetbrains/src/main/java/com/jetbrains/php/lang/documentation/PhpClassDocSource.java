/*
 * Builds documentation for a PHP class-like element. The title is the definition text from
 * PhpDocUtil, there is never a return type, and the package and subpackage come from the first
 * matching tag of the inherited doc comment.
 */
package com.jetbrains.php.lang.documentation;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class does a documentation source of class-like structures in PHP project: classes, interfaces and traits.
 */
public class PhpClassDocSource extends PhpNamedElementDocSource {

    private PhpClass myClass;

    public PhpClassDocSource(PhpClass klass) {
        super(klass);
        myClass = klass;
    }

    @Override
    @NotNull
    public String getTitle() {
        String title = PhpDocUtil.extractDefinition(myClass);
        // extractDefinition is expected to give text for every class, and the assert only fires
        // when assertions are enabled.
        assert (title != null);
        return title;
    }

    @Override
    @Nullable
    public String getReturnType() {
        return null;
    }

    @Override
    public String getPackage() {
        if (myDocComment == null) {
            return null;
        }

        // With no doc comment or no @package tag the result is null, and with several tags only
        // the first one counts.
        PsiElement[] packageTags = myDocComment.getTagElementsByName("@package");
        if (packageTags.length == 0) { // zero tags
            return null;
        } else {
            return PhpDocUtil.getTagValue(packageTags[0]);
        }
    }

    @Override
    public String getSubpackage() {
        if (myDocComment == null) {
            return null;
        }

        PsiElement[] subpackageTags = myDocComment.getTagElementsByName("@subpackage");
        if (subpackageTags.length == 0) { // zero tags
            return null;
        } else {
            return PhpDocUtil.getTagValue(subpackageTags[0]);
        }
    }

}
