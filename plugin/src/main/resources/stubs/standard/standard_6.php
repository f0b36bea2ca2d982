<?php

// Declarations of PHP's standard extension, as PHP 8.2.36's reflection gives them.

namespace {

const DNS_NAPTR = 67108864;

const DNS_AAAA = 134217728;

const DNS_A6 = 16777216;

const DNS_ANY = 268435456;

const DNS_ALL = 251721779;

const IMAGETYPE_GIF = 1;

const IMAGETYPE_JPEG = 2;

const IMAGETYPE_PNG = 3;

const IMAGETYPE_SWF = 4;

const IMAGETYPE_PSD = 5;

const IMAGETYPE_BMP = 6;

const IMAGETYPE_TIFF_II = 7;

const IMAGETYPE_TIFF_MM = 8;

const IMAGETYPE_JPC = 9;

const IMAGETYPE_JP2 = 10;

}
