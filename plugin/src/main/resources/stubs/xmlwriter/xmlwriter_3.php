<?php

// Declarations of PHP's xmlwriter extension, as PHP 8.2.36's reflection gives them.

namespace {

function xmlwriter_write_dtd(\XMLWriter $writer, string $name, ?string $publicId = null, ?string $systemId = null, ?string $content = null): bool {}

function xmlwriter_start_dtd_element(\XMLWriter $writer, string $qualifiedName): bool {}

function xmlwriter_end_dtd_element(\XMLWriter $writer): bool {}

function xmlwriter_write_dtd_element(\XMLWriter $writer, string $name, string $content): bool {}

function xmlwriter_start_dtd_attlist(\XMLWriter $writer, string $name): bool {}

function xmlwriter_end_dtd_attlist(\XMLWriter $writer): bool {}

function xmlwriter_write_dtd_attlist(\XMLWriter $writer, string $name, string $content): bool {}

function xmlwriter_start_dtd_entity(\XMLWriter $writer, string $name, bool $isParam): bool {}

function xmlwriter_end_dtd_entity(\XMLWriter $writer): bool {}

function xmlwriter_write_dtd_entity(\XMLWriter $writer, string $name, string $content, bool $isParam = false, ?string $publicId = null, ?string $systemId = null, ?string $notationData = null): bool {}

function xmlwriter_output_memory(\XMLWriter $writer, bool $flush = true): string {}

function xmlwriter_flush(\XMLWriter $writer, bool $empty = true): string|int {}

class XMLWriter
{
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function openUri(string $uri): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function openMemory(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setIndent(bool $enable): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setIndentString(string $indentation): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function startComment(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function endComment(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function startAttribute(string $name): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function endAttribute(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function writeAttribute(string $name, string $value): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function startAttributeNs(?string $prefix, string $name, ?string $namespace): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function writeAttributeNs(?string $prefix, string $name, ?string $namespace, string $value): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function startElement(string $name): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function endElement(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function fullEndElement(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function startElementNs(?string $prefix, string $name, ?string $namespace): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function writeElement(string $name, ?string $content = null): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function writeElementNs(?string $prefix, string $name, ?string $namespace, ?string $content = null): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function startPi(string $target): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function endPi(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function writePi(string $target, string $content): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function startCdata(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function endCdata(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function writeCdata(string $content): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function text(string $content): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function writeRaw(string $content): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function startDocument(?string $version = '1.0', ?string $encoding = null, ?string $standalone = null): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function endDocument(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function writeComment(string $content): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function startDtd(string $qualifiedName, ?string $publicId = null, ?string $systemId = null): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function endDtd(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function writeDtd(string $name, ?string $publicId = null, ?string $systemId = null, ?string $content = null): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function startDtdElement(string $qualifiedName): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function endDtdElement(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function writeDtdElement(string $name, string $content): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function startDtdAttlist(string $name): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function endDtdAttlist(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function writeDtdAttlist(string $name, string $content): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function startDtdEntity(string $name, bool $isParam): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function endDtdEntity(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function writeDtdEntity(string $name, string $content, bool $isParam = false, ?string $publicId = null, ?string $systemId = null, ?string $notationData = null): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function outputMemory(bool $flush = true): string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function flush(bool $empty = true): string|int {}
}

}
