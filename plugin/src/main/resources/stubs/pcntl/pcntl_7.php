<?php

// Declarations of PHP's pcntl extension, as PHP 8.2.36's reflection gives them.

namespace {

const BUS_ADRERR = 2;

const BUS_OBJERR = 3;

const CLONE_NEWNS = 131072;

const CLONE_NEWIPC = 134217728;

const CLONE_NEWUTS = 67108864;

const CLONE_NEWNET = 1073741824;

const CLONE_NEWPID = 536870912;

const CLONE_NEWUSER = 268435456;

const CLONE_NEWCGROUP = 33554432;

const PCNTL_EINTR = 4;

const PCNTL_ECHILD = 10;

const PCNTL_EINVAL = 22;

const PCNTL_EAGAIN = 11;

const PCNTL_ESRCH = 3;

const PCNTL_EACCES = 13;

}
