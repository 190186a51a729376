/*
 * Collects single-method callback interfaces taking none, one or two values, so callers can pass
 * lambdas or method references.
 */
package org.op.tools.observers;

/**
 * Callback types.
 */
public class Delegs {

	public interface VoidObserver {
		void invoke();
	}

	public interface StringObserver {
		void invoke(String s);
	}

	public interface IntObserver {
		void invoke(int i);
	}

	public interface IntDoubleObserver {
		void invoke(int i, double d);
	}

	public interface ObjectObserver {
		void invoke(Object o);
	}

	public interface ExceptionObserver {
		void invoke(Exception e);
	}

	public interface DoubleObserver {
		void invoke(double d);
	}
}
