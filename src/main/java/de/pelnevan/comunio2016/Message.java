/*
 * Holds one message text, marked critical unless a caller clears the flag.
 */
package de.pelnevan.comunio2016;

public class Message{
	public String m;
	public boolean critical;
	public Message(){
		m = "";
		critical=true;
	}
}
