/*
 * Controller for a form dialog that builds one labelled input row per descriptor when it opens.
 * Rows are sorted by label. Each row gets a single-line or multi-line field with its default text
 * and editability, and the window height is sized to fit. The fields are kept by label, so after
 * OK or Cancel getInputResult returns each label's current text and getResponse returns which
 * button closed the dialog.
 */
package org.op.tools.fx.dialogs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;

public class InputDialog extends ModalDialog {
    public static final int RESPONSE_OK = 1;
    public static final int RESPONSE_CANCEL = 0;

    public static final String FXML = "/org/op/tools/fx/dialogs/InputDialogFxml.fxml";
    @FXML
    public Button fxBtnOk;
    @FXML
    public GridPane fxGrid;
    @FXML
    public Button fxBtnCancel;

    private int response = RESPONSE_CANCEL;
    /**
     * Only the keys are used to build rows; the String values are never read here.
     */
    private HashMap<InputDescriptor, String> inputFields = new HashMap<InputDescriptor, String>();
    /**
     * Rebuilt on each open; descriptors with the same label share one entry, and the later field
     * replaces the earlier one.
     */
    private final HashMap<String,TextInputControl> fieldsByLabel = new HashMap<String,TextInputControl>();

    @Override
    protected void doWhenDialogOpen() {
    	fieldsByLabel.clear();
    	int rowsIdx = 0;
    	// Starts from a fixed 100 and adds each field's preferred height plus 5. For example, two
    	// single-line fields and one multi-line field give 100 + 30 + 30 + 80 = 240.
    	double height = 100d;
    	List<InputDescriptor> list = new ArrayList<>();
        list.addAll( this.inputFields.keySet() );
        // Sorting by label fixes the row order regardless of the HashMap's iteration order.
        Collections.sort( list, new Comparator<InputDescriptor>(){
        	public int compare(InputDescriptor o1, InputDescriptor o2) {return o1.label.compareTo( o2.label );}
        });
        boolean focusRequested = false;

        for (InputDescriptor input : list) {
        	Label lbl = new Label(input.label);
        	lbl.setWrapText(true);
			fxGrid.add(lbl, 0, rowsIdx);
			TextInputControl field = null;
			if (!input.multiline) {
				field = new TextField();
				field.setPrefHeight(25);
			} else {
				field = new TextArea();
				((TextArea) field).setWrapText(true);
				field.setPrefHeight(75);
			}
			fxGrid.add(field, 1, rowsIdx);
			field.setText(input.defaultAnswer);
			field.setEditable(input.editable);
			this.fieldsByLabel.put(input.label, field);
			height += (field.getPrefHeight() + 5d);
			// Adds row constraints only when the grid has fewer than needed, so get(rowsIdx) below
			// always finds one.
			if (rowsIdx >= fxGrid.getRowConstraints().size()) {
				this.fxGrid.getRowConstraints().add(new RowConstraints());
			}
			// Single-line rows keep their height, while multi-line rows can take extra vertical
			// space.
			if (!input.multiline) {
				this.fxGrid.getRowConstraints().get(rowsIdx).setVgrow(Priority.NEVER);
			} else {
				this.fxGrid.getRowConstraints().get(rowsIdx).setVgrow(Priority.SOMETIMES);
			}
			rowsIdx++;
			// Only the first field in sorted order requests focus.
			if (!focusRequested) {
				focusRequested = true;
				field.requestFocus();
			}
		}
        // JavaFX on GTK drops a resize that sets the height alone, so the width is set with it.
        this.dialogStage.setWidth(this.dialogStage.getWidth());
        this.dialogStage.setHeight(height);
    }

    @FXML
    public void fxHandleBtnCancel() {
        this.response = RESPONSE_CANCEL;
        close();
    }

    @FXML
    public void fxHandleBtnOk() {
        this.response = RESPONSE_OK;
        close();
    }

    /**
     * Maps each label to the field's current text; it is empty until the dialog has been opened.
     */
    public HashMap<String, String> getInputResult() {
    	HashMap<String, String> ret = new HashMap<String, String>();
    	Set<String> keys = this.fieldsByLabel.keySet();
    	for (String key : keys) {
    		ret.put(key, this.fieldsByLabel.get(key).getText());
		}
		return ret;
	}

    public int getResponse() {
        return response;
    }

    public void setInputfields(HashMap<InputDescriptor, String> inputfields) {
        // Keeps the caller's map itself, so later changes to that map show up here.
        this.inputFields = inputfields;
    }
    
    /**
     * Clears the current map before adding, which empties the caller's own map if the HashMap
     * overload was used before; each descriptor gets an empty value.
     */
    public void setInputfields(List<InputDescriptor> inputfields) {
    	this.inputFields.clear();
    	for (InputDescriptor desc : inputfields) {
    		this.inputFields.put(desc, "");
		}
    }
}
