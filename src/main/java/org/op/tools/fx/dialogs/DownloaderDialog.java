/*
 * Dialog that downloads one file while showing its URL and a progress bar. setData supplies the
 * URL, destination, MD5 and expected size, and opening the dialog starts the download. Downloader
 * callbacks are moved onto the FX thread: progress updates the bar, and completion runs
 * DownloaderDialogFinishedTask, which reports the result, sets success and closes the dialog. The
 * button only cancels; the dialog is closed by the finished task.
 */
package org.op.tools.fx.dialogs;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;

import org.op.tools.observers.Delegs;
import org.op.tools.web.FileDownloader;

public class DownloaderDialog extends ModalDialog {
    public static final String FXML = "/org/op/tools/fx/dialogs/DownloaderDialogFxml.fxml";
    @FXML
    public Label fxLblUrl;
    @FXML
    public ProgressBar fxProgressBar;
    @FXML
    public Button fxBtn;

    private String url = null;
    private String destination = null;
    private String md5 = null;
    private int expectedSize = -1;

    private FileDownloader downloader = null;

    /**
     * Package-private so DownloaderDialogFinishedTask can set it; it stays false until a download
     * completes without an exception.
     */
    boolean success = false;

    public DownloaderDialog() {
    	this.downloader = new FileDownloader();
    	// Observers are registered once in the constructor, and each callback is posted with
    	// runLater so the UI changes run on the FX thread.
    	this.downloader.observerFinished.add(new Delegs.ExceptionObserver(){
    		@Override
    		public void invoke(Exception e) {
    			Platform.runLater( new DownloaderDialogFinishedTask(DownloaderDialog.this, e));
    		}});
    	this.downloader.observerProgress.add(new Delegs.DoubleObserver(){
    		@Override
    		public void invoke(double progress) {
    			Platform.runLater( new Runnable(){
    				public final void run(){fxProgressBar.setProgress(progress);}});
    		}});
    }

    @Override
    protected void doWhenDialogOpen() {
        this.fxLblUrl.setText( this.url );
        // Starts with whatever setData stored, so setData must come first; otherwise the URL,
        // destination and MD5 are null and the size is -1.
        this.downloader.beginDownload(this.url, this.destination, this.md5, this.expectedSize);
    }

    @FXML
    public void fxHandleBtn() {
    	// The dialog is not closed here; it closes when the downloader reports completion.
    	this.downloader.cancel();
    }

    public boolean isSuccess() {
		return this.success;
	}

    public void setData(String url, String destination, String md5, int expectedSize) {
		this.url = url;
		this.destination = destination;
		this.md5 = md5;
		this.expectedSize = expectedSize;
	}
}
