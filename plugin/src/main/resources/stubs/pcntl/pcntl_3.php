<?php

// Declarations of PHP's pcntl extension, as PHP 8.2.36's reflection gives them.

namespace {

const SIGURG = 23;

const SIGXCPU = 24;

const SIGXFSZ = 25;

const SIGVTALRM = 26;

const SIGPROF = 27;

const SIGWINCH = 28;

const SIGPOLL = 29;

const SIGIO = 29;

const SIGPWR = 30;

const SIGSYS = 31;

const SIGBABY = 31;

const SIGRTMIN = 34;

const SIGRTMAX = 64;

const PRIO_PGRP = 1;

const PRIO_USER = 2;

}
