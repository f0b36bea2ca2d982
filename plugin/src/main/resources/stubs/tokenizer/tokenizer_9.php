<?php

// Declarations of PHP's tokenizer extension, as PHP 8.2.36's reflection gives them.

namespace {

const T_ARRAY_CAST = 380;

const T_OBJECT_CAST = 381;

const T_BOOL_CAST = 382;

const T_UNSET_CAST = 383;

const T_OBJECT_OPERATOR = 384;

const T_NULLSAFE_OBJECT_OPERATOR = 385;

const T_DOUBLE_ARROW = 386;

const T_COMMENT = 387;

const T_DOC_COMMENT = 388;

const T_OPEN_TAG = 389;

const T_OPEN_TAG_WITH_ECHO = 390;

const T_CLOSE_TAG = 391;

const T_WHITESPACE = 392;

const T_START_HEREDOC = 393;

const T_END_HEREDOC = 394;

}
