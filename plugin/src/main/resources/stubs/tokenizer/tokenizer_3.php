<?php

// Declarations of PHP's tokenizer extension, as PHP 8.2.36's reflection gives them.

namespace {

const T_ENDIF = 290;

const T_ECHO = 291;

const T_DO = 292;

const T_WHILE = 293;

const T_ENDWHILE = 294;

const T_FOR = 295;

const T_ENDFOR = 296;

const T_FOREACH = 297;

const T_ENDFOREACH = 298;

const T_DECLARE = 299;

const T_ENDDECLARE = 300;

const T_AS = 301;

const T_SWITCH = 302;

const T_ENDSWITCH = 303;

const T_CASE = 304;

}
