/*
 * A predicate that decides whether a given photo set is accepted.
 */
package app.pages;

import app.control.Network2;

public interface PhotoSetFilter {
    boolean accept(Network2 photoSet);
}
