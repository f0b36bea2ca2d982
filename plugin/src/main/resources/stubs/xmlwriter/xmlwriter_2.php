<?php

// Declarations of PHP's xmlwriter extension, as PHP 8.2.36's reflection gives them.

namespace {

function xmlwriter_write_element(\XMLWriter $writer, string $name, ?string $content = null): bool {}

function xmlwriter_write_element_ns(\XMLWriter $writer, ?string $prefix, string $name, ?string $namespace, ?string $content = null): bool {}

function xmlwriter_start_pi(\XMLWriter $writer, string $target): bool {}

function xmlwriter_end_pi(\XMLWriter $writer): bool {}

function xmlwriter_write_pi(\XMLWriter $writer, string $target, string $content): bool {}

function xmlwriter_start_cdata(\XMLWriter $writer): bool {}

function xmlwriter_end_cdata(\XMLWriter $writer): bool {}

function xmlwriter_write_cdata(\XMLWriter $writer, string $content): bool {}

function xmlwriter_text(\XMLWriter $writer, string $content): bool {}

function xmlwriter_write_raw(\XMLWriter $writer, string $content): bool {}

function xmlwriter_start_document(\XMLWriter $writer, ?string $version = '1.0', ?string $encoding = null, ?string $standalone = null): bool {}

function xmlwriter_end_document(\XMLWriter $writer): bool {}

function xmlwriter_write_comment(\XMLWriter $writer, string $content): bool {}

function xmlwriter_start_dtd(\XMLWriter $writer, string $qualifiedName, ?string $publicId = null, ?string $systemId = null): bool {}

function xmlwriter_end_dtd(\XMLWriter $writer): bool {}

}
