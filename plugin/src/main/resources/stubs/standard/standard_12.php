<?php

// Declarations of PHP's standard extension, as PHP 8.2.36's reflection gives them.

namespace {

const CREDITS_QA = 64;

const CREDITS_ALL = 4294967295;

const HTML_SPECIALCHARS = 0;

const HTML_ENTITIES = 1;

const ENT_COMPAT = 2;

const ENT_QUOTES = 3;

const ENT_NOQUOTES = 0;

const ENT_IGNORE = 4;

const ENT_SUBSTITUTE = 8;

const ENT_DISALLOWED = 128;

const ENT_HTML401 = 0;

const ENT_XML1 = 16;

const ENT_XHTML = 32;

const ENT_HTML5 = 48;

const SEEK_SET = 0;

}
