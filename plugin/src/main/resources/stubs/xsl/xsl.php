<?php

// Declarations of PHP's xsl extension, as PHP 8.2.36's reflection gives them.

namespace {

const XSL_CLONE_AUTO = 0;

const XSL_CLONE_NEVER = -1;

const XSL_CLONE_ALWAYS = 1;

const XSL_SECPREF_NONE = 0;

const XSL_SECPREF_READ_FILE = 2;

const XSL_SECPREF_WRITE_FILE = 4;

const XSL_SECPREF_CREATE_DIRECTORY = 8;

const XSL_SECPREF_READ_NETWORK = 16;

const XSL_SECPREF_WRITE_NETWORK = 32;

const XSL_SECPREF_DEFAULT = 44;

const LIBXSLT_VERSION = 10135;

const LIBXSLT_DOTTED_VERSION = '1.1.35';

const LIBEXSLT_VERSION = 820;

const LIBEXSLT_DOTTED_VERSION = '0.8.20';

class XSLTProcessor
{
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function importStylesheet(object $stylesheet): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function transformToDoc(object $document, ?string $returnClass = null): object|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function transformToUri(object $document, string $uri): int {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function transformToXml(object $document): string|false|null {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setParameter(string $namespace, array|string $name, ?string $value = null): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getParameter(string $namespace, string $name): string|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function removeParameter(string $namespace, string $name): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function hasExsltSupport(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function registerPHPFunctions(array|string|null $functions = null): void {}
    public function setProfiling(?string $filename) {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setSecurityPrefs(int $preferences): int {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getSecurityPrefs(): int {}
}

}
