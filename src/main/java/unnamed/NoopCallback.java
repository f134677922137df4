/*
 * Implements Callback while declaring no members of its own.
 */
package unnamed;

public final class NoopCallback implements Callback {
}
