<?php

// Declarations of PHP's standard extension, as PHP 8.2.36's reflection gives them.

namespace {

function getimagesizefromstring(string $string, &$image_info = null): array|false {}

function phpinfo(int $flags = 4294967295): true {}

function phpversion(?string $extension = null): string|false {}

function phpcredits(int $flags = 4294967295): true {}

function php_sapi_name(): string|false {}

function php_uname(string $mode = 'a'): string {}

function php_ini_scanned_files(): string|false {}

function php_ini_loaded_file(): string|false {}

function iptcembed(string $iptc_data, string $filename, int $spool = 0): string|bool {}

function iptcparse(string $iptc_block): array|false {}

function levenshtein(string $string1, string $string2, int $insertion_cost = 1, int $replacement_cost = 1, int $deletion_cost = 1): int {}

function readlink(string $path): string|false {}

function linkinfo(string $path): int|false {}

function symlink(string $target, string $link): bool {}

function link(string $target, string $link): bool {}

}
