package de.pelnevan.comunio2016;

/**
 * A badge on a manager row; id forms both the image URL and the cache file name.
 */
public class ManagerBadge{
	public int id; //status quo is cid
	public int amount;
	public String name;
	public ManagerBadge(){
		this.amount=0;
		this.id=0;
		this.name=null;
	}
}
