<?php

// Declarations of PHP's tokenizer extension, as PHP 8.2.36's reflection gives them.

namespace {

const T_NS_C = 350;

const T_ATTRIBUTE = 351;

const T_PLUS_EQUAL = 352;

const T_MINUS_EQUAL = 353;

const T_MUL_EQUAL = 354;

const T_DIV_EQUAL = 355;

const T_CONCAT_EQUAL = 356;

const T_MOD_EQUAL = 357;

const T_AND_EQUAL = 358;

const T_OR_EQUAL = 359;

const T_XOR_EQUAL = 360;

const T_SL_EQUAL = 361;

const T_SR_EQUAL = 362;

const T_COALESCE_EQUAL = 363;

const T_BOOLEAN_OR = 364;

}
