<?php

// Declarations of PHP's pcntl extension, as PHP 8.2.36's reflection gives them.

namespace {

const WNOHANG = 1;

const WUNTRACED = 2;

const WCONTINUED = 8;

const SIG_IGN = 1;

const SIG_DFL = 0;

const SIG_ERR = -1;

const SIGHUP = 1;

const SIGINT = 2;

const SIGQUIT = 3;

const SIGILL = 4;

const SIGTRAP = 5;

const SIGABRT = 6;

const SIGIOT = 6;

const SIGBUS = 7;

const SIGFPE = 8;

}
