<?php

// Declarations of PHP's pcntl extension, as PHP 8.2.36's reflection gives them.

namespace {

const CLD_TRAPPED = 4;

const CLD_STOPPED = 5;

const CLD_CONTINUED = 6;

const TRAP_BRKPT = 1;

const TRAP_TRACE = 2;

const POLL_IN = 1;

const POLL_OUT = 2;

const POLL_MSG = 3;

const POLL_ERR = 4;

const POLL_PRI = 5;

const POLL_HUP = 6;

const ILL_ILLOPC = 1;

const ILL_ILLOPN = 2;

const ILL_ILLADR = 3;

const ILL_ILLTRP = 4;

}
