/*
 * Base control whose final override makes getUserAgentStylesheet return null for every subclass.
 */
package org;

import javafx.scene.control.Control;

public abstract class NoStylesheetControl extends Control {

    @Override
    public final String getUserAgentStylesheet() {
        return null;
    }
}
