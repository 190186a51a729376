/*
 * Round-trips objects through Java serialisation in memory: getBytes writes an object graph to
 * bytes that getObject reads back.
 */
package org.op.tools.misc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Java serialisation to and from byte arrays.
 */
public class SerializerTools {

	public static byte[] getBytes(Object o) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
			oos.writeObject(o);
		}
		// Read only after the try has closed the stream, which flushes its buffered data into bos.
		return bos.toByteArray();
	}

	public static Object getObject(byte[] data) throws IOException, ClassNotFoundException {
		try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data))) {
			return ois.readObject();
		}
	}
}
