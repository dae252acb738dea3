package com.ixnotec.dragon.toolkit.elvis;

public class ElvisError {
}
