<?php

// Declarations of PHP's standard extension, as PHP 8.2.36's reflection gives them.

namespace {

function nl2br(string $string, bool $use_xhtml = true): string {}

function strip_tags(string $string, array|string|null $allowed_tags = null): string {}

function setlocale(int $category, $locales, ...$rest): string|false {}

function parse_str(string $string, &$result): void {}

function str_getcsv(string $string, string $separator = ',', string $enclosure = '"', string $escape = '\\'): array {}

function str_repeat(string $string, int $times): string {}

function count_chars(string $string, int $mode = 0): array|string {}

function strnatcmp(string $string1, string $string2): int {}

function localeconv(): array {}

function strnatcasecmp(string $string1, string $string2): int {}

function substr_count(string $haystack, string $needle, int $offset = 0, ?int $length = null): int {}

function str_pad(string $string, int $length, string $pad_string = ' ', int $pad_type = 1): string {}

function sscanf(string $string, string $format, mixed &...$vars): array|int|null {}

function str_rot13(string $string): string {}

function str_shuffle(string $string): string {}

}
