<?php

// Declarations of PHP's Core extension, as PHP 8.2.36's reflection gives them.

namespace {

const UPLOAD_ERR_CANT_WRITE = 7;

const UPLOAD_ERR_EXTENSION = 8;

const PHP_CLI_PROCESS_TITLE = true;

define('STDIN', fopen('php://stdin', 'r'));

define('STDOUT', fopen('php://stdout', 'w'));

define('STDERR', fopen('php://stderr', 'w'));

function zend_version(): string {}

function func_num_args(): int {}

function func_get_arg(int $position): mixed {}

function func_get_args(): array {}

function strlen(string $string): int {}

function strcmp(string $string1, string $string2): int {}

function strncmp(string $string1, string $string2, int $length): int {}

function strcasecmp(string $string1, string $string2): int {}

function strncasecmp(string $string1, string $string2, int $length): int {}

}
