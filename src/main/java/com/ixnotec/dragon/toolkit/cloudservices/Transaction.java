package com.ixnotec.dragon.toolkit.cloudservices;

public class Transaction {
}
