<?php

// Declarations of PHP's filter extension, as PHP 8.2.36's reflection gives them.

namespace {

const FILTER_FLAG_ALLOW_SCIENTIFIC = 16384;

const FILTER_FLAG_PATH_REQUIRED = 262144;

const FILTER_FLAG_QUERY_REQUIRED = 524288;

const FILTER_FLAG_IPV4 = 1048576;

const FILTER_FLAG_IPV6 = 2097152;

const FILTER_FLAG_NO_RES_RANGE = 4194304;

const FILTER_FLAG_NO_PRIV_RANGE = 8388608;

const FILTER_FLAG_GLOBAL_RANGE = 268435456;

const FILTER_FLAG_HOSTNAME = 1048576;

const FILTER_FLAG_EMAIL_UNICODE = 1048576;

function filter_has_var(int $input_type, string $var_name): bool {}

function filter_input(int $type, string $var_name, int $filter = 516, array|int $options = 0): mixed {}

function filter_var(mixed $value, int $filter = 516, array|int $options = 0): mixed {}

function filter_input_array(int $type, array|int $options = 516, bool $add_empty = true): array|false|null {}

function filter_var_array(array $array, array|int $options = 516, bool $add_empty = true): array|false|null {}

}
