/*
 * Holds the options chosen for a make-static refactoring run in batch form and exposes them
 * through the PhpMakeStaticSettings interface. The flags, object name and parameter infos are
 * fixed when the object is built, through either the constructor or MakeStaticSettingsBuilder. The
 * target method and the preprocessed data are attached later through setMethod and setData.
 * isObjectNeeded and getCalls read from that data, so setData must run before either is called.
 */
package com.jetbrains.php.refactoring.makeStatic;

import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class PhpMakeStaticSettingsBatch implements PhpMakeStaticSettings {
    private final boolean myDelegateUsageToStatic;
    private final boolean myIsPassedByObject;
    private final String myObjectName;
    private final boolean myIsPassedByFields;
    /**
     * Not final because setParameterInfos can replace it after construction; the array is stored
     * by reference, so later changes to the caller's array show through getSelectedParameterInfos.
     */
    private PhpMakeStaticParameterInfo[] myParameterInfos;
    private Method myMethod;
    private PhpMethodPreprocessedData myData;

    /**
     * Leaves myMethod and myData null; callers attach them with setMethod and setData.
     */
    public PhpMakeStaticSettingsBatch(boolean delegateUsageToStatic, boolean isPassedByFields, boolean isPassedByObject,
                                      String objectName, PhpMakeStaticParameterInfo[] parameterInfos, boolean objectIsNeeded,
                                      MethodReference firstCallUsage) {
        myDelegateUsageToStatic = delegateUsageToStatic;
        myIsPassedByFields = isPassedByFields;
        myIsPassedByObject = isPassedByObject;
        myObjectName = objectName;
        myParameterInfos = parameterInfos;
    }

    /**
     * Copies the builder's current values, so changing the builder afterwards does not affect this
     * instance.
     */
    public PhpMakeStaticSettingsBatch(MakeStaticSettingsBuilder builder) {
        myDelegateUsageToStatic = builder.myDelegateUsageToStatic;
        myIsPassedByObject = builder.myIsPassedByObject;
        myObjectName = builder.myObjectName;
        myIsPassedByFields = builder.myIsPassedByFields;
        myParameterInfos = builder.myParameterInfos;
    }

    public void setParameterInfos(PhpMakeStaticParameterInfo[] parameterInfos) {
        myParameterInfos = parameterInfos;
    }

    @Override
    public boolean isPassedByFields() {
        return myIsPassedByFields;
    }

    @Override
    public boolean isPassedByObject() {
        return myIsPassedByObject;
    }

    @Override
    public String getObjectName() {
        return myObjectName;
    }

    @Override
    public PhpMakeStaticParameterInfo[] getSelectedParameterInfos() {
        return myParameterInfos;
    }

    @NotNull
    @Override
    public Method getMethod() {
        return myMethod;
    }

    @Override
    public boolean isObjectNeeded() {
        // Reads the preprocessed data rather than a stored flag, and throws NullPointerException
        // if setData has not run yet.
        return myData.isObjectIsNeeded();
    }

    @Override
    public List<MemberReference> getCalls() {
        // Returns the list held by the preprocessed data as is, so callers see the same list
        // object.
        return myData.getMethodReferences();
    }

    @Override
    public PhpMethodPreprocessedData getData() {
        return myData;
    }

    @Override
    public void setData(PhpMethodPreprocessedData data) {
        myData = data;
    }

    public void setMethod(Method method) {
        myMethod = method;
    }

    public static class MakeStaticSettingsBuilder {
        private boolean myDelegateUsageToStatic;
        private boolean myIsPassedByFields;
        private String myObjectName;
        /**
         * Starts as an empty array so a built object returns an empty selection rather than null
         * when setParametersInfo is never called; calling it with no arguments also yields an
         * empty array.
         */
        private PhpMakeStaticParameterInfo[] myParameterInfos = new PhpMakeStaticParameterInfo[0];
        private boolean myIsPassedByObject;

        public MakeStaticSettingsBuilder setPassedByFields(boolean isPassedByFields) {
            myIsPassedByFields = isPassedByFields;
            return this;
        }

        public MakeStaticSettingsBuilder setPassedByObject(boolean isPassedByObject) {
            myIsPassedByObject = isPassedByObject;
            return this;
        }

        public MakeStaticSettingsBuilder setObjectName(String name) {
            myObjectName = name;
            return this;
        }

        public MakeStaticSettingsBuilder setParametersInfo(PhpMakeStaticParameterInfo... parametersInfo) {
            myParameterInfos = parametersInfo;
            return this;
        }

        public PhpMakeStaticSettingsBatch build() {
            return new PhpMakeStaticSettingsBatch(this);
        }
    }
}
