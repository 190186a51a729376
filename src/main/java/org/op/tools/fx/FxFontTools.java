package org.op.tools.fx;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.text.Font;

import org.op.tools.app.JavaApplication;
import org.op.tools.threading.ThreadTools;

/** Tools to load fonts.  */
public class FxFontTools 
{
	/**
	 * Empty until the worker finishes. Loading fills this same list on the UI thread, so a list
	 * obtained from getFonts earlier shows the fonts too.
	 */
	static final ObservableList<String> fonts = FXCollections.observableList(new ArrayList<String>());
	
	/** Load fonts in a worker thread. */
	public static void beginLoadFonts()
	{
		final int MAX_ATTEMPTS = 3;
		
		FxTools.runInWorker(new Runnable() { @Override public final void run()
		{
			int tries = MAX_ATTEMPTS;
			while(true)
			{
				try
				{
					ThreadTools.executeTimeout
					(
							new Runnable() { @Override public final void run() 
							{ 
								JavaApplication.log("Loading fonts...");
								final List<String> families = Font.getFamilies();
								FxTools.runInUiThread(new Runnable() { @Override public final void run() { fonts.setAll(families); } });
								JavaApplication.log("Loaded " + families.size() + " fonts.");
							}
					}, 
					5000
					);
					
					break;					
				}
				catch(Exception ex)
				{
					JavaApplication.log(ex);
					
					tries--;
					// After MAX_ATTEMPTS failures the worker gives up, and fonts keeps its
					// previous value.
					if(tries == 0)
					{
						break;
					}
				}
			}

		}});
	}

	/** List of available fonts. */
	public static ObservableList<String> getFonts()
	{
		return fonts;
	}
}
