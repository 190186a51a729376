package org.op.tools.fx;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelReader;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.threading.ThreadTools;

/** Tools to assist with controlling UI controls.
 * 
 * Note: JavaFx has functionality for binding values via observables, but that is cumbersome for complex controls or polymorphic/generic data. 
 * 
 */
@SuppressWarnings("restriction")
public class FxTools 
{
	/** Set this to true to always use the default application bundle in resources. */   
	static public boolean forceUseDefaultBundle = false;

	/**
	 * One shared caching class loader for all FXML loads, wrapping the FXMLLoader default loader.
	 */
	private static ClassLoader classLoader = new CachingClassLoader(FXMLLoader.getDefaultClassLoader());
	
	static public void centerImage(ImageView iv) 
	{
		Image img = iv.getImage();
		if (img != null) 
		{
			double widthRatio = iv.getFitWidth() / img.getWidth();
			double heightRatio = iv.getFitHeight() / img.getHeight();

			// The smaller ratio fits the whole image in the box. Example: fit 200x100 and image
			// 400x100 give ratios 0.5 and 1.0, so 0.5, a drawn size of 200x50 and an offset of (0,
			// 25).
			double reductionCoeff = (widthRatio >= heightRatio) ? heightRatio: widthRatio;

			double w = img.getWidth() * reductionCoeff;
			double h = img.getHeight() * reductionCoeff;

			iv.setX((iv.getFitWidth() - w) / 2);
			iv.setY((iv.getFitHeight() - h) / 2);
		}
	}
	
	/** Draw the image onto a transparent image of the given size, offset by the border values.
	 * Returns the original image on error. */
	public static Image copyMakeBorder(Image image, int width, int height, int top, int bottom, int left, int right)
	{
		try
		{
			WritableImage copy = new WritableImage(width, height);

			Canvas c = new Canvas();
			c.setWidth(copy.getWidth());
			c.setHeight(copy.getHeight());
			
			GraphicsContext g = c.getGraphicsContext2D();
			g.drawImage(image, left, top);
	
			// The transparent fill keeps the area the image does not cover clear instead of the
			// default white.
			SnapshotParameters params = new SnapshotParameters();
		    params.setFill(Color.TRANSPARENT);
		    c.snapshot(params, copy);
		    
		    return copy;
		}
		catch(Exception ex)
		{
			JavaApplication.log(ex);
			
			return image;
		}
	}
	
	/** Simulate a mouse press on a node control. */
	public static void generateMousePress(Node c)
	{
		// The event goes straight to the node's onMousePressed handler, not through the scene
		// graph, so filters and other handlers never see it. The node must have that handler set.
		MouseEvent e = new MouseEvent(c, c, MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false, false, false, null);
	    @SuppressWarnings("unchecked")
		EventHandler<MouseEvent> handler = (EventHandler<MouseEvent>) c.onMousePressedProperty().getValue();
	    handler.handle(e);
	}
		
	public static java.awt.Color getAwtColorFromFx(javafx.scene.paint.Color color)
	{
	    // Both APIs use 0..1 components; the JavaFX opacity becomes the AWT alpha.
	    return new java.awt.Color((float)color.getRed(), 
	                              (float)color.getGreen(), 
	                              (float)color.getBlue(), 
	                              (float)color.getOpacity());
	}
	
	public static java.awt.Font getAwtFontFromfx(javafx.scene.text.Font f)
	{
		// The size is truncated to whole points, e.g. 12.7 becomes 12.
		return new java.awt.Font(f.getName(), java.awt.Font.PLAIN, (int)f.getSize());
	}
	
	/** Return the selected resource bundle locale or English if not found. */
	static public ResourceBundle getBundle()
	{
		if(forceUseDefaultBundle)
		{
			return FxTools.getBundleDefault();
		}

		Locale loc = FxTools.getLocale();
		ResourceBundle bundle;
		
		try
		{
			// Only the language is compared below, so a bundle with the same language but a
			// different country still counts as a match.
			bundle = ResourceBundle.getBundle(JavaFxApplication.getApp().getBundleName(), loc);
			
			//Javadoc states returned instance may be a parent of expected locale. 
            if(bundle == null || !bundle.getLocale().getLanguage().equals(loc.getLanguage()))
            {
                bundle = FxTools.getBundleDefault();
            }
		}
		catch(Exception ex)
		{
            // Any failure, including a missing bundle, falls back to English.
            bundle =  getBundleDefault();
		}
				
		return bundle;
	}
	
	/** Return the default English bundle in resources. */
	public static ResourceBundle getBundleDefault()
	{
		return ResourceBundle.getBundle(JavaFxApplication.getApp().getBundleName(), new Locale("en"));
	}
	
	/** Return the selected resource bundle locale or system default. 
	 * @see #getBundle() */
	static public Locale getLocale()
	{
		Locale result;
		
		try
		{
			// String.valueOf turns a missing option into the text "null", which the check below
			// treats as unset.
			String locStr =  String.valueOf(AppOptionsStore.getInstance().getOption(55));
			if(!locStr.equals("null"))
			{
				// The stored value is used as a language code only, without a country.
				result = new Locale(locStr);
			}
			else
			{
				result = Locale.getDefault();
			}
		}
		catch(Exception ex)
		{
			result = Locale.getDefault();
		}
		
		return result;
	}

	/** Return the first node with the style class, searching the children and descending into
	 * the first child that is a Parent; null if not found. */
	public static Node getSubNodeWithStyleClass(Parent root, String styleClass)
	{
		// Searches one path only. At the first Parent child the loop restarts inside it, so later
		// siblings of that Parent are never examined.
		search: while(true)
		{
			for(Node n : root.getChildrenUnmodifiable())
			{
				if(n.getStyleClass().contains(styleClass))
				{
					return n;
				}
				if(n instanceof Parent)
				{
					root = (Parent)n;
					continue search;
				}
			}
			
			return null;
		}
	}
	
	/** Inverts all the color pixels. */
	public static void invert(WritableImage img)
	{
		PixelReader reader = img.getPixelReader();
		PixelWriter writer = img.getPixelWriter();
		
		for(int x = 0; x < img.getWidth(); x++)
		{
			for(int y = 0; y < img.getHeight(); y++)
			{
				Color opp = reader.getColor(x, y);
				opp = opp.invert();
				writer.setColor(x, y, opp);
			}
		}
	}

	/** Load a Control defined as FXML.
	 * Style sheets are added with {@link #setStyleSheetsFromApp(Parent)}. */
	public static FxRootControl load(String fxmlPath)
	{
		FxRootControl result;
		
		try
		{
			// Any failure, including a missing resource, is logged and yields null. Callers that
			// read the controller must handle that.
			FXMLLoader loader = new FXMLLoader(FxTools.class.getResource(fxmlPath));
			loader.setClassLoader(classLoader);
			// The bundle lets %key references in the FXML resolve in the selected locale.
			loader.setResources(FxTools.getBundle());
			Object root = loader.load();
			Object controller = loader.getController();
			FxTools.setStyleSheetsFromApp((Parent)root);
			
			result = new FxRootControl(root, controller);
		}
		catch(Exception ex)
		{
			JavaApplication.log(ex);
			
			result = null;
		}
		
		return result;
	}
	
	/** Load a Control defined as FXML from a String. 
	 * Style sheets are added with {@link #setStyleSheetsFromApp(Parent)}. */
	public static FxRootControl loadFromString(String fxmlString)
	{
		FxRootControl result;
		
		try
		{
			FXMLLoader loader = new FXMLLoader();
			loader.setClassLoader(classLoader);
			loader.setResources(FxTools.getBundle());
			// getBytes uses the platform default charset, so how non-ASCII FXML text is read
			// depends on it.
			Object root = loader.load(new ByteArrayInputStream(fxmlString.getBytes()));
			Object controller = loader.getController();
			FxTools.setStyleSheetsFromApp((Parent)root);
			
			result = new FxRootControl(root, controller);
		}
		catch(Exception ex)
		{
			JavaApplication.log(ex);
			
			result = null;
		}
		
		return result;
	}

	/** Load an image from a file path. */
	public static Image loadImage(String path)
	{
		File f = new File(path);
		return new Image(f.toURI().toString());
	}

	/** Resize a JavaFX image, preserving its ratio. */
	public static Image resizeImage(Image image, int w, int h)
	{
	    // With the ratio preserved, the scaled image can be smaller than w x h on one side.
	    // Example: 400x200 into 100x100 gives 100x50.
	    ImageView imageView = new ImageView();
	    imageView.setFitHeight(h);
	    imageView.setFitWidth(w);
	    imageView.setPreserveRatio(true);
	    imageView.setImage(image);
	    
	    WritableImage wi = new WritableImage(w, h);
	    
	    SnapshotParameters params = new SnapshotParameters();
	    params.setFill(Color.TRANSPARENT);
	    imageView.snapshot(params, wi);
	    
	    return wi;
	}

	/** Execute a task in the UI thread. */
	public static void runInUiThread(final Runnable toRun) 
	{
		Platform.runLater(toRun);
	}
	
	/** Execute a task in a separate daemon thread. */
	public static void runInWorker(final Runnable toRun) 
	{
		FxTools.runInWorker(toRun, null);
	}
	
	/** Execute a task in a separate daemon thread and an optional callback in the UI thread. */
	public static void runInWorker(final Runnable toRun, final Runnable callback) 
	{
	    // callback is queued to the UI thread only after toRun returns normally. If toRun throws,
	    // callback never runs.
	    Thread runner = ThreadTools.getThread(new Runnable()
	    {
	        @Override public final	void run()
	        {
	        	toRun.run();
	        	
	            if (callback != null) 
	            {
	                Platform.runLater(callback);
	            }
	        }
	    });
	    
	    // Daemon, so the thread does not keep the JVM alive at exit.
	    runner.setDaemon(true);
	    runner.start();
	}

	/** Execute an action in the UI thread while the wait cursor is shown. */
	public static void runWithWaitCursor(Runnable runnable)
	{
		final JavaFxApplication app = (JavaFxApplication)JavaFxApplication.getApp();
	
		// The wait cursor is set now, while the action and the reset are queued. The cursor
		// therefore stays visible until the action has run on the UI thread.
		app.setCursor(Cursor.WAIT);
		Platform.runLater(new Runnable() { @Override public final void run() 
		{ 
			try
			{
				runnable.run();
			}
			finally
			{
				app.setCursor(Cursor.DEFAULT);
			}
		}});
	}
	
	/** Set button image while preserving original source size. */
	public static void setButtonImage(Button btn, Image i)
	{
		ImageView icon = new ImageView(i);

		// The button must already have an ImageView graphic, whose fit size is copied to the new
		// icon.
		ImageView current = (ImageView)btn.getGraphic();
		icon.setFitHeight(current.getFitHeight());
		icon.setFitWidth(current.getFitWidth());
		btn.setGraphic(icon);
	}
	
	/** Set all sizes for the provided control. */
	public static void setRegionAllSizes(Region region, double size)
	{
		region.setPrefHeight(size);
		region.setPrefWidth(size);
		
		region.setMinHeight(size);
		region.setMinWidth(size);
		
		region.setMaxHeight(size);
		region.setMaxWidth(size);
	}
	
	/** Add default OS and app resolution-dependent style sheets as configured for main application. */
	public static void setStyleSheetsFromApp(Parent view)
	{
		String file;
		
		//Add shared library with common definitions among OS folders
		file = FxTools.class.getResource(JavaApplication.getApp().getString(JavaApplication.STR_ID_RES_CSS_BASE)).toExternalForm();
		view.getStylesheets().add(file);
		
		//Add embedded OS-specific library
		file = FxTools.class.getResource(JavaApplication.getApp().getString(JavaApplication.STR_ID_RES_CSS_OS)).toExternalForm();
		view.getStylesheets().add(file);
		
		//Add resolution-specific library
		file = JavaApplication.getApp().getString(JavaApplication.STR_ID_RES_CSS_RES);
		// The resolution sheet is optional; an empty value, null or the text "null" skips it.
		if(file != null && file.length() > 0 && !file.equalsIgnoreCase("null"))
		{
			file = FxTools.class.getResource(file).toExternalForm();
			view.getStylesheets().add(file);
		}
	}	
}
