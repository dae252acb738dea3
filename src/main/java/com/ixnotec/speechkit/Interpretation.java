package com.ixnotec.speechkit;

public interface Interpretation {
}
