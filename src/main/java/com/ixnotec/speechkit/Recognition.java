package com.ixnotec.speechkit;

public interface Recognition {
}
