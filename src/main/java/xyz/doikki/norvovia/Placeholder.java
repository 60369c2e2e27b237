/*
 * An empty final class with no members, so nothing can extend it.
 */
package xyz.doikki.norvovia;

public final class Placeholder {
}
