/*
 * Documents a function parameter. Its description is the value of the matching @param tag, and
 * most other sections are switched off by returning null or false. The tag is resolved once at
 * construction. getDeclaredIn names the enclosing function through a PhpFunctionDocSource.
 */
package com.jetbrains.php.lang.documentation;

import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;

import org.jetbrains.annotations.NotNull;

public class PhpParameterDocSource extends PhpNamedElementDocSource {
    private String myName;
    private PhpDocParamTag myParamTag;

    public PhpParameterDocSource(Parameter element) {
        super(element);
        myName = element.getName();
        // Must run after the superclass has set myDocComment, since the lookup reads it.
        resolveParamTag();
    }

    private void resolveParamTag() {
        // A missing doc comment or a nameless parameter leaves myParamTag null, so getDescription
        // returns an empty string.
        if (myDocComment == null || myName == null) {
            return;
        }
        myParamTag = myDocComment.getParamTagByName(myName);
    }

    @NotNull
    @Override
    public String getDescription() {
        if (myParamTag == null) {
            return "";
        }

        final String tagValue = myParamTag.getTagValue();
        return tagValue;
    }

    @Override
    public String getReturnType() {
        return super.getReturnType();
    }

    @Override
    public boolean isDeprecated() {
        return false;
    }

    @Override
    public String getSince() {
        return null;
    }

    @Override
    public String getUses() {
        return null;
    }

    @Override
    public String getLinks() {
        return null;
    }

    @Override
    public String getSeeItems() {
        return null;
    }

    @Override
    public String getVersion() {
        return null;
    }

    @Override
    public String getPackage() {
        return null;
    }

    @Override
    public String getSubpackage() {
        return null;
    }

    @Override
    public String getNamespace() {
        return null;
    }

    @Override
    public String getDeclaredIn() {
        // The assert states the precondition that every parameter lies inside a Function.
        Function function = (Function)PhpPsiUtil.getParentByCondition(myElement, Function.INSTANCEOF);
        assert function != null;

        PhpFunctionDocSource source = new PhpFunctionDocSource(function);
        StringBuilder buffer = new StringBuilder(source.getTitle());
        // The result is the function's title, a space, then its rendered return type.
        buffer.append(" ").append(source.getReturnType());
        return buffer.toString();
    }
}
