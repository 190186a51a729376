package org.op.video.job.copypaste;

import java.lang.reflect.Field;

/**
 * Turns a SettingsCopyChoice into XML: one element per group, named like its field.
 */
public class SettingsCopyChoiceXml extends BaseXml {

	public static final String S_COPYCHOICE = "copychoice";

	public String getXml(SettingsCopyChoice choice) {
		StringBuilder output = new StringBuilder();
		output.append(open(S_COPYCHOICE));
		for (Field field : SettingsCopyChoice.class.getFields()) {
			try {
				output.append(openClose(field.getName(), field.getBoolean(choice)));
			} catch (IllegalAccessException e) {
				// public fields
			}
		}
		output.append(close(S_COPYCHOICE));
		return output.toString();
	}
}
