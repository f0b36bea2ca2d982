<?php

// Declarations of PHP's xmlreader extension, as PHP 8.2.36's reflection gives them.

namespace {

class XMLReader
{
    public const NONE = 0;
    public const ELEMENT = 1;
    public const ATTRIBUTE = 2;
    public const TEXT = 3;
    public const CDATA = 4;
    public const ENTITY_REF = 5;
    public const ENTITY = 6;
    public const PI = 7;
    public const COMMENT = 8;
    public const DOC = 9;
    public const DOC_TYPE = 10;
    public const DOC_FRAGMENT = 11;
    public const NOTATION = 12;
    public const WHITESPACE = 13;
    public const SIGNIFICANT_WHITESPACE = 14;
    public const END_ELEMENT = 15;
    public const END_ENTITY = 16;
    public const XML_DECLARATION = 17;
    public const LOADDTD = 1;
    public const DEFAULTATTRS = 2;
    public const VALIDATE = 3;
    public const SUBST_ENTITIES = 4;
    public int $attributeCount;
    public string $baseURI;
    public int $depth;
    public bool $hasAttributes;
    public bool $hasValue;
    public bool $isDefault;
    public bool $isEmptyElement;
    public string $localName;
    public string $name;
    public string $namespaceURI;
    public int $nodeType;
    public string $prefix;
    public string $value;
    public string $xmlLang;
    public function close() {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getAttribute(string $name): ?string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getAttributeNo(int $index): ?string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getAttributeNs(string $name, string $namespace): ?string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getParserProperty(int $property): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isValid(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function lookupNamespace(string $prefix): ?string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function moveToAttribute(string $name): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function moveToAttributeNo(int $index): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function moveToAttributeNs(string $name, string $namespace): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function moveToElement(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function moveToFirstAttribute(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function moveToNextAttribute(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function read(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function next(?string $name = null): bool {}
    public static function open(string $uri, ?string $encoding = null, int $flags = 0) {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function readInnerXml(): string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function readOuterXml(): string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function readString(): string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setSchema(?string $filename): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setParserProperty(int $property, bool $value): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setRelaxNGSchema(?string $filename): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setRelaxNGSchemaSource(?string $source): bool {}
    public static function XML(string $source, ?string $encoding = null, int $flags = 0) {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function expand(?\DOMNode $baseNode = null): \DOMNode|false {}
}

}
