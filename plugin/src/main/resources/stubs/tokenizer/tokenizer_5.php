<?php

// Declarations of PHP's tokenizer extension, as PHP 8.2.36's reflection gives them.

namespace {

const T_GLOBAL = 320;

const T_STATIC = 321;

const T_ABSTRACT = 322;

const T_FINAL = 323;

const T_PRIVATE = 324;

const T_PROTECTED = 325;

const T_PUBLIC = 326;

const T_READONLY = 327;

const T_VAR = 328;

const T_UNSET = 329;

const T_ISSET = 330;

const T_EMPTY = 331;

const T_HALT_COMPILER = 332;

const T_CLASS = 333;

const T_TRAIT = 334;

}
