package com.jetbrains.php.lang.documentation;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class does a source of documentation for pseudo-methods defined in @method tags.
 */
public class PhpDocMethodSource extends PhpClassMemberDocSource {

    private String myType;
    private String mySignature;
    private String myDescription;
    private PhpDocMethod myMethod;

    /**
     * The description and signature are extracted right away, because getTitle and getDescription
     * assume they were found.
     */
    public PhpDocMethodSource(@NotNull PhpDocMethod method) {
        super(method);
        myMethod = method;
        processDocComment();
    }

    private void processDocComment() {
        PhpDocComment docComment = myMethod.getDocComment();

        if (docComment == null) {
            return;
        }

        String methodName = myMethod.getName();

        if (methodName == null) {
            return;
        }

        // Scans every special tag in the doc comment for an @method entry whose name matches this
        // method.
        PsiElement child = docComment.getFirstChild();

        while (child != null) {
            ASTNode childNode = child.getNode();
            if (childNode != null && childNode.getElementType() == PhpDocElementTypes.phpDocSpecialTag) {
                boolean matchFound = false;
                // The return type is reset for each tag, so a type seen in another tag cannot leak
                // into this one.
                String retType = "";
                PsiElement methodTagChild = child.getFirstChild();

                while (methodTagChild != null) {
                    if (methodTagChild instanceof PhpDocMethod) {
                        PsiElement identifierElement = methodTagChild.getFirstChild();

                        if (identifierElement != null && identifierElement.getText().equals(methodName)) {
                            // method has found
                            matchFound = true;
                            mySignature = methodTagChild.getText();
                        }
                    }
                    else {
                        ASTNode node = methodTagChild.getNode();
                        if (node != null) {
                            if (node.getElementType() == PhpDocElementTypes.DOC_METHOD_DESCRIPTION) {
                                // A description is taken only after a match in the same tag,
                                // because the method child precedes its description.
                                if (matchFound) {
                                    myDescription = methodTagChild.getText();
                                }
                            }
                            else if (node.getElementType() == PhpDocElementTypes.phpDocMethodType){
                                retType = methodTagChild.getText();
                            }
                        }
                    }

                    methodTagChild = methodTagChild.getNextSibling();
                }

                // If several tags match, the last one's signature, type and description win.
                if (matchFound) {
                    myType = retType;
                }
            }

            child = child.getNextSibling();
        }
    }

    @Override
    @NotNull
    public String getTitle() {
        // This is null when no matching tag was found, which breaks the NotNull contract.
        assert(mySignature != null);
        return mySignature;
    }

    @Nullable
    @Override
    public String getReturnType() {
        return myType;
    }

    @NotNull
    @Override
    public String getDescription() {
        // This is null when the matching tag had no description.
        assert(myDescription != null);
        return myDescription;
    }
}
