<?php

// Declarations of PHP's standard extension, as PHP 8.2.36's reflection gives them.

namespace {

function fnmatch(string $pattern, string $filename, int $flags = 0): bool {}

function sys_get_temp_dir(): string {}

function fileatime(string $filename): int|false {}

function filectime(string $filename): int|false {}

function filegroup(string $filename): int|false {}

function fileinode(string $filename): int|false {}

function filemtime(string $filename): int|false {}

function fileowner(string $filename): int|false {}

function fileperms(string $filename): int|false {}

function filesize(string $filename): int|false {}

function filetype(string $filename): string|false {}

function file_exists(string $filename): bool {}

function is_writable(string $filename): bool {}

function is_writeable(string $filename): bool {}

function is_readable(string $filename): bool {}

}
