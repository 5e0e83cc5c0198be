/*
 * Lets any thread update the diagram's count labels by sending a message. The handler is always
 * bound to the main looper, so the views are touched only on the UI thread.
 */
package com.jalvebex.paiku.diagram;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import java.util.Map;

/**
 * Shows EnergyDiagram's counts on the main thread. A message with what 0 carries a map from a
 * TextView id of the diagram to the value it shows now.
 */
public class DiagramHandler extends Handler {

	private final EnergyDiagram diagram;

	public DiagramHandler(EnergyDiagram diagram) {
		super(Looper.getMainLooper());
		this.diagram = diagram;
	}

	@Override
	public void handleMessage(Message msg) {
		// Messages with any other what value are ignored.
		if (msg.what == 0) {
			@SuppressWarnings("unchecked")
			Map<Integer, Integer> values = (Map<Integer, Integer>) msg.obj;
			for (Map.Entry<Integer, Integer> entry : values.entrySet()) {
				((TextView) diagram.findViewById(entry.getKey())).setText(String.valueOf(entry.getValue()));
			}
		}
	}
}
