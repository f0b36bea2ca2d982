<?php

// Declarations of PHP's standard extension, as PHP 8.2.36's reflection gives them.

namespace {

function ord(string $character): int {}

function chr(int $codepoint): string {}

function ucfirst(string $string): string {}

function lcfirst(string $string): string {}

function ucwords(string $string, string $separators = " \x09\x0d\x0a\x0c\x0b"): string {}

function strtr(string $string, array|string $from, ?string $to = null): string {}

function strrev(string $string): string {}

function similar_text(string $string1, string $string2, &$percent = null): int {}

function addcslashes(string $string, string $characters): string {}

function addslashes(string $string): string {}

function stripcslashes(string $string): string {}

function stripslashes(string $string): string {}

function str_replace(array|string $search, array|string $replace, array|string $subject, &$count = null): array|string {}

function str_ireplace(array|string $search, array|string $replace, array|string $subject, &$count = null): array|string {}

function hebrev(string $string, int $max_chars_per_line = 0): string {}

}
