/*
 * Holds a community's id, player count, open flag, name, password and validity; toString shows the
 * name, the count and a closed marker, and Clone copies all six fields into a new instance.
 */
package de.pelnevan.comunio2016;

public class CommunityInfo {
	public int id = 0;
	public int numPlayers = 0;
	public boolean open = false;
	public String name = "";
	public String password = "";
	public boolean valid = false;
	
	public String toString() {
		String info = name + " ";
		info += "("+numPlayers+")";
		if(!open)
			info += "\nClosed Community"; 
		return info;
	}
	
	public CommunityInfo Clone() {
		CommunityInfo ci = new CommunityInfo();
		ci.id = this.id;
		ci.numPlayers = this.numPlayers;
		ci.open = this.open;
		ci.name = this.name;
		ci.password = this.password;
		ci.valid = this.valid;
		return ci;
	}
}
