<?php

// Declarations of PHP's pcntl extension, as PHP 8.2.36's reflection gives them.

namespace {

const PCNTL_EPERM = 1;

const PCNTL_ENOMEM = 12;

const PCNTL_E2BIG = 7;

const PCNTL_EFAULT = 14;

const PCNTL_EIO = 5;

const PCNTL_EISDIR = 21;

const PCNTL_ELIBBAD = 80;

const PCNTL_ELOOP = 40;

const PCNTL_EMFILE = 24;

const PCNTL_ENAMETOOLONG = 36;

const PCNTL_ENFILE = 23;

const PCNTL_ENOENT = 2;

const PCNTL_ENOEXEC = 8;

const PCNTL_ENOTDIR = 20;

const PCNTL_ETXTBSY = 26;

}
