/*
 * Holds the display state of one plug outlet: a name, a wattage kept as text, whether the slot is
 * active, and whether it is switched on. The on/off flag starts false and is changed only through
 * its setter.
 */
package com.qualalor.smartplug;

public class DevInfo {
	private String devName = "";
	private String devWatt = "";
	private boolean devOnOff = false;
	private boolean devActive = false;
	
	public DevInfo(String name, String watt, boolean active)
	{
		devName = name; devWatt = watt; devActive = active;
	}
	
	public String getDevName() { return devName; }
	public String getDevWatt() { return devWatt; }
	public boolean getDevActive() { return devActive; }
	public boolean getDevOnOff() { return devOnOff; }

	public void setDevName(String name) { devName = name; }
	public void setDevOnOff(boolean onOff) { devOnOff = onOff; }
	public void setDevWatt(String watt) { devWatt = watt; }
	public void setDevActive(boolean onOff) { devActive = onOff; }
}
