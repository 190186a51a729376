/*
 * Controller for a modal message box whose buttons and icon depend on a type code set before
 * opening. doWhenDialogOpen removes the buttons that type does not use and picks the icon. Each
 * button handler records a response code and closes the dialog, and callers read the code
 * afterwards with getResponse.
 */
package org.op.tools.fx.dialogs;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

public class AlertDialog  extends ModalDialog {
    /**
     * The response stays RESPONSE_CANCEL unless a button handler sets another code; the values are
     * distinct, so callers can compare directly.
     */
    public static final int RESPONSE_OK = 1;
    public static final int RESPONSE_CANCEL = 0;

	public static final int RESPONSE_YES = 4;
	public static final int RESPONSE_NO = 5;

    /**
     * Buttons per type: INFO, WARN and ERROR show only OK; QUESTION shows OK and Cancel; INFO_EXT
     * shows OK and Cancel with custom Cancel text; YESNOCANCEL shows Yes, No and Cancel without
     * OK.
     */
    public static final int TYPE_INFO = 0;
    public static final int TYPE_WARN = 1;
    public static final int TYPE_ERROR = 2;
    public static final int TYPE_QUESTION = 3;

    public static final int TYPE_INFO_EXT = 4;
    public static final int TYPE_YESNOCANCEL = 5;

    public static final String FXML = "/org/op/tools/fx/dialogs/AlertDialogFxml.fxml";
    @FXML
    public Label fxLblMessage;
    @FXML
    public Button fxBtnOk;
    @FXML
    public Button fxBtnCancel;

    @FXML
    public Button fxBtnYes;
    @FXML
    public Button fxBtnNo;

    @FXML
    public HBox fxHboxBtn;
    @FXML
    public ImageView fxImg;
    private int response = RESPONSE_CANCEL;
    private String message = "";
    private int type = TYPE_INFO;

    /**
     * Loaded once when the class is loaded and shared by every alert.
     */
    public static Image IMG_INFO = new Image( AlertDialog.class.getResourceAsStream( "/images/icon_info.png" ) );
    public static Image IMG_WARN = new Image( AlertDialog.class.getResourceAsStream( "/images/icon_warning.png" ) );
    public static Image IMG_ASK = new Image( AlertDialog.class.getResourceAsStream( "/images/icon_question.png" ) );
    public static Image IMG_ERROR = new Image( AlertDialog.class.getResourceAsStream( "/images/icon_error_red.png" ) );

    /**
     * Used only for TYPE_INFO_EXT and set through setDataInfoExt.
     */
    private String cancelText = null;
	private Runnable cancelAction = null;

    @Override
    protected void doWhenDialogOpen() {
        this.fxLblMessage.setText( this.message );
        // Buttons are removed from the HBox rather than hidden, so the remaining buttons close the
        // gap.
        if (this.type == AlertDialog.TYPE_INFO || this.type == AlertDialog.TYPE_ERROR || this.type == AlertDialog.TYPE_WARN) {
            this.fxHboxBtn.getChildren().remove(this.fxBtnCancel);
        }
        if (this.type == AlertDialog.TYPE_INFO_EXT) {
        	// String.valueOf turns a null cancel text into the label "null".
        	this.fxBtnCancel.setText(String.valueOf(this.cancelText));
		}
        if (this.type != AlertDialog.TYPE_YESNOCANCEL) {
        	this.fxHboxBtn.getChildren().remove(this.fxBtnYes);
        	this.fxHboxBtn.getChildren().remove(fxBtnNo);
		} else {
			this.fxHboxBtn.getChildren().remove(this.fxBtnOk);
		}
        Image img;
        switch (this.type) {
			case TYPE_INFO:
			case TYPE_INFO_EXT:
				img = IMG_INFO;
				break;
			case TYPE_WARN:
				img = IMG_WARN;
				break;
			case TYPE_QUESTION:
			case TYPE_YESNOCANCEL:
				img = IMG_ASK;
				break;
			case TYPE_ERROR:
				img = IMG_ERROR;
				break;
			// An unknown type code leaves the icon empty.
			default:
				img = null;
				break;
		}
		this.fxImg.setImage( img );
    }

    @FXML
    public void fxHandleBtnCancel() {
    	this.response = RESPONSE_CANCEL;
        // The action runs only for TYPE_INFO_EXT and is queued with runLater, so it runs after
        // this handler has closed the dialog.
        if(this.type == TYPE_INFO_EXT && this.cancelAction != null) {
        	Platform.runLater(this.cancelAction);
		}
        close();
    }

    @FXML
    public void fxHandleBtnNo() {
    	this.response = RESPONSE_NO;
        close();
    }

    @FXML
    public void fxHandleBtnOk() {
    	this.response = RESPONSE_OK;
        close();
    }

    @FXML
    public void fxHandleBtnYes() {
    	this.response = RESPONSE_YES;
        close();
    }

    public int getResponse() {
        return response;
    }

    /**
     * Must be called before the dialog opens, because doWhenDialogOpen reads the type and message
     * only then.
     */
    public void setData(int type, String message) {
		this.message=message;
		this.type = type;
	}

    public void setDataInfoExt(String message, String cancel, Runnable action) {
		this.type = TYPE_INFO_EXT;
		this.message = message;
		this.cancelText = cancel;
		this.cancelAction = action;
	}
}
