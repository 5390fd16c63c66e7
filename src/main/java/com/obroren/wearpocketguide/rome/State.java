/*
 * One selectable value of a SettingsOption: the text and icon to show, value fields of which
 * preferenceType chooses the one stored, and an optional listener. By default the type is String,
 * the values are null, false or 0, and the icon is -1.
 */
package com.obroren.wearpocketguide.rome;

public class State {
	public enum PreferenceType {
		String,
		Boolean,
		Integer,
		Float,
		Action
	}
	
	public interface OnStateSelectedListener {
		void onStateSelected(State state);
	}
	
	public String text;
	public String stringValue;
	public boolean boolValue;
	public int intValue;
	public float floatValue;
	public int iconId;
	public OnStateSelectedListener stateListener;
	public PreferenceType preferenceType;
	
	public State() {
		text = null;
		stringValue = null;
		boolValue = false;
		intValue = 0;
		floatValue = 0f;
		iconId = -1;
		stateListener = null;
		preferenceType = PreferenceType.String;
	}
}
