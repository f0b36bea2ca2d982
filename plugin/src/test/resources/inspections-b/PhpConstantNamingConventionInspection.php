<?php
const lowercase_name = 1;
