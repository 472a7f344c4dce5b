/*
 * Reads typed settings from an options string that is fixed at construction. Misc.getVariables
 * parses the string once, on first use, into a map from each name to a list of values, and that
 * map is cached. The role filter, profile filter and flags are also computed lazily and cached, so
 * each is worked out at most once. Typed getters use only the first value of a variable.
 * isAvailableForCurrentPlayer combines the profile and role filters to decide whether the current
 * player may see a circuit.
 */
package com.oblavan.base.gamelogic;

import com.oblavan.base.data.Circuit;
import com.oblavan.base.data.F3Role;
import com.oblavan.base.lifework.JDPLifeworkManager;
import com.oblavan.utils.Misc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class DataOptionsManager {

	String options = "";
	
    /**
     * Null until the first lookup, then reused for the life of this object.
     */
    protected HashMap<String, ArrayList<String>> _optionsVariables = null;
    ArrayList<Integer> _filterF3Roles = null;
    ArrayList<ArrayList<Integer>> _filterProfiles = null;

    /**
     * Boxed so that null can mean "not yet computed".
     */
    Boolean _fullscreen = null;
    Boolean _zoomable = null;
    Boolean _autoLaunchFirstAnswer = null;
    
    public DataOptionsManager (String _options) {
    	options = _options;
    }
    
	public HashMap<String, ArrayList<String>> getOptionsVariables () {
		// options must not be null, since every empty check calls options.length().
		if (_optionsVariables == null) _optionsVariables = Misc.getVariables(options);
		return _optionsVariables;
	}
	
	public ArrayList<String> getOptionsVariable (String name) {
		HashMap<String, ArrayList<String>> variables = getOptionsVariables();
		if (variables.containsKey(name)) {
			return variables.get(name);
		}
		return null;
	}

	public String getFirstOptionsVariable (String name) {
		String ret = null;
		// An empty options string returns null without parsing; otherwise only the first value of
		// the variable is returned.
		if (options.length() == 0) return ret;
		HashMap<String, ArrayList<String>> variables = getOptionsVariables();
		if (variables.containsKey(name)) {
			ret = variables.get(name).get(0);
		}
		return ret;
	}	
	
	public ArrayList<Integer> getFilterF3Roles() {
		if (_filterF3Roles == null) {
			_filterF3Roles = new ArrayList<Integer>();
			// The empty list is cached, so later calls skip the options check.
			if (options.length() == 0) return _filterF3Roles;
			String f3RolesStr = getFirstOptionsVariable("F3ROLE_IDS");
			if (f3RolesStr != null) {
				if (f3RolesStr.length() > 0) {
					// "3| 5 ||x" gives [3, 5]: parts are trimmed, empty parts skipped and
					// non-numeric parts dropped one by one.
					String[] f3roles = f3RolesStr.split("\\|");
					for (String f3roleStr: f3roles) {
						try {
							f3roleStr = f3roleStr.trim();
							if (f3roleStr.length() > 0) {
								int f3RoleId = Integer.parseInt(f3roleStr);
								_filterF3Roles.add(f3RoleId);
							}
						} catch (NumberFormatException e) {
						}
					}
				}
			}
		}					
		return _filterF3Roles;
	}
	
	public ArrayList<ArrayList<Integer>> getFilterProfiles() {
		if (_filterProfiles == null) {
			_filterProfiles = new ArrayList<ArrayList<Integer>>();
			if (options.length() == 0) return _filterProfiles;
			String f3ProfilesStr = getFirstOptionsVariable("LW_PROFILE_IDS");
			if (f3ProfilesStr != null) {
				if (f3ProfilesStr.length() > 0) {
					// "(1 OR 2) AND (5)" gives [[1, 2], [5]]. A group without parentheses makes
					// substring throw, and a group with any non-numeric member such as " 1" is
					// dropped whole.
					String[] f3andProfiles = f3ProfilesStr.split(" AND ");
					for (String orProfilesStr: f3andProfiles) {
						try {
							orProfilesStr = orProfilesStr.substring(orProfilesStr.indexOf("(")+1, orProfilesStr.indexOf(")"));
							String[] orProfiles = orProfilesStr.split(" OR ");
							ArrayList<Integer> orProfileInts = new ArrayList<Integer>();
							for (String orProfileStr: orProfiles) {
								int orProfileId = Integer.parseInt(orProfileStr);
								orProfileInts.add(orProfileId);
							}
							_filterProfiles.add(orProfileInts);
						} catch (NumberFormatException e) {
						} catch (StringIndexOutOfBoundsException e) {
						}
					}
				}
			}
		}					
		return _filterProfiles;
	}
	
	public boolean isAvailableForCurrentPlayer (Circuit _circuit) {
		// if profiles are set, only display circuit if current player is in requested profiles
		ArrayList<ArrayList<Integer>> filterProfiles = getFilterProfiles();
		// Empty filters impose nothing, so a circuit with no options is available to everyone.
		if (filterProfiles.size() > 0) {
			boolean profilesOk = JDPLifeworkManager.getInstance().matchesAndOrProfilesArray(filterProfiles);
			if (!profilesOk) return false;
		}

		// if f3roles are set, only display circuit if current player is matching F3Role (if it is F3 account)
		ArrayList<Integer> filterF3Roles = getFilterF3Roles();
		if ((filterF3Roles != null) && (filterF3Roles.size() > 0)) {
			// The role filter applies only to accounts where isFuret3 holds and a role is known;
			// any other account passes.
			if (_circuit.controller.isFuret3()) {
				F3Role f3Role = _circuit.controller.f3Role();
				if (f3Role != null) {
					if (!filterF3Roles.contains(f3Role.ID)) {
						return false;
					}
				}
			}								
		}
		
		return true;
	}
    
    public boolean cantShowPageMap (Circuit _circuit) {
    	// The circuit's own flag is the default, and a "1" or "0" option overrides it.
    	boolean show = _circuit.cantShowPageMap == 1;
    	show = getBoolean("CANT_SHOW_PAGE_MAP", show);
    	return show;
    }

	protected boolean getBoolean (String name, boolean defaultValue) {
        if (options.length() == 0) return defaultValue;
		String optionStr = getFirstOptionsVariable(name);
		if (optionStr != null) {
			if (optionStr.length() > 0) {
				// Values other than "1" and "0", for example "yes", keep the default.
				if (optionStr.equals("1")) {
					defaultValue = true; 
				} else if (optionStr.equals("0")) {
					defaultValue = false;
				}
			}
		}
		return defaultValue;
	}
	
	protected String getString (String name, String defaultValue) {
        if (options.length() == 0) return defaultValue;
		String optionStr = getFirstOptionsVariable(name);
		if (optionStr != null) {
			if (optionStr.length() > 0) {
				// An empty value keeps the default rather than returning "".
				defaultValue = optionStr;
			}
		}
		return defaultValue;
	}    
	
    public boolean isFullscreen () {
    	if (_fullscreen == null) {
    		// Cached after the first call; options cannot change later, so the value stays valid.
    		_fullscreen = new Boolean(getBoolean("FULLSCREEN", false));
    	}
    	return _fullscreen;
    }

    public boolean isZoomable () {
    	if (_zoomable == null) {
    		_zoomable = new Boolean(getBoolean("ZOOMABLE", false));
    	}
    	return _zoomable;
    }    
    
    public boolean isAutoLaunchFirstAnswer () {
    	if (_autoLaunchFirstAnswer == null) {
    		_autoLaunchFirstAnswer = new Boolean(getBoolean("AUTO_LAUNCH_FIRST_ANSWER", false));
    	}
    	return _autoLaunchFirstAnswer;
    }    
    
    // reads "circuitId|objectId" from EXTERNAL_CIRCUIT_OBJECT; empty if missing or invalid
    public Vector<Integer> getExternalCircuitReference () {
    	Vector<Integer> ret = new Vector<Integer>();
    	// "12|34" gives [12, 34], and parts after the second are ignored; "12" gives an empty
    	// result, and "12|x" adds 12 and then clears it when parsing fails.
    	String circuitObjId = getString("EXTERNAL_CIRCUIT_OBJECT", null);
    	if (circuitObjId != null) 
    	{
    		String[] values = circuitObjId.split("\\|");
    		if (values.length > 1) {
				try {
					ret.add(Integer.parseInt(values[0]));
					ret.add(Integer.parseInt(values[1]));
				} catch (Exception e) {
					ret.clear();
				}
    		}
    	}    	
    	return ret;
    }    
}
