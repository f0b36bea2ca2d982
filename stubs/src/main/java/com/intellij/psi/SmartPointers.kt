// Stand-in for the IDE platform's Kotlin helper createSmartPointer: a smart pointer to this element.
@file:JvmName("SmartPointersKt")
package com.intellij.psi

fun <E : PsiElement> E.createSmartPointer(): SmartPsiElementPointer<E> = SmartPointerManager.createPointer(this)
