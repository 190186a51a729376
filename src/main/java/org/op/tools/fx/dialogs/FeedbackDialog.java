/*
 * Collects a feedback message and an e-mail through repeated input dialogs, posts both with the
 * version information to the application's feedback URL, and confirms with an info dialog. The
 * field labels read first also serve as the keys of the dialog's result map.
 */
package org.op.tools.fx.dialogs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.stage.Stage;

import org.apache.http.client.methods.HttpPost;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxDialogs;
import org.op.tools.misc.StringTools;
import org.op.tools.web.HttpRequestHelper;

/**
 * Asks for feedback and posts it to the application's feedback URL.
 */
public class FeedbackDialog {

	/**
	 * Shows the feedback form until a message is given, then posts it with the version
	 * information. Cancelling the form returns without sending.
	 */
	public static void feedback(Stage owner) {
		String lmsg = JavaApplication.getLabel("fbmsg");
		String lmail = JavaApplication.getLabel("fbmail");
		// Typed values are kept across rounds and become the fields' defaults, so a repeated form
		// keeps the input.
		String message = "";
		String email = "";
		Map<String, String> values;
		do {
			List<InputDescriptor> fields = new ArrayList<InputDescriptor>();
			fields.add(new InputDescriptor(0, lmsg, true, message, true));
			fields.add(new InputDescriptor(1, lmail, false, email, true));
			values = FxDialogs.input(owner, JavaApplication.getLabel("fbtitle"), fields);
			if (values == null) return;
			message = values.get(lmsg);
			email = StringTools.toAsciiString(values.get(lmail));
			// A blank or whitespace-only message shows an error and loops back to the form.
			if (message.trim().length() == 0) {
				FxDialogs.error(owner, JavaApplication.getLabel("fbtitle"), JavaApplication.getLabel("fberrm"));
			} else {
				break;
			}
		} while (true);

		HttpRequestHelper helper = new HttpRequestHelper();
		HttpPost post = (HttpPost) helper.GetRequest(JavaApplication.getApp().getString(JavaApplication.STR_ID_URL_FEEDBACK), true);
		Map<String, Object> params = new HashMap<>();
		// Values are cut to 255 and 900000 characters before posting.
		params.put("email", StringTools.truncate(email, 255));
		params.put("version", JavaApplication.getApp().getFullVersionInfo());
		params.put("msg", StringTools.truncate(message, 900000));
		helper.setPostParams(post, params);
		// The response is only logged; the sent message below appears whatever the server
		// answered, unless the request throws.
		JavaApplication.log(helper.executeRequest(helper.getClient(), post));

		FxDialogs.info(owner, JavaApplication.getLabel("fbtitle"), JavaApplication.getLabel("fbsentm"));
	}
}
