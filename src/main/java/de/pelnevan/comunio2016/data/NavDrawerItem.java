/*
 * Holds one navigation drawer entry: its label, which toString returns, its id, and an optional
 * icon resource where -1 means no icon.
 */
package de.pelnevan.comunio2016.data;

public class NavDrawerItem {
	public String text = null;
	public int id = -1;
	public int imgId = -1;

	public NavDrawerItem(String name, int objectid) {
		text = name;
		id = objectid;
	}

	public NavDrawerItem(String name, int objectid, int imgid) {
		text = name;
		id = objectid;
		imgId = imgid;
	}

	@Override
	public String toString() {
		return text;
	}
}
