package com.intellij.symfony.new_.php.project.wizard

import com.intellij.symfony.SymfonyBundle

/**
 * The kinds of Symfony project the wizard creates: the web application and the bare skeleton both
 * start from symfony/skeleton, the demo from symfony/symfony-demo.
 */
enum class SymfonyProjectType(private val messageKey: String) {
  WEB_APP("project.type.web.app"),
  SKELETON("project.type.skeleton"),
  DEMO("project.type.demo");

  val presentableName: String
    get() = SymfonyBundle.message(messageKey)
}
