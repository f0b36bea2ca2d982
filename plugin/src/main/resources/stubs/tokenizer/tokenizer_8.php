<?php

// Declarations of PHP's tokenizer extension, as PHP 8.2.36's reflection gives them.

namespace {

const T_BOOLEAN_AND = 365;

const T_IS_EQUAL = 366;

const T_IS_NOT_EQUAL = 367;

const T_IS_IDENTICAL = 368;

const T_IS_NOT_IDENTICAL = 369;

const T_IS_SMALLER_OR_EQUAL = 370;

const T_IS_GREATER_OR_EQUAL = 371;

const T_SPACESHIP = 372;

const T_SL = 373;

const T_SR = 374;

const T_INC = 375;

const T_DEC = 376;

const T_INT_CAST = 377;

const T_DOUBLE_CAST = 378;

const T_STRING_CAST = 379;

}
