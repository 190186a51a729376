package org.op.tools.fx;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.util.Duration;

/** Simple animations of node properties. */
public class FxAnimations
{
	public static final Duration DURATION = Duration.millis(250.0);

	/** Fades each node to its opacity; onFinished (may be null) runs when all are done. */
	public static void animateOpacity(Node[] nodes, double[] toOpacity, EventHandler<ActionEvent> onFinished)
	{
		KeyValue[] values = new KeyValue[nodes.length];
		for (int i = 0; i < nodes.length; i++)
		{
			values[i] = new KeyValue(nodes[i].opacityProperty(), toOpacity[i]);
		}
		Timeline timeline = new Timeline(new KeyFrame(DURATION, values));
		timeline.setOnFinished(onFinished);
		timeline.play();
	}
}
