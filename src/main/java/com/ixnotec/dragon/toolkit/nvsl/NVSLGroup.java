package com.ixnotec.dragon.toolkit.nvsl;

public class NVSLGroup {
}
