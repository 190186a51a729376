package org.op.tools.fx;

import java.util.HashMap;
import java.util.Map;

/** Class loader that remembers the classes found and not found by its parent, which speeds up
 * the many lookups FXMLLoader makes for tag names. */
public class CachingClassLoader extends ClassLoader
{
	/** A null value records a class that was not found. */
	private final Map<String, Class<?>> classes = new HashMap<>();

	public CachingClassLoader(ClassLoader parent)
	{
		super(parent);
	}

	@Override
	public synchronized Class<?> loadClass(String name) throws ClassNotFoundException
	{
		if (classes.containsKey(name))
		{
			Class<?> c = classes.get(name);
			if (c == null)
			{
				throw new ClassNotFoundException(name);
			}
			return c;
		}
		try
		{
			Class<?> c = super.loadClass(name);
			classes.put(name, c);
			return c;
		}
		catch (ClassNotFoundException e)
		{
			classes.put(name, null);
			throw e;
		}
	}
}
