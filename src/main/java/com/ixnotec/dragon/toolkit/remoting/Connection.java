package com.ixnotec.dragon.toolkit.remoting;

public class Connection {
}
