package org.op.tools.web;

import java.util.regex.Pattern;

public class WebTools {

	private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+'-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

	/** A plain address like name@host.tld; null is not valid. */
	public static boolean isValidEmailAddress(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}
}
