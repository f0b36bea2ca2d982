<?php

// Declarations of PHP's standard extension, as PHP 8.2.36's reflection gives them.

namespace {

const LOG_AUTHPRIV = 80;

const LOG_LOCAL0 = 128;

const LOG_LOCAL1 = 136;

const LOG_LOCAL2 = 144;

const LOG_LOCAL3 = 152;

const LOG_LOCAL4 = 160;

const LOG_LOCAL5 = 168;

const LOG_LOCAL6 = 176;

const LOG_LOCAL7 = 184;

const LOG_PID = 1;

const LOG_CONS = 2;

const LOG_ODELAY = 4;

const LOG_NDELAY = 8;

const LOG_NOWAIT = 16;

const LOG_PERROR = 32;

}
