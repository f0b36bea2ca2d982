<?php

// Declarations of PHP's fileinfo extension, as PHP 8.2.36's reflection gives them.

namespace {

const FILEINFO_NONE = 0;

const FILEINFO_SYMLINK = 2;

const FILEINFO_MIME = 1040;

const FILEINFO_MIME_TYPE = 16;

const FILEINFO_MIME_ENCODING = 1024;

const FILEINFO_DEVICES = 8;

const FILEINFO_CONTINUE = 32;

const FILEINFO_PRESERVE_ATIME = 128;

const FILEINFO_RAW = 256;

const FILEINFO_APPLE = 2048;

const FILEINFO_EXTENSION = 16777216;

function finfo_open(int $flags = 0, ?string $magic_database = null): \finfo|false {}

function finfo_close(\finfo $finfo): bool {}

function finfo_set_flags(\finfo $finfo, int $flags): bool {}

function finfo_file(\finfo $finfo, string $filename, int $flags = 0, $context = null): string|false {}

}
