/*
 * Shows a contact form in a loop until the user cancels, or until the name and message are
 * non-empty and the email address is valid. It then posts the form together with the application
 * log to the contact URL taken from the application strings. Name and email are prefilled from two
 * stored options and written back after the request, so the next call starts with the values last
 * sent. Field values are read back from the dialog's result map, keyed by each field's label text.
 */
package org.op.tools.fx.web;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.stage.Stage;

import org.apache.http.client.methods.HttpPost;
import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.dialogs.InputDescriptor;
import org.op.tools.logging.Logger;
import org.op.tools.misc.StringTools;
import org.op.tools.web.HttpRequestHelper;
import org.op.tools.web.WebTools;

/**
 * Sends a "Contact Us" message to the application's contact URL.
 * 
 */
public class ContactUs {
	
	public void contact(Stage parent) {
		String currName = "";
		
		// String.valueOf turns an unset option into the text "null", which this check treats as no
		// default. A stored value that is that word, in any letter case, is also dropped.
		String defaultName = String.valueOf(AppOptionsStore.getInstance().getOption(69));
		
		if(!defaultName.equalsIgnoreCase("null")) {
			currName = defaultName;
		}
		
		String currEmail = "";
		String defaultEmail = String.valueOf(AppOptionsStore.getInstance().getOption(70));
		
		if(!defaultEmail.equalsIgnoreCase("null")) {
			currEmail = defaultEmail;
		}
		
		String currSubject = "";
		String currMessage = "";
		String address = null;
		
		Map<String, String> returnValues = null;
		
		// Each pass rebuilds the fields from the values entered so far, so a rejected form
		// reappears with the user's text instead of blanks.
		do {
			String nameLabel = JavaApplication.getLabel("cmsgname");
			String emailLabel = JavaApplication.getLabel("cmsgmail");
			String subjectLabel = JavaApplication.getLabel("cmsgsubj");
			String messageLabel = JavaApplication.getLabel("cmsgmsg");
			String logLabel = "AppLog";
			
			List<InputDescriptor> inputDescriptors = new ArrayList<InputDescriptor>();
			
			inputDescriptors.add(new InputDescriptor(0, nameLabel, false, currName, true));
			inputDescriptors.add(new InputDescriptor(1, emailLabel, false, currEmail, true));
			inputDescriptors.add(new InputDescriptor(2, subjectLabel, false, currSubject, true));
			inputDescriptors.add(new InputDescriptor(3, messageLabel, true, currMessage, true));
			// The log field is refilled from the logger on every pass, so edits made to it before
			// a rejected submit are replaced.
			inputDescriptors.add(new InputDescriptor(4, logLabel, true, Logger.getLogger().getFullMessage(), true));
			
			returnValues = FxDialogs.input(parent, JavaApplication.getLabel("cmsg"), inputDescriptors);
			// Cancelling the dialog returns null and ends the method without sending or saving
			// anything.
			if(returnValues == null) return;
			
			currMessage = returnValues.get(messageLabel);
			currName = returnValues.get(nameLabel);
			// The email is converted to ASCII before validation, and this converted form is what
			// gets sent and stored. The subject is never checked, so it may be empty.
			currEmail = StringTools.toAsciiString(returnValues.get(emailLabel));
			currSubject = returnValues.get(subjectLabel);
			
			if(currMessage.length() == 0 || currName.length() == 0 || !WebTools.isValidEmailAddress(currEmail)) {
				FxDialogs.error(null, JavaApplication.getLabel("cmsgerrt"), JavaApplication.getLabel("cmsgerrm"));
			} else {
				break;
			}
		} while(true);
		
		StringBuilder fullMessage = new StringBuilder();
		fullMessage.append(currMessage).append("\n\n");
		
		fullMessage.append("APPLOG:\n");
		// The literal key "AppLog" finds the log field because that field's label is this exact
		// text, unlike the other labels, which come from the label table.
		fullMessage.append(returnValues.get("AppLog"));
		
		// Every "Data:" in the message or the log, not only in the header, is sent as "D_TA:".
		String text = fullMessage.toString().replace("Data:", "D_TA:");
		
		// Send request
		address = JavaApplication.getApp().getString(JavaApplication.STR_ID_URL_CONTACTUS);

		HttpRequestHelper httpRequest = new HttpRequestHelper();
		HttpPost postRequest = (HttpPost)httpRequest.GetRequest(address, true);
		
		Map<String, Object> params = new HashMap<>();
		// Each field is cut to a fixed length before posting: 255 characters for name, email and
		// subject, and 900000 for the combined message and log.
		params.put("name", StringTools.truncate(currName, 255));
		params.put("email", StringTools.truncate(currEmail, 255));
		params.put("subject", StringTools.truncate(currSubject, 255));
		params.put("msg", StringTools.truncate(text, 900000));
		String str = "CONTACT_CHECK_PLACEHOLDER";
		params.put("check", str);
		
		httpRequest.setPostParams(postRequest, params);

		httpRequest.executeRequest(httpRequest.getClient(), postRequest);
		
		AppOptionsStore.getInstance().setOption(69, currName);
		AppOptionsStore.getInstance().setOption(70, currEmail);
		
		FxDialogs.info(parent, JavaApplication.getLabel("cmsgsentt"), JavaApplication.getLabel("cmsgsentm1") + StringTools.BR + JavaApplication.getLabel("cmsgsentm2"));
	}
}
