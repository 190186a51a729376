package org;

import javafx.scene.control.skin.ScrollPaneSkin;

import java.lang.reflect.Field;

import javafx.scene.control.ScrollPane;
import javafx.scene.layout.StackPane;

/**
 * ScrollPane skin that disables caching of the internal view rectangle.
 */

public final class UncachedScrollPaneSkin extends ScrollPaneSkin {

    /**
     * Looked up once per class load through reflection on a private ScrollPaneSkin field. If
     * lookup fails, class initialization throws and no UncachedScrollPaneSkin can be built.
     */
    private static Field viewRectField;
    static {
        try {
            viewRectField = ScrollPaneSkin.class.getDeclaredField("viewRect");
            viewRectField.setAccessible(true);
        } catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
    }
    private StackPane viewRect;

    public UncachedScrollPaneSkin(ScrollPane scrollPaneControl) {
        super (scrollPaneControl);
        // Read only after super() returns, since the parent constructor is what fills the field.
        try { viewRect = (StackPane) viewRectField.get(this); }
        catch (ReflectiveOperationException e) { throw new RuntimeException(e); }

        // With caching off, content is redrawn on each change rather than drawn from a cached
        // bitmap.
        viewRect.setCache(false);
    }
}
