<?php

// Declarations of PHP's pcntl extension, as PHP 8.2.36's reflection gives them.

namespace {

const SIGKILL = 9;

const SIGUSR1 = 10;

const SIGSEGV = 11;

const SIGUSR2 = 12;

const SIGPIPE = 13;

const SIGALRM = 14;

const SIGTERM = 15;

const SIGSTKFLT = 16;

const SIGCLD = 17;

const SIGCHLD = 17;

const SIGCONT = 18;

const SIGSTOP = 19;

const SIGTSTP = 20;

const SIGTTIN = 21;

const SIGTTOU = 22;

}
