package org.op.video.app;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Application;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.op.tools.app.license.BasicLicenseManager;
import org.op.tools.application.OsTools;
import org.op.tools.db.DbTools;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.files.FileTools;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.JavaFxApplication;
import org.op.tools.fx.dialogs.AboutDialog;
import org.op.tools.fx.dialogs.AboutDialogPdf;
import org.op.tools.fx.dialogs.AlertDialog;
import org.op.tools.fx.dialogs.DownloaderDialog;
import org.op.tools.threading.ProcessTools;
import org.op.video.filter.FilterWatermarkBetaDemo;
import org.op.video.job.CutSection;
import org.op.video.job.DbJobPersistor;
import org.op.video.job.IJobPersistor;
import org.op.video.job.Job;
import org.op.video.job.JobCreateException;
import org.op.video.job.JobFactory;
import org.op.video.job.JobProcessor;
import org.op.video.job.JobProgress;
import org.op.video.job.copypaste.JobXml;
import org.op.video.job.jobparts.JobPartMaskedOverlay;
import org.op.video.processor.ffmpeg.FfMpegDownload;
import org.op.video.processor.ffmpeg.execute.FfBaseExecutor;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;
import org.op.video.storedimages.DbStoredImageStore;
import org.op.video.storedimages.StoredImageLibrary;

/**
 * The program: settings (app.properties), labels, option database, licence and main window.
 * Constructing it does not start the FX toolkit.
 */
public class VideoApp extends JavaFxApplication
{
	public static final String APP_NAME = "OpVideo";
	public static final String APP_VERSION = "1.0";
	/** Name the licence keys are made with. */
	private static final String LICENSE_SALT = "OpVideo licence";
	private static final String IMG = "/images/";
	private static final String RES = "/org/op/video/app/";

	// Fields are set after the base constructors ran, which call the overrides below.
	private Application launcher;
	private MainWindow mainWindow;
	private BasicLicenseManager licenseManager;
	private List<Image> tutorialImages;
	private IJobPersistor persistor;
	/** Started with files to export: messages go to the console instead of dialogs. */
	private boolean commandLine;

	public VideoApp()
	{
		super();
		AppOptionsStore options = AppOptionsStore.getInstance();
		String ffmpeg = getPropertyString("ffmpeg");
		if (options.getOption(FfBaseExecutor.APPOPT_FFMPEGPATH) == null && ffmpeg.length() > 0)
		{
			options.setOption(FfBaseExecutor.APPOPT_FFMPEGPATH, ffmpeg);
		}
		DbStoredImageStore imageStore = new DbStoredImageStore();
		StoredImageLibrary.getInstance().setReader(imageStore);
		StoredImageLibrary.getInstance().setWriter(imageStore);
		JobPartMaskedOverlay.IS_USED_BY_APP = true;
		persistor = new DbJobPersistor();
		licenseManager = new BasicLicenseManager(getProductName(), LICENSE_SALT, getPreviousNames());
	}

	@Override public String getAppName() { return APP_NAME; }
	@Override public String getAppVersion() { return APP_VERSION; }
	@Override public String getAppFolderName() { return APP_NAME.toLowerCase(); }
	@Override public String getBundleName() { return "org.op.video.app.labels"; }
	@Override public String getDbFileName() { return getAppFolderName() + ".db"; }
	@Override protected String getPropertiesFile() { return RES + "app.properties"; }

	/** Folder named by the datafolder setting in the user's home, with a trailing separator. */
	@Override
	public String getDataBasePath()
	{
		return System.getProperty("user.home") + File.separator + getPropertyString("datafolder") + File.separator;
	}

	@Override
	protected String getLoggerPath()
	{
		return getDataBasePath() + "logs" + File.separator;
	}

	@Override
	protected void initDatabase()
	{
		try
		{
			DbTools.getConnection();
			AppOptionsStore.getInstance();
		}
		catch (Exception ex)
		{
			log(ex);
		}
	}

	/** URLs from the settings, style sheets and watermark images. */
	@Override
	protected void initStringMap()
	{
		for (String id : new String[] { STR_ID_URL_ERROR, STR_ID_URL_HOMEPAGE, STR_ID_URL_FEEDBACK, STR_ID_URL_CONTACTUS,
				STR_ID_URL_LICCHECK, STR_ID_URL_TRIALCHECK, STR_ID_URL_LPL, FfMpegDownload.URL_ID_DOWNLOAD })
		{
			stringMap.put(id, getPropertyString(id));
		}
		stringMap.put(STR_ID_RES_CSS_BASE, "/org/op/video/app/css/base.css");
		String os = OsTools.isOsWindows() ? "windows" : OsTools.isOsMac() ? "mac" : "linux";
		stringMap.put(STR_ID_RES_CSS_OS, "/org/op/video/app/css/" + os + ".css");
		stringMap.put(FilterWatermarkBetaDemo.WATERMARK_TRIAL_STR, IMG + "watermark_trial.png");
		stringMap.put(FilterWatermarkBetaDemo.WATERMARK_BETA_STR, IMG + "watermark_beta.png");
	}

	@Override public String[] getAppLicensingNames() { return new String[] { getProductName(), LICENSE_SALT }; }

	@Override
	public String[] getWebLinks()
	{
		return new String[] { getLabel("homepage") + "###" + getString(STR_ID_URL_HOMEPAGE) };
	}

	@Override public BasicLicenseManager getLicenseManager() { return licenseManager; }
	@Override public int getLicenseLevel() { return licenseManager.getLicenseLevel(); }

	@Override public URL getAppIconUrl() { return VideoApp.class.getResource(IMG + "app_icon_64.png"); }
	@Override public Image getAppIcon() { return new Image(getAppIconUrl().toExternalForm()); }
	@Override public Image getBoxImage() { return null; }

	@Override
	public Image[] getAppIconsMultiSize()
	{
		return new Image[] { new Image(VideoApp.class.getResource(IMG + "app_icon_32.png").toExternalForm()), getAppIcon(),
				new Image(VideoApp.class.getResource(IMG + "app_icon_128.png").toExternalForm()) };
	}

	@Override
	protected synchronized List<Image> getTutorialImages()
	{
		if (tutorialImages == null)
		{
			tutorialImages = new ArrayList<>();
			for (int i = 1; i <= 3; i++)
			{
				tutorialImages.add(new Image(VideoApp.class.getResource(IMG + "tutorial" + i + ".png").toExternalForm()));
			}
		}
		return tutorialImages;
	}

	@Override public Application getLauncher() { return launcher; }
	void setLauncher(Application launcher) { this.launcher = launcher; }

	@Override public Stage getMainStage() { return mainWindow == null ? null : mainWindow.getStage(); }
	@Override public Pane getOverlayPane() { return mainWindow == null ? null : mainWindow.getOverlayPane(); }
	public MainWindow getMainWindow() { return mainWindow; }

	/** Builds the main window on the stage, guards its closing and shows it. FX thread only. */
	public MainWindow showMainWindow(Stage stage)
	{
		mainWindow = new MainWindow(this, stage);
		installCloseEventHandler(stage);
		stage.show();
		return mainWindow;
	}

	void setCommandLine(boolean commandLine) { this.commandLine = commandLine; }

	/**
	 * Imports the file as a job with the stored settings of the persistor, then applies the
	 * settings XML when given.
	 */
	public Job importJob(String file, String settingsXml) throws JobCreateException
	{
		Job job = JobFactory.getJob(file, persistor);
		if (settingsXml != null)
		{
			new JobXml().parseXml(job, settingsXml, true);
		}
		return job;
	}

	/**
	 * Exports the job into the folder (null: beside its file); progress and the error go to the
	 * observer. With sections exported individually and more than one enabled, each section is
	 * exported as its own job and its files are listed among the job's written files. Returns
	 * whether the export succeeded.
	 */
	public boolean exportJob(Job job, String outFolder, JobProgress.JobProgressObserver observer)
	{
		String folder = outFolder != null ? outFolder : FileTools.getPath(job.getFileName(false));
		if (!job.getOutputSettings().isExportSectionsIndividually()
				|| job.getCutSections().getList().stream().filter(CutSection::isEnabled).count() < 2)
		{
			return new JobProcessor(folder).process(job, observer, null, false, true);
		}
		boolean ok = true;
		job.getOutputSettings().clearWrittenOutputData();
		for (Job sectionJob : job.getCutSections().getCutSectionJobs())
		{
			ok = new JobProcessor(folder).process(sectionJob, observer, null, false, true) && ok;
			sectionJob.getOutputSettings().getWrittenOutputFiles().forEach((key, file) -> job.getOutputSettings()
					.setWrittenOutputFile(sectionJob.getAdditionalNamingInfo() + key, file));
		}
		return ok;
	}

	/** Shows the About dialog with the manual and EULA, or the one with the licence texts. FX thread only. */
	public void showAbout(boolean pdf)
	{
		FxRootControl c = FxTools.load(pdf ? AboutDialogPdf.FXML : AboutDialog.FXML);
		if (pdf)
		{
			AboutDialogPdf d = (AboutDialogPdf) c.controller;
			d.setVersion(getFullVersionInfo());
			d.setWeblinks(getWebLinks());
			d.setEulaPdfPath(RES + "eula.pdf");
			d.setManualPdfPath(RES + "manual.pdf");
			d.setLicenseCheck(new AboutLicenseCheck(this));
			d.showModal(c, getMainStage(), getLabel("menuabout"), StageStyle.UTILITY, false, FxDialogs.cssSheets);
		}
		else
		{
			AboutDialog d = (AboutDialog) c.controller;
			d.setVersion(getFullVersionInfo());
			d.setUrl(getString(STR_ID_URL_HOMEPAGE));
			d.setThisLicense(readResource(RES + "licence.html"));
			d.setThirdParty(readResource(RES + "thirdparty.html"));
			d.setLicenseCheck(new AboutLicenseCheck(this));
			d.showModal(c, getMainStage(), getLabel("menuabout"), StageStyle.UTILITY, false, FxDialogs.cssSheets);
		}
	}

	private static String readResource(String path)
	{
		try (InputStream in = VideoApp.class.getResourceAsStream(path))
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		catch (IOException ex)
		{
			log(ex);
			return "";
		}
	}

	/**
	 * On Windows and macOS, when no ffmpeg is found, offers to download it; the downloaded file
	 * becomes the ffmpeg option. FX thread only.
	 */
	void offerFfmpegDownload()
	{
		if (!(OsTools.isOsWindows() || OsTools.isOsMac()) || new File(new FfMpegExecutor().getFfMpegExecutablePath()).isFile())
		{
			return;
		}
		if (FxDialogs.yesNo(getMainStage(), getLabel("ffmissingt"), getLabel("ffmissingm")) != AlertDialog.RESPONSE_OK)
		{
			return;
		}
		String location = FfMpegDownload.getSaveLocation();
		FxRootControl c = FxTools.load(DownloaderDialog.FXML);
		DownloaderDialog d = (DownloaderDialog) c.controller;
		d.setData(FfMpegDownload.getUrl(), location, FfMpegDownload.getMd5(), FfMpegDownload.getSize());
		d.showModal(c, getMainStage(), getLabel("downloading"), StageStyle.UTILITY, false, FxDialogs.cssSheets);
		if (d.isSuccess())
		{
			new File(location).setExecutable(true);
			AppOptionsStore.getInstance().setOption(FfBaseExecutor.APPOPT_FFMPEGPATH, location);
		}
	}

	@Override
	protected void showRunningInstanceError()
	{
		if (commandLine)
		{
			System.err.println(getAppName() + " " + getLabel("cerrrunning"));
		}
		else
		{
			super.showRunningInstanceError();
		}
	}

	/** On the command line the error is printed and the program ends with status 1. */
	@Override
	protected void showUncaughtErrorMessage(Throwable e)
	{
		if (commandLine)
		{
			e.printStackTrace();
			onShutDown();
			Runtime.getRuntime().halt(1);
		}
		else
		{
			super.showUncaughtErrorMessage(e);
		}
	}

	/** Ends child processes, removes temp files and flushes the log. */
	@Override
	protected void onShutDown()
	{
		log("Shutting down");
		ProcessTools.terminateForcibly();
		FileTools.deleteTempFiles();
		getLogger().finish();
	}
}
