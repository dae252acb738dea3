package com.ixnotec.dragon.toolkit.cloudservices;

public interface CommandContext {
}
