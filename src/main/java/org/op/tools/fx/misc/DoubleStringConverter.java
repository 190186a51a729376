package org.op.tools.fx.misc;

import javafx.util.converter.NumberStringConverter;

import org.op.tools.misc.StringTools;
import org.op.tools.numbers.MathTools;

public class DoubleStringConverter extends NumberStringConverter {
	private Double min = null, max = null;
	
	public DoubleStringConverter() {
	}
	
	public DoubleStringConverter(Double min, Double max) {
		this.min = min;
		this.max = max;
	}
	
	/**
	 * Plain decimal text is tried first; anything Double rejects falls back to the locale-aware
	 * parent parser. Empty or null text counts as 0.
	 */
	@Override
	public Number fromString(String value) {
		double number = 0;
		
		try {
			number = Double.parseDouble(value);
		} catch(Exception e) {
			Number parsed = super.fromString(value);
			number = parsed == null ? 0 : parsed.doubleValue();
		}
		
		// Clamp values
		if(min != null && max != null) {
			number = MathTools.clamp(number, min.doubleValue(), max.doubleValue());
		}
		
		return number;
	}

	@Override
	public String toString(Number value) {
		return StringTools.toString(value.doubleValue(), 2);
	}
}
