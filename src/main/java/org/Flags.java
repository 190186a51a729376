/*
 * Holds six public mutable boolean state flags, each starting false.
 */
package org;

public final class Flags {

	public boolean modified = false, changed = false, flipped = false,
			active = false, busy = false, gray = false;
}
