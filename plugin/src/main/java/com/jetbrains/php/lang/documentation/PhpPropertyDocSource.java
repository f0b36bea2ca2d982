/*
 * Describes a property declared by a PHPDoc property tag. The description is the value of the
 * first tag in the owning doc comment whose property name matches the element's name with a "$"
 * added. A missing doc comment, a missing name, or no match each give an empty string. The
 * constructor flag is passed to PhpClassMemberDocSource.
 */
package com.jetbrains.php.lang.documentation;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocPropertyTag;
import com.jetbrains.php.lang.psi.PhpPsiUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpPropertyDocSource extends PhpClassMemberDocSource {
    PhpDocProperty myProperty;

    public PhpPropertyDocSource(PhpDocProperty element, boolean isGenerationForRenderedDoc) {
        super(element, isGenerationForRenderedDoc);
        myProperty = element;
    }

    @NotNull
    @Override
    public String getDescription() {
        final PhpDocComment docComment = myProperty.getDocComment();
        if (docComment == null) {
            return "";
        }

        final List<PhpDocPropertyTag> propertyTags = docComment.getPropertyTags();

        String propertyName = myProperty.getName();
        if (propertyName == null) {
            return "";
        }
        // Tag names carry the dollar sign, so a property named count is matched against "$count".
        propertyName = "$" + propertyName;

        // The first matching tag wins, so duplicate declarations after it are ignored.
        for (PhpDocPropertyTag propertyTag : propertyTags) {
            if (propertyName.equals(getPropertyName(propertyTag))) {
                return PhpDocUtil.getTagValue(propertyTag);
            }
        }
        return "";
    }

    @Nullable
    private static String getPropertyName(PsiElement propertyTag) {
        // The text of the tag's phpDocProperty child, or null when the tag has no such child. A
        // null name never equals the searched name.
        final PsiElement docProperty = PhpPsiUtil.getChildOfType(propertyTag, PhpDocElementTypes.phpDocProperty);
        if (docProperty != null) {
            return docProperty.getText();
        }

        return null;
    }
}
