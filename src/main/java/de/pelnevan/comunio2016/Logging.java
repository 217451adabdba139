/*
 * Keeps process-wide logging state in static fields. Start switches logging on, sets the level and
 * opens an appending log file. Write sends each message that passes the level filter to logcat
 * and, when a file writer exists, to that file. End switches logging off and closes the file.
 * Until Start runs, every Write call returns at once.
 */
package de.pelnevan.comunio2016;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class  Logging
{
	// the default levels are available.
	// You can extend this to include more levels
	public final static int LevelError = 0; // highest priority
	public final static int LevelDebug = 1;
	public final static int LevelVerbose = 2; // logs all
	private static boolean logging_ = false; // logging off by default
	private static int level;

	final static String TAG = "comlogger";
	private static OutputStreamWriter writer = null;

	public static void Start(int level, Context ctx)
	{
		logging_ = true;
		Logging.level = level;
		File root;
		File dir;
		String filename;
		
		// From API level 23 (M) on, the log lives under the app's internal files directory; older
		// versions use the app's folder on external storage.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
			root = ctx.getFilesDir();
			dir = new File(root.getAbsolutePath() + "/cache");
			filename = root.getAbsolutePath() + "/cache/comdroid-log.txt";
		}else{
			root = Environment.getExternalStorageDirectory();
			dir = new File(root.getAbsolutePath() + "/Android/data/" + ctx.getApplicationInfo().packageName+"/cache");
			filename = root.getAbsolutePath() + "/Android/data/" + ctx.getApplicationInfo().packageName + "/cache/comdroid-log.txt";
		}
		
		if(!dir.exists())
			dir.mkdirs();
		
		try
		{ //Create File Writer
			// The true flag appends, so the log keeps growing across Start calls. If the file
			// can't be opened, writer keeps its previous value and messages still reach logcat.
			writer = new OutputStreamWriter(new FileOutputStream(filename, true));
		} catch (FileNotFoundException e2)
		{
		}
	}

	public static void End()
	{
		logging_ = false;
		if (writer != null)
			try
			{
				writer.close();
			} catch (IOException e)
			{
			}
	}
	
	public static boolean isRunning(){
		// Reports whether a file writer was ever opened, not whether logging_ is on.
		if (writer == null)
			return false;
		return true;
	}

	// Write to log
	public static void Write(String msg)
	{
		Write("default", msg, LevelDebug);
	}

	public static void Write(String who, String msg)
	{
		Write(who, msg, LevelDebug);
	}

	public static void Write(String who, String msg, int l)
	{
		// Lower numbers are higher priority: with level LevelDebug (1), LevelError (0) and
		// LevelDebug messages pass and LevelVerbose (2) ones are dropped.
		if (logging_ == false || l > level)
			return;
		
		// Logcat always gets warning priority, whatever l is.
		Log.w(who, msg+"\n");
		if (writer != null)
			try
			{ //Might be that there is no SD card
				writer.write(who + ": " + msg + "\n");
			} catch (IOException e1)
			{ //Might be that something went
			} //wrong with the writer,
	}

	public static void alertbox(Context ct, String title, String mymessage)
	{
		new AlertDialog.Builder(ct).setMessage(mymessage).setTitle(title).setCancelable(true).setNeutralButton(android.R.string.cancel,
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
					}
				}).show();
	}

}
