<?php

// Declarations of PHP's standard extension, as PHP 8.2.36's reflection gives them.

namespace {

const STR_PAD_LEFT = 0;

const STR_PAD_RIGHT = 1;

const STR_PAD_BOTH = 2;

const PATHINFO_DIRNAME = 1;

const PATHINFO_BASENAME = 2;

const PATHINFO_EXTENSION = 4;

const PATHINFO_FILENAME = 8;

const PATHINFO_ALL = 15;

const CHAR_MAX = 127;

const LC_CTYPE = 0;

const LC_NUMERIC = 1;

const LC_TIME = 2;

const LC_COLLATE = 3;

const LC_MONETARY = 4;

const LC_ALL = 6;

}
