<?php

// Declarations of PHP's standard extension, as PHP 8.2.36's reflection gives them.

namespace {

const IMAGETYPE_JPX = 11;

const IMAGETYPE_JB2 = 12;

const IMAGETYPE_SWC = 13;

const IMAGETYPE_IFF = 14;

const IMAGETYPE_WBMP = 15;

const IMAGETYPE_JPEG2000 = 9;

const IMAGETYPE_XBM = 16;

const IMAGETYPE_ICO = 17;

const IMAGETYPE_WEBP = 18;

const IMAGETYPE_AVIF = 19;

const IMAGETYPE_UNKNOWN = 0;

const IMAGETYPE_COUNT = 20;

const LOG_EMERG = 0;

const LOG_ALERT = 1;

const LOG_CRIT = 2;

}
