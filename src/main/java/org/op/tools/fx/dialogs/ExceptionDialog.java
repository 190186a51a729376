/*
 * Controller for a dialog that shows an error text with an error icon. It can close the dialog or
 * post the text to the application's error URL. setData stores the text, and doWhenDialogOpen
 * copies it into the text area.
 */
package org.op.tools.fx.dialogs;

import java.util.HashMap;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.apache.http.client.methods.HttpPost;
import org.op.tools.app.JavaApplication;
import org.op.tools.web.HttpRequestHelper;

public class ExceptionDialog extends ModalDialog {
    public static final String FXML = "/org/op/tools/fx/dialogs/ExceptionDialogFxml.fxml";
    @FXML
    public ImageView fxImg;
    @FXML
    public TextArea fxTxtErr;
    @FXML
    public Button fxBtnResport;

    private String errorText = "";

    @Override
    protected void doWhenDialogOpen() {
    	// The icon is loaded from the classpath each time the dialog opens.
    	Image img = new Image(getClass().getResource( "/images/icon_error_red.png" ).toExternalForm());
        this.fxImg.setImage( img );
        this.fxTxtErr.setText( this.errorText );
    }

    @FXML
    public void fxHandleBtnOk() {
        close();
    }

    @FXML
    public void fxHandleBtnReport() {
    	
    	// The target URL comes from the application's string table; the request is a POST carrying
    	// the text as the form field "error".
    	String url = JavaApplication.getApp().getString(JavaApplication.STR_ID_URL_ERROR);
		HttpRequestHelper helper = new HttpRequestHelper();
		HttpPost post = (HttpPost) helper.GetRequest(url, true);
		HashMap<String,String> params = new HashMap<String, String>();
		// Every occurrence of "Data:" in the text is sent as "D_TA:"; the text shown in the dialog
		// is left unchanged.
		params.put("error", errorText.replace("Data:", "D_TA:"));
		helper.setPostParams(post, params);
		// Runs the request on the calling thread and logs its result, and only then closes the
		// dialog.
		JavaApplication.log( helper.executeRequest(helper.getClient(), post) );
        close();
    }

    public void setData(String errorText) {
        this.errorText = errorText;
    }
}
