/*
 * Maps each known domain to its index in the parallel arrays below, which must stay the same
 * length and in the same order. Each lookup returns the entry for a known domain and falls back to
 * index 0 for any other domain. gameTypeFromDomain is static and compares against fixed hostnames
 * without using the map.
 */
package de.pelnevan.comunio2016;

import java.util.HashMap;

public class DomainInfo extends HashMap<String, Integer> {

	private static final long serialVersionUID = -2001347794598790380L;
	public static final String [] domains =  {  "core.comunio2016.com" };
	
	public static final String [] mobileDomains = { "m.comunio.de" };
    public static final String [] imageLocations = { "em16" };
	public static final String [] domainshort = {"C16"};
	public static final String [] domainDescriptions = { "Comunio 2016" };
	public static final int [] domainDrawables = { R.drawable.comunio_em2016 };
	
	public DomainInfo()
	{
		// Key i is domains[i], so get(domain) yields the index shared by all the arrays.
		for (int i = 0; i < domains.length; i++)
			put(domains[i], i);		
	}

	public String mobileDomain (String domain) {
		String s;
		if (containsKey(domain)) {
			int idx = get(domain);
			s = mobileDomains[idx];
			
		}
		else
			s = mobileDomains[0];
		return s;
	}
	
	public String shortDomain (String domain) {
		String s;
		if (containsKey(domain)) {
			int idx = get(domain);
			s = domainshort[idx];
			
		}
		else
			s = domainshort[0];
		return s;
		
		
	}

	public String description (String domain) {
		String s;
		if (containsKey(domain)) {
			int idx = get(domain);
			s = domainDescriptions[idx];
			
		}
		else
			s = domainDescriptions[0];
		return s;
	}
	public int imageID (String domain) {
		int i;
		if (containsKey(domain)) {
			int idx = get(domain);
			i = domainDrawables[idx];
			
		}
		else
			i = domainDrawables[0];
		return i;
	}

    public String imageLocation (String domain) {
        String s;
        if (containsKey(domain)) {
            int idx = get(domain);
            s = imageLocations[idx];
        }
        else
            s = imageLocations[0];
        return s;
    }

	/**
	 * Only two exact hostnames select the winter or racing type; every other string, including
	 * those in domains, gives typeSoccer.
	 */
	public static int gameTypeFromDomain(String domain) {
		return domain.compareTo("www.wintercomunio.com") == 0 ? State.typeWinter : domain.compareTo("www.comuniogp.com") == 0 ? State.typeRacing : State.typeSoccer;
	}
	
}
