package org.op.tools.fx;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.files.FileTools;
import org.op.tools.threading.ProcessTools;
import org.op.tools.threading.SemaphoreTools;
import org.op.tools.threading.ThreadTools;

/** Handler for uncaught errors. 
 */
public class UncaughtErrorHandler 
{
	/** Set once an error has been handled, so only the first one is shown. */
	private volatile static boolean shown = false;
	
	/** Display the provided exception in a dialog, then clean up and halt the application. */
	public static void show(Throwable e)
	{
		// Only the first error is handled; later calls return at once.
		if(shown) return;
		
		//Remove handlers so no further uncaught errors arrive here.
		Thread.setDefaultUncaughtExceptionHandler(null);
		Thread.currentThread().setUncaughtExceptionHandler(null);
		shown = true;
		
    	JavaApplication.log("\n\n===UNCAUGHT ERROR===\n\n");
    	JavaApplication.log(e);
    	JavaApplication.log("\n\n====================\n\n");
    		    	
		try
    	{
    		FxDialogs.exception(e);
        }
		catch(Throwable e1)
		{
			//Exception viewer not available, ignore
			e1.printStackTrace();
		}
		finally
		{
	    	try
	    	{
				// The nested finally makes halt run even if cleanup throws. halt skips shutdown
				// hooks, and the exit status is always 0.
				AppOptionsStore.getInstance().setOption(53, false);
				
	            FileTools.deleteTempFiles();
	            
	            //Terminate threads, processes and semaphores before halting.
	            ThreadTools.terminate();
	            ProcessTools.terminateForcibly();
	            SemaphoreTools.terminate();
	    	}
	    	finally
	    	{
				Runtime.getRuntime().halt(0);
	    	}
		}
	}
}
