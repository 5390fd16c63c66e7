/*
 * Holds one preference key, its ordered States and an index to the current one. restoreState reads
 * the stored value and selects the first state whose value matches, using the type of the state at
 * index 0 to pick the getter. nextState steps the index and wraps it, and applySetting writes the
 * current state's value before calling its listener.
 */
package com.obroren.wearpocketguide.rome;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class SettingsOption {
	private String preferenceName;
	private List<State> states;
	/**
	 * Index into states; it starts at 0 and the modulo in nextState keeps it below states.size().
	 */
	private int currentState;
		
	public SettingsOption(String prefName, State defaultState) {
		preferenceName = null;
		states = new ArrayList<State>();
		currentState = 0;
		preferenceName = prefName;
		states.add(defaultState);		
	}
	
	public void addState(State state) {
		states.add(state);
	}
	
	public void restoreState(SharedPreferences prefs) {
		// If the key is absent, the index is left unchanged, so the default state stays selected.
		if(!prefs.contains(preferenceName)) return;
		if(states.size() > 0) {
			State defState = states.get(0);
			int i;
			// If no state matches the stored value, the loop leaves currentState unchanged.
			if(defState.preferenceType == State.PreferenceType.Boolean) {
				boolean val = prefs.getBoolean(preferenceName, defState.boolValue);
				for(i=0; i<states.size();++i) {
					if(states.get(i).boolValue == val) {
						currentState = i;
						break;
					}
				}
			}
			if(defState.preferenceType == State.PreferenceType.Integer) {
				int val = prefs.getInt(preferenceName, defState.intValue); 
				for(i=0; i<states.size();++i) {
					if(states.get(i).intValue == val) {
						currentState = i;
						break;
					}
				}
			}
			if(defState.preferenceType == State.PreferenceType.Float) {
				float val = prefs.getFloat(preferenceName, defState.floatValue);
				for(i=0; i<states.size();++i) {
					if(states.get(i).floatValue == val) {
						currentState = i;
						break;
					}
				}
			}
			if(defState.preferenceType == State.PreferenceType.String) {
				String val = prefs.getString(preferenceName, defState.stringValue);
				for(i=0; i<states.size();++i) {
					if(val!=null && val.equals(states.get(i).stringValue)) {
						currentState = i;
						break;
					}
				}
			}
		}
	}
	
	public State nextState() {
		if(states.size() == 0) return null;
		// With two states, index 1 becomes (2 % 2) = 0, so taps alternate between the two states.
		currentState = (++currentState) % states.size();
		return states.get(currentState);
	}
	
	public State getCurentState() {
		if(states.size() == 0) return null;
		return states.get(currentState);
	}
	
	public void applySetting(SharedPreferences prefs) {
		if(states.size() > 0) {
			State state = states.get(currentState);
			SharedPreferences.Editor peditor = prefs.edit();
			// The Action type has no case here, so nothing is written for it, but its listener
			// below still runs.
			switch (state.preferenceType) {
			case String:
				if(preferenceName != null) peditor.putString(preferenceName, state.stringValue);
				break;
			case Boolean:
				if(preferenceName != null) peditor.putBoolean(preferenceName, state.boolValue);
				break;
			case Integer:
				if(preferenceName != null) peditor.putInt(preferenceName, state.intValue);
				break;
			case Float:
				if(preferenceName != null) peditor.putFloat(preferenceName, state.floatValue);
				break;
			}
			// apply commits in the background, and the listener is called right after it.
			peditor.apply();
			
			if(state.stateListener != null) {
				state.stateListener.onStateSelected(state);
			}
		}
	}
}
