/*
 * Carries a list position and an Anchor; -1 and null mean unset.
 */
package com.alvavex.svenbenny.mibkit.events;

import com.alvavex.svenbenny.mibkit.model.Anchor;

public class TransitionEvent {

	public int mPosition = -1;
	public Anchor mTransition = null;
}
