<?php

// Declarations of PHP's tokenizer extension, as PHP 8.2.36's reflection gives them.

namespace {

const T_REQUIRE = 275;

const T_REQUIRE_ONCE = 276;

const T_LOGICAL_OR = 277;

const T_LOGICAL_XOR = 278;

const T_LOGICAL_AND = 279;

const T_PRINT = 280;

const T_YIELD = 281;

const T_YIELD_FROM = 282;

const T_INSTANCEOF = 283;

const T_NEW = 284;

const T_CLONE = 285;

const T_EXIT = 286;

const T_IF = 287;

const T_ELSEIF = 288;

const T_ELSE = 289;

}
