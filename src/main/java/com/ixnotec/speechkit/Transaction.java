package com.ixnotec.speechkit;

public interface Transaction {
}
