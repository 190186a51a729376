package org.op.tools.observers;

/**
 * Observer with a single event method; usable wherever a {@link Delegs.VoidObserver} (params null)
 * or a {@link Delegs.ExceptionObserver} (params = the exception) is expected.
 */
public abstract class ObserverEventWithParams implements Delegs.VoidObserver, Delegs.ExceptionObserver {

	public abstract void event(Object params);

	@Override
	public void invoke() {
		event(null);
	}

	@Override
	public void invoke(Exception e) {
		event(e);
	}
}
