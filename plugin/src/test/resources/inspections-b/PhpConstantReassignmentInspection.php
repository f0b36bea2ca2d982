<?php
const LIMIT = 1;
const LIMIT = 2;
