<?php

// Declarations of PHP's dom extension, as PHP 8.2.36's reflection gives them.

namespace {

function dom_import_simplexml(object $node): \DOMAttr|\DOMElement {}

final class DOMException extends \Exception
{
    public $code = 0;
}

interface DOMParentNode
{
    public function append(...$nodes): void;
    public function prepend(...$nodes): void;
}

interface DOMChildNode
{
    public function remove(): void;
    public function before(...$nodes): void;
    public function after(...$nodes): void;
    public function replaceWith(...$nodes): void;
}

class DOMImplementation
{
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getFeature(string $feature, string $version): never {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function hasFeature(string $feature, string $version): bool {}
    public function createDocumentType(string $qualifiedName, string $publicId = '', string $systemId = '') {}
    public function createDocument(?string $namespace = null, string $qualifiedName = '', ?\DOMDocumentType $doctype = null) {}
}

class DOMNode
{
    public string $nodeName;
    public ?string $nodeValue;
    public int $nodeType;
    public ?\DOMNode $parentNode;
    public \DOMNodeList $childNodes;
    public ?\DOMNode $firstChild;
    public ?\DOMNode $lastChild;
    public ?\DOMNode $previousSibling;
    public ?\DOMNode $nextSibling;
    public ?\DOMNamedNodeMap $attributes;
    public ?\DOMDocument $ownerDocument;
    public ?string $namespaceURI;
    public string $prefix;
    public ?string $localName;
    public ?string $baseURI;
    public string $textContent;
    public function __sleep(): array {}
    public function __wakeup(): void {}
    public function appendChild(\DOMNode $node) {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function C14N(bool $exclusive = false, bool $withComments = false, ?array $xpath = null, ?array $nsPrefixes = null): string|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function C14NFile(string $uri, bool $exclusive = false, bool $withComments = false, ?array $xpath = null, ?array $nsPrefixes = null): int|false {}
    public function cloneNode(bool $deep = false) {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getLineNo(): int {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getNodePath(): ?string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function hasAttributes(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function hasChildNodes(): bool {}
    public function insertBefore(\DOMNode $node, ?\DOMNode $child = null) {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isDefaultNamespace(string $namespace): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isSameNode(\DOMNode $otherNode): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isSupported(string $feature, string $version): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function lookupNamespaceURI(?string $prefix): ?string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function lookupPrefix(string $namespace): ?string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function normalize(): void {}
    public function removeChild(\DOMNode $child) {}
    public function replaceChild(\DOMNode $node, \DOMNode $child) {}
}

class DOMNameSpaceNode
{
    public string $nodeName;
    public ?string $nodeValue;
    public int $nodeType;
    public string $prefix;
    public ?string $localName;
    public ?string $namespaceURI;
    public ?\DOMDocument $ownerDocument;
    public ?\DOMNode $parentNode;
    public function __sleep(): array {}
    public function __wakeup(): void {}
}

class DOMDocumentFragment extends \DOMNode implements \DOMParentNode
{
    public ?\DOMElement $firstElementChild;
    public ?\DOMElement $lastElementChild;
    public int $childElementCount;
    public function __construct() {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function appendXML(string $data): bool {}
    public function append(...$nodes): void {}
    public function prepend(...$nodes): void {}
}

class DOMDocument extends \DOMNode implements \DOMParentNode
{
    public ?\DOMDocumentType $doctype;
    public \DOMImplementation $implementation;
    public ?\DOMElement $documentElement;
    public ?string $actualEncoding;
    public ?string $encoding;
    public ?string $xmlEncoding;
    public bool $standalone;
    public bool $xmlStandalone;
    public ?string $version;
    public ?string $xmlVersion;
    public bool $strictErrorChecking;
    public ?string $documentURI;
    public mixed $config;
    public bool $formatOutput;
    public bool $validateOnParse;
    public bool $resolveExternals;
    public bool $preserveWhiteSpace;
    public bool $recover;
    public bool $substituteEntities;
    public ?\DOMElement $firstElementChild;
    public ?\DOMElement $lastElementChild;
    public int $childElementCount;
    public function __construct(string $version = '1.0', string $encoding = '') {}
    public function createAttribute(string $localName) {}
    public function createAttributeNS(?string $namespace, string $qualifiedName) {}
    public function createCDATASection(string $data) {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function createComment(string $data): \DOMComment {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function createDocumentFragment(): \DOMDocumentFragment {}
    public function createElement(string $localName, string $value = '') {}
    public function createElementNS(?string $namespace, string $qualifiedName, string $value = '') {}
    public function createEntityReference(string $name) {}
    public function createProcessingInstruction(string $target, string $data = '') {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function createTextNode(string $data): \DOMText {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getElementById(string $elementId): ?\DOMElement {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getElementsByTagName(string $qualifiedName): \DOMNodeList {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getElementsByTagNameNS(?string $namespace, string $localName): \DOMNodeList {}
    public function importNode(\DOMNode $node, bool $deep = false) {}
    public function load(string $filename, int $options = 0) {}
    public function loadXML(string $source, int $options = 0) {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function normalizeDocument(): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function registerNodeClass(string $baseClass, ?string $extendedClass): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function save(string $filename, int $options = 0): int|false {}
    public function loadHTML(string $source, int $options = 0) {}
    public function loadHTMLFile(string $filename, int $options = 0) {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function saveHTML(?\DOMNode $node = null): string|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function saveHTMLFile(string $filename): int|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function saveXML(?\DOMNode $node = null, int $options = 0): string|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function schemaValidate(string $filename, int $flags = 0): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function schemaValidateSource(string $source, int $flags = 0): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function relaxNGValidate(string $filename): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function relaxNGValidateSource(string $source): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function validate(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function xinclude(int $options = 0): int|false {}
    public function adoptNode(\DOMNode $node) {}
    public function append(...$nodes): void {}
    public function prepend(...$nodes): void {}
}

class DOMNodeList implements \IteratorAggregate, \Countable
{
    public int $length;
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function count(): int {}
    public function getIterator(): \Iterator {}
    public function item(int $index) {}
}

class DOMNamedNodeMap implements \IteratorAggregate, \Countable
{
    public int $length;
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getNamedItem(string $qualifiedName): ?\DOMNode {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getNamedItemNS(?string $namespace, string $localName): ?\DOMNode {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function item(int $index): ?\DOMNode {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function count(): int {}
    public function getIterator(): \Iterator {}
}

class DOMCharacterData extends \DOMNode implements \DOMChildNode
{
    public string $data;
    public int $length;
    public ?\DOMElement $previousElementSibling;
    public ?\DOMElement $nextElementSibling;
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function appendData(string $data): bool {}
    public function substringData(int $offset, int $count) {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function insertData(int $offset, string $data): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function deleteData(int $offset, int $count): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function replaceData(int $offset, int $count, string $data): bool {}
    public function replaceWith(...$nodes): void {}
    public function remove(): void {}
    public function before(...$nodes): void {}
    public function after(...$nodes): void {}
}

class DOMAttr extends \DOMNode
{
    public string $name;
    public bool $specified = true;
    public string $value;
    public ?\DOMElement $ownerElement;
    public mixed $schemaTypeInfo;
    public function __construct(string $name, string $value = '') {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isId(): bool {}
}

class DOMElement extends \DOMNode implements \DOMParentNode, \DOMChildNode
{
    public string $tagName;
    public mixed $schemaTypeInfo;
    public ?\DOMElement $firstElementChild;
    public ?\DOMElement $lastElementChild;
    public int $childElementCount;
    public ?\DOMElement $previousElementSibling;
    public ?\DOMElement $nextElementSibling;
    public function __construct(string $qualifiedName, ?string $value = null, string $namespace = '') {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getAttribute(string $qualifiedName): string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getAttributeNS(?string $namespace, string $localName): string {}
    public function getAttributeNode(string $qualifiedName) {}
    public function getAttributeNodeNS(?string $namespace, string $localName) {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getElementsByTagName(string $qualifiedName): \DOMNodeList {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getElementsByTagNameNS(?string $namespace, string $localName): \DOMNodeList {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function hasAttribute(string $qualifiedName): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function hasAttributeNS(?string $namespace, string $localName): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function removeAttribute(string $qualifiedName): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function removeAttributeNS(?string $namespace, string $localName): void {}
    public function removeAttributeNode(\DOMAttr $attr) {}
    public function setAttribute(string $qualifiedName, string $value) {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setAttributeNS(?string $namespace, string $qualifiedName, string $value): void {}
    public function setAttributeNode(\DOMAttr $attr) {}
    public function setAttributeNodeNS(\DOMAttr $attr) {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setIdAttribute(string $qualifiedName, bool $isId): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setIdAttributeNS(string $namespace, string $qualifiedName, bool $isId): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setIdAttributeNode(\DOMAttr $attr, bool $isId): void {}
    public function remove(): void {}
    public function before(...$nodes): void {}
    public function after(...$nodes): void {}
    public function replaceWith(...$nodes): void {}
    public function append(...$nodes): void {}
    public function prepend(...$nodes): void {}
}

class DOMText extends \DOMCharacterData
{
    public string $wholeText;
    public function __construct(string $data = '') {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isWhitespaceInElementContent(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isElementContentWhitespace(): bool {}
    public function splitText(int $offset) {}
}

}
