<?php

// Declarations of PHP's intl extension, as PHP 8.2.36's reflection gives them.

namespace {

function numfmt_get_error_code(\NumberFormatter $formatter): int {}

function numfmt_get_error_message(\NumberFormatter $formatter): string {}

function grapheme_strlen(string $string): int|false|null {}

function grapheme_strpos(string $haystack, string $needle, int $offset = 0): int|false {}

function grapheme_stripos(string $haystack, string $needle, int $offset = 0): int|false {}

function grapheme_strrpos(string $haystack, string $needle, int $offset = 0): int|false {}

function grapheme_strripos(string $haystack, string $needle, int $offset = 0): int|false {}

function grapheme_substr(string $string, int $offset, ?int $length = null): string|false {}

function grapheme_strstr(string $haystack, string $needle, bool $beforeNeedle = false): string|false {}

function grapheme_stristr(string $haystack, string $needle, bool $beforeNeedle = false): string|false {}

function grapheme_extract(string $haystack, int $size, int $type = 0, int $offset = 0, &$next = null): string|false {}

function idn_to_ascii(string $domain, int $flags = 0, int $variant = 1, &$idna_info = null): string|false {}

function idn_to_utf8(string $domain, int $flags = 0, int $variant = 1, &$idna_info = null): string|false {}

function locale_get_default(): string {}

function locale_set_default(string $locale): bool {}

}
