<?php

// Declarations of PHP's pcntl extension, as PHP 8.2.36's reflection gives them.

namespace {

const PRIO_PROCESS = 0;

const SIG_BLOCK = 0;

const SIG_UNBLOCK = 1;

const SIG_SETMASK = 2;

const SI_USER = 0;

const SI_KERNEL = 128;

const SI_QUEUE = -1;

const SI_TIMER = -2;

const SI_MESGQ = -3;

const SI_ASYNCIO = -4;

const SI_SIGIO = -5;

const SI_TKILL = -6;

const CLD_EXITED = 1;

const CLD_KILLED = 2;

const CLD_DUMPED = 3;

}
