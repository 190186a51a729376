package org.op.tools.fx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.dialogs.AlertDialog;
import org.op.tools.fx.dialogs.ExceptionDialog;
import org.op.tools.fx.dialogs.InputDescriptor;
import org.op.tools.fx.dialogs.InputDialog;
import org.op.tools.logging.Logger;
import org.op.tools.misc.StringTools;

/** Helper methods to show {@link AlertDialog} instances. */
public class FxDialogs
{
    /**
     * Style sheets handed to every dialog shown by these helpers. The array is empty by default,
     * so it must be assigned before a dialog is shown for the sheets to apply.
     */
    public static String[] cssSheets = new String[] { };

    /** Show error dialog with default size. */
    public static void error(Stage stageOwner, String title, String text)
    {
    	error(stageOwner, title, text, null, null);
    }
    
    /** Show error dialog. 
     * @param optionalWidth dialog width (pass null to use default). 
     * @param optionalHeight dialog height (pass null to use default).
     * */
    public static void error(Stage mainStage, String title, String message, Double optionalWidth, Double optionalHeight)
    {
        // Each call loads a fresh dialog from FXML, so no dialog state carries over between calls.
        FxRootControl c = FxTools.load(AlertDialog.FXML);
        AlertDialog dialog = (AlertDialog)c.controller;
        // The first argument is the type code passed to AlertDialog. warnInfo lets callers choose
        // the code instead.
        dialog.setData(AlertDialog.TYPE_ERROR, message);
        dialog.showModal(c, mainStage, title, StageStyle.UTILITY, false, cssSheets, optionalWidth, optionalHeight);
    }

    /** Show exception dialog. */
    public static void exception(String text)
    {
        FxRootControl c = FxTools.load(ExceptionDialog.FXML);
        ExceptionDialog dialog = (ExceptionDialog)c.controller;
        dialog.setData(text);
        // The owner is always the application's main stage. getApp() must return a
        // JavaFxApplication or the cast throws ClassCastException.
        dialog.showModal(c, ((JavaFxApplication)JavaApplication.getApp()).getMainStage(), 
        		JavaApplication.getLabel("cerr"), StageStyle.UTILITY, false, cssSheets);
    }
    
    /** Show exception dialog. */
    public static void exception(Throwable t)
    {
    	// The dialog text is the stack trace, a blank line, then the logger's full message.
    	exception(StringTools.toStringWithStackTrace(t) + "\n\n" + Logger.getLogger().getFullMessage());
    }
    
    /** Show info dialog. */
    public static void info(Stage mainStage, String title, String message)
    {
    	info(mainStage, title, message, null, null);
    }

    /** Show info dialog extended version.
     * @param optionalWidth dialog width (pass null to use default). 
     * @param optionalHeight dialog height (pass null to use default).
     * */
    public static void info(Stage mainStage, String title, String message, Double optionalWidth, Double optionalHeight)
    {
        FxRootControl c = FxTools.load(AlertDialog.FXML);
        AlertDialog dialog = (AlertDialog)c.controller;
        dialog.setData(AlertDialog.TYPE_INFO, message);
        dialog.showModal(c, mainStage, title, StageStyle.UTILITY, false, cssSheets, optionalWidth, optionalHeight);
    }

    /** Show info dialog with button action.
     * @param secondButtonLabel Caption for the second button. 
     * @param secondButtonRunnable Code to run when the second button is clicked. 
     */
    public static void infoSecondButton(Stage mainStage, String title, String message, String secondButtonLabel, Runnable secondButtonRunnable)
    {
        FxRootControl c = FxTools.load(AlertDialog.FXML);
        AlertDialog dialog = (AlertDialog)c.controller;
        // The second button's label and action go to AlertDialog together. No type code is passed
        // on this path.
        dialog.setDataInfoExt(message, secondButtonLabel, secondButtonRunnable);
        dialog.showModal(c, mainStage, title, StageStyle.UTILITY, false, cssSheets, null, null);
    }

    /** Show input dialog with the specified fields. Values are returned as a map where the labels 
     * are the field names, or null if the dialog was not confirmed.
     * */
    public static HashMap<String, String> input(Stage mainStage, String title, List<InputDescriptor> fields)
    {
        FxRootControl c = FxTools.load(InputDialog.FXML);
        InputDialog dialog = (InputDialog) c.controller;
        dialog.setInputfields(fields);
        dialog.showModal(c, mainStage, title, StageStyle.UTILITY, false, cssSheets);
        
        // getResponse is read right after showModal, so this relies on showModal returning only
        // once the dialog is closed. Only RESPONSE_OK yields values; any other response
        // returns null, so callers can't tell how the dialog was dismissed.
        if(dialog.getResponse() == InputDialog.RESPONSE_OK)
        {
        	return dialog.getInputResult();
        }
        else
        {
        	return null;
        }
    }

    /** Show generic input dialog with a single field. Overload for a single field. */
    public static String input(Stage stage, String title, String fieldLabel)
    {
        FxRootControl c = FxTools.load(InputDialog.FXML);
        InputDialog dialog = (InputDialog) c.controller;
        
        ArrayList<InputDescriptor> fields = new ArrayList<InputDescriptor>();
        // The label is also the key in the result map, so it is used again below to read the value
        // back.
        fields.add(new InputDescriptor(0, fieldLabel, false, "", true));
        dialog.setInputfields(fields);
        
        dialog.showModal(c, stage, title, StageStyle.UTILITY, false, cssSheets);
        
        if(dialog.getResponse() == InputDialog.RESPONSE_OK)
        {
            HashMap<String, String> params = dialog.getInputResult();
            // Returns null if the result map has no entry for the label.
            return params.get(fieldLabel); 
        }
        else
        {
            return null;
        }
    }
    
    /** Show a warning dialog. */
    public static void warn(Stage mainStage, String title, String info)
    {
        // Same as warnInfo with TYPE_WARN and the default size.
        warnInfo(mainStage, title, info, AlertDialog.TYPE_WARN);
    }

    /** Show a warning or info dialog (based on the type argument). */
    public static void warnInfo(Stage mainStage, String title, String info, int type)
    {
    	warnInfo(mainStage, title, info, type, null, null);
    }

    /** Show a warning or info dialog (based on the type argument).
     * @param width dialog width (pass null to use default). 
     * @param height dialog height (pass null to use default).
     * */
    public static void warnInfo(Stage mainStage, String title, String info, int type, Double width, Double height)
    {
        FxRootControl c = FxTools.load(AlertDialog.FXML);
        AlertDialog dialog = (AlertDialog)c.controller;
        dialog.setData(type, info);
        dialog.showModal(c, mainStage, title, StageStyle.UTILITY, false, cssSheets, width, height);
    }

    /** Show Yes/No dialog with provided texts. 
     * @return The dialog response.
     * */
    public static int yesNo(Stage mainStage, String title, String infoText)
    {
        FxRootControl c = FxTools.load(AlertDialog.FXML);
        AlertDialog dialog = (AlertDialog)c.controller;
        dialog.setData(AlertDialog.TYPE_QUESTION, infoText);
        dialog.showModal(c, mainStage, title, StageStyle.UTILITY, false, cssSheets);
        
        // The raw response code is returned for the caller to compare, as the window close handler
        // does against RESPONSE_OK.
        return dialog.getResponse();
    }

    /** Show Yes/No/Cancel dialog with provided texts.
     * @return The dialog response.
     * */
    public static int yesNoCancel(Stage mainStage, String title, String infoText)
    {
        FxRootControl c = FxTools.load(AlertDialog.FXML);
        AlertDialog dialog = (AlertDialog)c.controller;
        // Differs from yesNo only in the type code passed.
        dialog.setData(AlertDialog.TYPE_YESNOCANCEL, infoText);
        dialog.showModal(c, mainStage, title, StageStyle.UTILITY, false, cssSheets);
        
        return dialog.getResponse();
    }
}
