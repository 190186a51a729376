/*
 * Controller for the FXML about dialog: a version label, a homepage link, a license link and two
 * web views holding license texts. Setters fill the controls after FXML injection, and
 * doWhenDialogOpen sets the icon and starts a background license check. Links clicked inside
 * either web view open in the external browser, and the view then reloads its stored license text.
 * The "abouteula" property decides whether this program's own license view is shown.
 */
package org.op.tools.fx.dialogs;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.web.WebView;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxBrowser;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.JavaFxApplication;
import org.op.tools.fx.web.ContactUs;

public class AboutDialog extends ModalDialog {
    public static final String FXML = "/org/op/tools/fx/dialogs/AboutDialog1Fxml.fxml";
    @FXML
    public Label fxLblVersion;

    @FXML
    public WebView fxWebThis;
    @FXML
    public WebView fxWebThird;

    @FXML
    public Hyperlink fxHypHomepage;
    @FXML
    public Hyperlink fxHypLicense;

    @FXML
    public ImageView fxImg;

    /**
     * Kept as fields so the location listeners can reload the text after a link click has
     * navigated the view away from it.
     */
    String thisLicense="";
    String thirdPartyLicense="";

    /**
     * Null means no license checking: the open hook and the license-link handler both skip their
     * checks.
     */
    private IAboutLicenseCheck licenseCheck = null;

    @Override
    protected void doWhenDialogOpen() {
        // Casts the running application to JavaFxApplication, so this dialog only works inside
        // such an application.
        fxImg.setImage(((JavaFxApplication) JavaApplication.getApp()).getAppIcon());
        if (licenseCheck != null) {
            // Runs the check off the FX thread and hands it the license hyperlink to update.
            FxTools.runInWorker(new Runnable(){public final void run(){licenseCheck.checkLicense(fxHypLicense, true);}});
        }
    }

    @FXML
    public void fxHandleBtnContact() {
        new ContactUs().contact(parentStage);
    }

    @FXML
    public void fxHandleBtnFeedback() {
    	FeedbackDialog.feedback(dialogStage);
    }

    @FXML
    public void fxHandleHyperlink() {
        FxBrowser.navigate(fxHypHomepage.getText());
    }

    @FXML
    public void fxHandleHypLicense() {
		if (licenseCheck != null) {
    		licenseCheck.showLicenseKeyInput();
    		// Runs the check again on the calling thread right after key input, so the link
    		// reflects a key the user just entered.
    		licenseCheck.checkLicense(fxHypLicense, true);
    	}
    }

    @FXML
    public void initialize() {
    	// web links open in the external browser, the view gets its license text back
    	fxWebThird.getEngine().locationProperty().addListener( new ChangeListener(){
			@Override
			public void changed(ObservableValue observable, Object oldValue, Object newValue) {
				String url = (String) newValue;
				// Only navigation to http or https addresses is diverted; any other location
				// change is left alone.
				if (url.toLowerCase().startsWith("http")) {
					FxBrowser.navigate(url);
					// The reload is deferred with runLater, so loadContent runs after the engine
					// has finished handling this location change and not inside it.
					javafx.application.Platform.runLater(new Runnable(){public final void run(){fxWebThird.getEngine().loadContent(thirdPartyLicense);}});

				}
			}
    		
    	});

    	fxWebThis.getEngine().locationProperty().addListener( new ChangeListener(){
			@Override
			public void changed(ObservableValue observable, Object oldValue, Object newValue) {
				String url = (String) newValue;
				if (url.toLowerCase().startsWith("http")) {
					FxBrowser.navigate(url);
					javafx.application.Platform.runLater(new Runnable(){public final void run(){fxWebThis.getEngine().loadContent(thisLicense);}});
				}
			}
    		
    	});
    	// Reads the property each time the FXML is initialized; false hides this program's own
    	// license view and leaves the third-party one visible.
    	boolean showLic = ((JavaFxApplication) JavaApplication.getApp()).getPropertyBool("abouteula");
    	fxWebThis.setVisible(showLic);
    	
    }

    public void setLicenseCheck(IAboutLicenseCheck licenseCheck) {
        this.licenseCheck = licenseCheck;
    }

    

    /**
     * Must be called after FXML injection, because it loads the text into the web view at once and
     * also keeps it for reloads.
     */
    public void setThirdParty(String thirdPartyLicense) {
    	this.thirdPartyLicense = thirdPartyLicense;
        fxWebThird.getEngine().loadContent(this.thirdPartyLicense);
	}

    public void setThisLicense(String thisLicense) {
    	this.thisLicense = thisLicense;
        fxWebThis.getEngine().loadContent(this.thisLicense);

	}
    

    public void setUrl(String url) {
        fxHypHomepage.setText( url );
    }

    public void setVersion(String version) {
        fxLblVersion.setText( version );
    }
}
