package org.op.tools.threading.pipeline;

/**
 * An element passed between pipeline stages. {@link OrderedQueue} hands elements out in the order of
 * their index.
 */
public interface QueueElement {

	/** Position in the stream (0, 1, 2, ...): the hand-out order. */
	int getIndex();

	/** The payload, e.g. a cut section. */
	Object getElement();
}
