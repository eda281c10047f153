/*
 * Keeps a play mode for each playable extension, held both as an ordered list and as a lower-case
 * name map that share the same SiteSetting objects. reload() rebuilds both from the extensions
 * ErrorMessages reports, loading each mode under prefsName, and flush() saves them back. Lookups
 * fall back to mode 3 when nothing matches. All state is static, so every caller works on one
 * shared set.
 */
package com.norbelia.android.player.index;

import com.norbelia.android.player.device.ErrorMessages;
import com.norbelia.android.player.device.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class LocalPlaySettings {
        
        private static List settings = new ArrayList();
	private static HashMap settingsByName = new HashMap();

	private static String prefsName = "<LocalPlayUsingSettings>";

	/**
	 * An out-of-range index gives the default 3, e.g. index 5 with five settings returns 3.
	 */
	public static int getPlayMode(int index) {
		int mode = 3;
		if ((settings != null) && (index >= 0) && (index < settings.size())) {
			mode = ((SiteSetting)settings.get(index)).getMode();
		}
		return mode;
	}

	public static int getPlayModeByName(String name) {
		int mode = 3;
		// Lower-cased because reload() keys the map in lower case, so "MP4" finds "mp4"; a null
		// name throws here.
		name = name.toLowerCase();
		if ((settingsByName != null) && (settingsByName.containsKey(name))
				&& (settingsByName.get(name) != null)) {
			mode = ((SiteSetting)settingsByName.get(name)).getMode();
		}
		return mode;
	}

	/**
	 * Returns the live list; reload() assigns a new list, so a reference held from before reload
	 * no longer reflects current settings.
	 */
	public static List getSettings() {
		return settings;
	}

	/**
	 * Changes the mode in memory only; flush() must run for it to be saved. Returns false for an
	 * out-of-range index.
	 */
	public static boolean setPlayMode(int index, int mode) {
		boolean ret = false;
		if ((settings == null) || (index < 0) || (index >= settings.size()))
		{
			ret = false;
		} else {
			((SiteSetting)settings.get(index)).setMode(mode);
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Builds new collections locally and assigns both fields only at the end, so an exception
	 * mid-loop leaves the previous settings in place.
	 */
	public static void reload() {
	    ArrayList extensions = ErrorMessages.getInstance().getExtensions();
	    
	            String extension = null;
		List<SiteSetting> newSettings = new ArrayList<SiteSetting>();
        HashMap newSettingsByName = new HashMap();
        
	    if (extensions != null && extensions.size() > 0) {
	        for (Iterator it = extensions.iterator(); it.hasNext(); ) {
	            String originalExtension = (String)it.next();
	            extension = originalExtension.toLowerCase();
	            boolean notPlayable = true;
	            
	            String mimetype = ErrorMessages.getInstance().getMimeType(originalExtension);
	            if (mimetype != null) {
	                if (IndexStatus.includeAudio) {
	                    notPlayable = false;
	                } else if (mimetype.startsWith("video/")) {
	                    notPlayable = false;
	                }
	            }
	            
	            if (notPlayable) {  
	                continue;   
	            }
	            
                SiteSetting setting = new SiteSetting(extension);
	            setting.loadFrom(prefsName);
	            
                // Extensions that differ only in case collapse to one setting; the later one's
                // loaded mode is written onto the first.
                if (newSettingsByName.containsKey(extension)) {
                    ((SiteSetting)newSettingsByName.get(extension)).setMode(setting.getMode());
                } else {
                    newSettingsByName.put(extension, setting);
                    newSettings.add(setting);
                }
	        }
	        
            Logger.verbose(prefsName, newSettings.toString());
	    }
	    
	    settingsByName = newSettingsByName;
	    settings = newSettings;
	}

	/**
	 * Does nothing when no settings are loaded; otherwise saves every setting under prefsName.
	 */
	public static void flush() {
		if ((settings == null) || (settings.size() <= 0)) {
			return;
		}

		Logger.verbose(prefsName, settings.toString());
		for (SiteSetting setting : (List<SiteSetting>)settings)
			setting.saveTo(prefsName);
	}

	/**
	 * Lists the local file defaults, then each extension whose mode isn't 3, then a closing line
	 * for the rest: "All=3" when none differ, "Others=3" otherwise.
	 */
	public static StringBuffer describe() {
	    StringBuffer stringbuffer = new StringBuffer();
		 
		stringbuffer.append("  >>local file default (");
		stringbuffer.append(IndexStatus.localFileDefault);
		stringbuffer.append(",");
		stringbuffer.append(IndexStatus.localFileDefaultOption);
		stringbuffer.append(")");
		
		// Loads settings on demand; reload may still leave the list empty, in which case the
		// per-extension lines are skipped.
		if(settings == null || settings.size()==0){
                    reload();
		}
		if ((settings != null) && (settings.size() > 0)) {
			int changedCount = 0;
			for (Iterator it = settings.iterator(); it.hasNext();) {
				SiteSetting setting = (SiteSetting)it.next();
				if (3 != setting.getMode()) {

					stringbuffer.append("\n    >>");
					stringbuffer.append(setting.getName());
					stringbuffer.append("=");
					stringbuffer.append(setting.getMode());

					changedCount++;
				}
			}

			if (changedCount == 0) {
				stringbuffer.append("\n    >>");
				stringbuffer.append("All");
				stringbuffer.append("=");
				stringbuffer.append(3);
			} else {
				stringbuffer.append("\n    >>");
				stringbuffer.append("Others");
				stringbuffer.append("=");
				stringbuffer.append(3);
			}
		}

		return stringbuffer;
	}
}
