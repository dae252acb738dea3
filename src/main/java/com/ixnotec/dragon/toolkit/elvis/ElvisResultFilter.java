package com.ixnotec.dragon.toolkit.elvis;

public interface ElvisResultFilter {
}
