/*
 * An immutable name-value pair; CloudConfig carries a list of them to the cloud services.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

/** One named setting for the cloud connection. */
public class NMTConfig {
    public final String name;
    public final String value;

    public NMTConfig(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
