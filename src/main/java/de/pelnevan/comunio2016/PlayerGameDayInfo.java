/*
 * Holds one player's statistics for a single game day as public counters, with the grade kept as
 * text; every value starts at zero or empty.
 */
package de.pelnevan.comunio2016;

public class PlayerGameDayInfo
{
    public int gameday = 0;
    public int fieldgoals = 0;
    public int penalties = 0;
    public int points = 0;
    public int yellow = 0;
    public int owngoals = 0;
    public String grade = "";
    public int sub_in = 0;
    public int sub_out = 0;
    public int yellowred = 0;
    public int red = 0;
    
    /**
     * Prints every field on its own line in declaration order, followed by a blank line as a
     * separator.
     */
    public void DebugOut()
    {
        System.out.println(gameday);
        System.out.println(fieldgoals);
        System.out.println(penalties);
        System.out.println(points);
        System.out.println(yellow);
        System.out.println(owngoals);
        System.out.println(grade);
        System.out.println(sub_in);
        System.out.println(sub_out);
        System.out.println(yellowred);
        System.out.println(red);
        System.out.println("");
    }
}
