<?php

// Declarations of PHP's tokenizer extension, as PHP 8.2.36's reflection gives them.

namespace {

const T_DEFAULT = 305;

const T_MATCH = 306;

const T_BREAK = 307;

const T_CONTINUE = 308;

const T_GOTO = 309;

const T_FUNCTION = 310;

const T_FN = 311;

const T_CONST = 312;

const T_RETURN = 313;

const T_TRY = 314;

const T_CATCH = 315;

const T_FINALLY = 316;

const T_THROW = 317;

const T_USE = 318;

const T_INSTEADOF = 319;

}
