<?php

// Declarations of PHP's SimpleXML extension, as PHP 8.2.36's reflection gives them.

namespace {

function simplexml_load_file(string $filename, ?string $class_name = 'SimpleXMLElement', int $options = 0, string $namespace_or_prefix = '', bool $is_prefix = false): \SimpleXMLElement|false {}

function simplexml_load_string(string $data, ?string $class_name = 'SimpleXMLElement', int $options = 0, string $namespace_or_prefix = '', bool $is_prefix = false): \SimpleXMLElement|false {}

function simplexml_import_dom(\SimpleXMLElement|\DOMNode $node, ?string $class_name = 'SimpleXMLElement'): ?\SimpleXMLElement {}

class SimpleXMLElement implements \Stringable, \Countable, \RecursiveIterator
{
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function xpath(string $expression): array|false|null {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function registerXPathNamespace(string $prefix, string $namespace): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function asXML(?string $filename = null): string|bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function saveXML(?string $filename = null): string|bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getNamespaces(bool $recursive = false): array {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getDocNamespaces(bool $recursive = false, bool $fromRoot = true): array|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function children(?string $namespaceOrPrefix = null, bool $isPrefix = false): ?\SimpleXMLElement {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function attributes(?string $namespaceOrPrefix = null, bool $isPrefix = false): ?\SimpleXMLElement {}
    public function __construct(string $data, int $options = 0, bool $dataIsURL = false, string $namespaceOrPrefix = '', bool $isPrefix = false) {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function addChild(string $qualifiedName, ?string $value = null, ?string $namespace = null): ?\SimpleXMLElement {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function addAttribute(string $qualifiedName, string $value, ?string $namespace = null): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getName(): string {}
    public function __toString(): string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function count(): int {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function rewind(): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function valid(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function current(): \SimpleXMLElement {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function key(): string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function next(): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function hasChildren(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getChildren(): ?\SimpleXMLElement {}
}

class SimpleXMLIterator extends \SimpleXMLElement
{
}

}
