<?php

// Declarations of PHP's zlib extension, as PHP 8.2.36's reflection gives them.

namespace {

const ZLIB_DEFAULT_STRATEGY = 0;

const ZLIB_VERSION = '1.2.13';

const ZLIB_VERNUM = 4816;

const ZLIB_OK = 0;

const ZLIB_STREAM_END = 1;

const ZLIB_NEED_DICT = 2;

const ZLIB_ERRNO = -1;

const ZLIB_STREAM_ERROR = -2;

const ZLIB_DATA_ERROR = -3;

const ZLIB_MEM_ERROR = -4;

const ZLIB_BUF_ERROR = -5;

const ZLIB_VERSION_ERROR = -6;

function ob_gzhandler(string $data, int $flags): string|false {}

function zlib_get_coding_type(): string|false {}

function gzfile(string $filename, int $use_include_path = 0): array|false {}

}
