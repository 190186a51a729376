/*
 * Static helpers for arrays: lookup by equals that tolerates null, element-wise float comparison,
 * and a maximum for long arrays.
 */
package org.op.tools.misc;

/**
 * Arrays help.
 * 
 */
public class ArrayTools {
	public static boolean contains(final Object[] array, final Object item) {
		int idx = getIndex(array, item);
		
		if(idx >= 0) {
			return true;
		}
		
		return false;
	}
	
	public static boolean equals(float[] array1, float[] array2) {
		if(array1 == null && array2 == null) return true;
		if(array1 == null && array2 != null || array1 != null && array2 == null) return false;
		if(array1.length != array2.length) return false;
		
		for(int i = 0; i < array1.length; i++) {
			if(array1[i] != array2[i]) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Uses Objects.equals, so a null item matches the first null element. A null array gives -1,
	 * which contains reports as false.
	 */
	public static int getIndex(final Object[] array, final Object item) {
		if(array == null) return -1;
		
		for(int i = 0; i < array.length; i++) {
			if(java.util.Objects.equals(array[i], item)) {
				return i;
			}
		}
		
		return -1;
	}

	public static long getMax(long[] array) {
		// An empty array returns Long.MIN_VALUE.
		long max = Long.MIN_VALUE;
		
		for(int i = 0; i < array.length; i++) {
			if(array[i] > max) {
				max = array[i];
			}
		}
		
		return max;
	}
}
