/*
 * Shows one of several fixed string lists, chosen by the "choices" int extra, and returns the
 * tapped entry. The result intent carries the chosen string as "choice" and its position as
 * "choiceNumber", with RESULT_OK. For the extra-list case, the caller passes its own strings in
 * the "custom" extra.
 */
package de.pelnevan.comunio2016;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class ActivityChooseFromList extends Activity {
	
	/**
	 * Standard lineups; pro players get the longer list of eleven.
	 */
	private static final String[] lineups = {"4-4-2", "3-4-3", "3-5-2", "4-3-3", "4-5-1"};
	private static final String[] lineupswinter = {"2-4-4-2", "1-5-5-1", "3-3-3-3", "2-5-4-1", "1-4-5-2"};
	private static final String[] lineupsPro = {"4-4-2", "3-4-3", "3-5-2", "4-3-3", "4-5-1", "3-6-1",
												"4-2-4", "5-3-2", "5-4-1", "3-3-4", "4-6-0"};
	
	public static final int lineuplist = 0;
	public static final int lineuplistwinter = 1;
	public static final int domainlist = 2;
	public static final int extralist = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        ListView scroller = new ListView(this);
        setContentView(scroller);
        Intent myIntent = getIntent();
        // Defaults to -1, which matches no case, so no adapter is set and the list stays empty.
        final int listnum = myIntent.getIntExtra("choices", -1);
        final String[] extraList = myIntent.getStringArrayExtra("custom");
		switch (listnum) {
		case lineuplist:
			// The click handler repeats this proPlayer check, so position indexes the same array
			// that was shown. For example, position 2 returns "3-5-2" in either list.
			if (State.accountInfo.proPlayer) {
				scroller.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lineupsPro));
			}
			else {
				scroller.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lineups));
			}
			break;
		case lineuplistwinter:
			scroller.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lineupswinter));
			break;
		case domainlist:
			// Shows descriptions but returns DomainInfo.domains[position], so both arrays must be
			// index-aligned.
			scroller.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, DomainInfo.domainDescriptions));
			break;
		case extralist:
			scroller.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, extraList));
			break;
		}

		scroller.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, final View view,
	            int position, long id) {
	          Intent res = new Intent();
	          switch (listnum) {
				case lineuplist:
					if (State.accountInfo.proPlayer) {
						res.putExtra("choice", lineupsPro[position]);
					}
					else {
						res.putExtra("choice", lineups[position]);
					}
					break;
				case lineuplistwinter:
					res.putExtra("choice", lineupswinter[position]);
					break;
				case domainlist:
					res.putExtra("choice", DomainInfo.domains[position]);
					break;
				case extralist:
					res.putExtra("choice", extraList[position]);
					break;
	          }
	          res.putExtra("choiceNumber", position);
	          setResult(RESULT_OK, res);
	          finish();
	        }
	      });

		AnalyticsWrapper.ActivityStart(this);		
	}

	@Override
	public void onStop() {
		AnalyticsWrapper.ActivityStop(this);
		super.onStop();
	}
	
}
