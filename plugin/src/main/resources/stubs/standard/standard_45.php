<?php

// Declarations of PHP's standard extension, as PHP 8.2.36's reflection gives them.

namespace {

function str_word_count(string $string, int $format = 0, ?string $characters = null): array|int {}

function str_split(string $string, int $length = 1): array {}

function strpbrk(string $string, string $characters): string|false {}

function substr_compare(string $haystack, string $needle, int $offset, ?int $length = null, bool $case_insensitive = false): int {}

/** @deprecated */
#[\Deprecated]
function utf8_encode(string $string): string {}

/** @deprecated */
#[\Deprecated]
function utf8_decode(string $string): string {}

function opendir(string $directory, $context = null) {}

function dir(string $directory, $context = null): \Directory|false {}

function closedir($dir_handle = null): void {}

function chdir(string $directory): bool {}

function chroot(string $directory): bool {}

function getcwd(): string|false {}

function rewinddir($dir_handle = null): void {}

function readdir($dir_handle = null): string|false {}

function scandir(string $directory, int $sorting_order = 0, $context = null): array|false {}

}
