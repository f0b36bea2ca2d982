<?php

// Declarations of PHP's tokenizer extension, as PHP 8.2.36's reflection gives them.

namespace {

const T_INTERFACE = 335;

const T_ENUM = 336;

const T_EXTENDS = 337;

const T_IMPLEMENTS = 338;

const T_NAMESPACE = 339;

const T_LIST = 340;

const T_ARRAY = 341;

const T_CALLABLE = 342;

const T_LINE = 343;

const T_FILE = 344;

const T_DIR = 345;

const T_CLASS_C = 346;

const T_TRAIT_C = 347;

const T_METHOD_C = 348;

const T_FUNC_C = 349;

}
