<?php

// Declarations of PHP's dom extension, as PHP 8.2.36's reflection gives them.

namespace {

class DOMComment extends \DOMCharacterData
{
    public function __construct(string $data = '') {}
}

class DOMCdataSection extends \DOMText
{
    public function __construct(string $data) {}
}

class DOMDocumentType extends \DOMNode
{
    public string $name;
    public \DOMNamedNodeMap $entities;
    public \DOMNamedNodeMap $notations;
    public string $publicId;
    public string $systemId;
    public ?string $internalSubset;
}

class DOMNotation extends \DOMNode
{
    public string $publicId;
    public string $systemId;
}

class DOMEntity extends \DOMNode
{
    public ?string $publicId;
    public ?string $systemId;
    public ?string $notationName;
    public ?string $actualEncoding;
    public ?string $encoding;
    public ?string $version;
}

class DOMEntityReference extends \DOMNode
{
    public function __construct(string $name) {}
}

class DOMProcessingInstruction extends \DOMNode
{
    public string $target;
    public string $data;
    public function __construct(string $name, string $value = '') {}
}

class DOMXPath
{
    public \DOMDocument $document;
    public bool $registerNodeNamespaces;
    public function __construct(\DOMDocument $document, bool $registerNodeNS = true) {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function evaluate(string $expression, ?\DOMNode $contextNode = null, bool $registerNodeNS = true): mixed {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function query(string $expression, ?\DOMNode $contextNode = null, bool $registerNodeNS = true): mixed {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function registerNamespace(string $prefix, string $namespace): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function registerPhpFunctions(array|string|null $restrict = null): void {}
}

}
