<?php

// Declarations of PHP's xmlwriter extension, as PHP 8.2.36's reflection gives them.

namespace {

function xmlwriter_open_uri(string $uri): \XMLWriter|false {}

function xmlwriter_open_memory(): \XMLWriter|false {}

function xmlwriter_set_indent(\XMLWriter $writer, bool $enable): bool {}

function xmlwriter_set_indent_string(\XMLWriter $writer, string $indentation): bool {}

function xmlwriter_start_comment(\XMLWriter $writer): bool {}

function xmlwriter_end_comment(\XMLWriter $writer): bool {}

function xmlwriter_start_attribute(\XMLWriter $writer, string $name): bool {}

function xmlwriter_end_attribute(\XMLWriter $writer): bool {}

function xmlwriter_write_attribute(\XMLWriter $writer, string $name, string $value): bool {}

function xmlwriter_start_attribute_ns(\XMLWriter $writer, ?string $prefix, string $name, ?string $namespace): bool {}

function xmlwriter_write_attribute_ns(\XMLWriter $writer, ?string $prefix, string $name, ?string $namespace, string $value): bool {}

function xmlwriter_start_element(\XMLWriter $writer, string $name): bool {}

function xmlwriter_end_element(\XMLWriter $writer): bool {}

function xmlwriter_full_end_element(\XMLWriter $writer): bool {}

function xmlwriter_start_element_ns(\XMLWriter $writer, ?string $prefix, string $name, ?string $namespace): bool {}

}
