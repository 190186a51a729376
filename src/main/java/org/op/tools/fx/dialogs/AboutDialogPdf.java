/*
 * Controller for the PDF-based about dialog: version label, license link, buttons for the EULA and
 * manual PDFs, a tutorial link and a row of extra web links. Setters store paths and links before
 * the dialog opens. doWhenDialogOpen picks the image, shows the tutorial link only if tutorial
 * images exist and starts a background license check. The PDFs are classpath resources copied to a
 * temp file and opened in the browser.
 */
package org.op.tools.fx.dialogs;

import java.io.File;

import javafx.fxml.FXML;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxBrowser;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.JavaFxApplication;
import org.op.tools.fx.web.ContactUs;
import org.op.tools.misc.ResourceLoader;

public class AboutDialogPdf extends ModalDialog {
    public static final String FXML = "/org/op/tools/fx/dialogs/AboutDialogPdfFxml.fxml";
    @FXML
    public Label fxLblVersion;
    @FXML
    public HBox fxHbWebLinks;
    @FXML
    public Hyperlink fxHypLicense;
    @FXML
    public Hyperlink fxHypEula;
    @FXML
    public Hyperlink fxHypManual;
    @FXML
    public Hyperlink fxHypShowTut;

    @FXML
    public ImageView fxImg;

    /**
     * Classpath resource paths; while null, the matching button does nothing because openPdf
     * returns at once.
     */
    private String eulaPath = null;
    private String manualPath = null;

    private IAboutLicenseCheck licenseCheck = null;

    @Override
    protected void doWhenDialogOpen() {
        // The tutorial link is shown only when the application reports tutorial images.
        fxHypShowTut.setVisible(((JavaFxApplication) JavaApplication.getApp()).hasTutorialImages());
    	// Prefers the box image and falls back to the application icon when none is set.
    	Image appIcon = ((JavaFxApplication) JavaApplication.getApp()).getBoxImage();
        if (appIcon == null ) {
        	appIcon = ((JavaFxApplication) JavaApplication.getApp()).getAppIcon();
        	fxImg.setImage( appIcon );
        } else {
        	fxImg.setImage( appIcon );
        }
        if (licenseCheck != null) {
            FxTools.runInWorker(new Runnable(){public final void run(){licenseCheck.checkLicense(fxHypLicense, true);}});
        }
    }

    @FXML
    public void fxHandleBtnContact() {
    	new ContactUs().contact(parentStage);
    }

    @FXML
    public void fxHandleBtnEula() {
    	openPdf( eulaPath );
    }

    @FXML
    public void fxHandleBtnFeedback() {
    	FeedbackDialog.feedback(dialogStage);
    }

    @FXML
    public void fxHandleBtnManual() {
    	openPdf( manualPath );
    }

    @FXML
    public void fxHandleHypLicense() {
    	if (licenseCheck != null) {
    		licenseCheck.showLicenseKeyInput();
    		licenseCheck.checkLicense(fxHypLicense, true);
    	}
    }

    @FXML
    public void fxHandleHypShowTut() {
    	((JavaFxApplication) JavaApplication.getApp()).showTutorial(true);
    }

    private void openPdf(String path) {
    	if ( path == null ) {
    		return;
    	}
    	// Copies the classpath resource into a temp file with a "pdf" extension, using the
    	// application's folder name. The file is removed when the JVM exits, and it is opened
    	// through its file URI.
    	File file = ResourceLoader.saveResourceToTempDir(getClass().getResourceAsStream(path), "pdf", JavaApplication.getApp().getAppFolderName());
    	if ( file != null ) {
    		file.deleteOnExit();
        	FxBrowser.navigate(file.toURI().toString());
    	}
    }

    public void setEulaPdfPath(String path) {
    	eulaPath = path;
    }

    public void setLicenseCheck(IAboutLicenseCheck licenseCheck) {
        this.licenseCheck = licenseCheck;
    }

    public void setManualPdfPath(String path) {
    	manualPath = path;
    }

    public void setVersion(String version) {
        fxLblVersion.setText( version );
    }

    /**
     * Each entry must have the form "title###url"; for example, "Docs###x" yields a link labelled
     * "Docs" that opens "x". An entry without the separator splits into one part, so reading
     * parts[1] throws. New links are added after any existing children.
     */
    public void setWeblinks(String[] links){
    	for (int i = 0; i < links.length; i++) {
    		String[] parts = links[i].split("###");
    		String title = parts[0];
    		String url = parts[1];
    		Hyperlink hyp = new Hyperlink(title);
    		hyp.setOnAction(new AboutDialogWeblinkHandler(url));
    		fxHbWebLinks.getChildren().add(hyp);
		}
    }

}
