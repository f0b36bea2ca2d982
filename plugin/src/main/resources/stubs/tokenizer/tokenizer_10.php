<?php

// Declarations of PHP's tokenizer extension, as PHP 8.2.36's reflection gives them.

namespace {

const T_DOLLAR_OPEN_CURLY_BRACES = 395;

const T_CURLY_OPEN = 396;

const T_PAAMAYIM_NEKUDOTAYIM = 397;

const T_NS_SEPARATOR = 398;

const T_ELLIPSIS = 399;

const T_COALESCE = 400;

const T_POW = 401;

const T_POW_EQUAL = 402;

const T_AMPERSAND_FOLLOWED_BY_VAR_OR_VARARG = 403;

const T_AMPERSAND_NOT_FOLLOWED_BY_VAR_OR_VARARG = 404;

const T_BAD_CHARACTER = 405;

const T_DOUBLE_COLON = 397;

const TOKEN_PARSE = 1;

function token_get_all(string $code, int $flags = 0): array {}

function token_name(int $id): string {}

}
