<?php

// Declarations of PHP's tokenizer extension, as PHP 8.2.36's reflection gives them.

namespace {

const T_LNUMBER = 260;

const T_DNUMBER = 261;

const T_STRING = 262;

const T_NAME_FULLY_QUALIFIED = 263;

const T_NAME_RELATIVE = 264;

const T_NAME_QUALIFIED = 265;

const T_VARIABLE = 266;

const T_INLINE_HTML = 267;

const T_ENCAPSED_AND_WHITESPACE = 268;

const T_CONSTANT_ENCAPSED_STRING = 269;

const T_STRING_VARNAME = 270;

const T_NUM_STRING = 271;

const T_INCLUDE = 272;

const T_INCLUDE_ONCE = 273;

const T_EVAL = 274;

}
