/*
 * One method: a result goes in, a result or null comes out.
 */
package com.ixnotec.dragon.toolkit.elvis;

/** Rewrites a result's n-best list; null when nothing is left. */
public interface ElvisResultFilter {
    ElvisResult applyFilter(ElvisResult result);
}
