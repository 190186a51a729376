/*
 * Checks on the JavaFX thread that installing UncachedScrollPaneSkin on a new ScrollPane leaves
 * the pane's viewport node with caching turned off.
 */
package org;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.op.video.app.FxTestSupport.runFx;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;

import org.junit.BeforeClass;
import org.junit.Test;
import org.op.video.app.FxTestSupport;

public class UncachedScrollPaneSkinTest {

	@BeforeClass
	public static void setUp() throws Exception {
		FxTestSupport.mainWindow();
	}

	/** The skin builds on a ScrollPane with the cache of its view rectangle off. */
	@Test
	public void testSkinTurnsViewCacheOff() throws Exception {
		runFx(() -> {
			ScrollPane pane = new ScrollPane(new Label("content"));
			pane.setSkin(new UncachedScrollPaneSkin(pane));
			// lookup matches the viewport by its style class, so the node must already exist among
			// the children the skin built when it was set.
			Node view = pane.lookup(".viewport");
			assertNotNull(view);
			assertFalse(view.isCache());
		});
	}
}
