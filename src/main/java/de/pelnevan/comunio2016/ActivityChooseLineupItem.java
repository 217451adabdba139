/*
 * Lists the own-team players who can fill one lineup slot and hands the chosen one back to the
 * caller. onCreate reads the slot index, the current occupant's id and two pass-through ids from
 * the launching intent, then maps the index to a position and screen title according to
 * State.gameType. The list holds the current occupant first, if found in State.ownTeam, followed
 * by each team member of that position who is neither in the lineup nor a substitute. Tapping a
 * row returns the picked player's id and name together with the old id and the pass-through ids as
 * RESULT_OK, then closes the screen.
 */
package de.pelnevan.comunio2016;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import de.pelnevan.comunio2016.data.PlayerItemAdapter;

import java.util.ArrayList;

public class ActivityChooseLineupItem extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView sv = new ListView(this);
        setContentView(sv);

        Intent myIntent = getIntent(); // gets the previously created intent
        int posIndex = myIntent.getIntExtra("pos", 0);
        curid = myIntent.getIntExtra("curid", 0);
        lid = myIntent.getIntExtra("lid", 0);
        bid = myIntent.getIntExtra("bid", 0);

        // Fallback position: in every game type an index outside 0..3 keeps striker and leaves the
        // title unset.
        Player.pos ppos=Player.pos.str;


        if (State.gameType == State.typeRacing)
        {
            switch (posIndex) {
                case 0:
                    ppos= Player.pos.dri; setTitle(R.string.Driver);
                    break;
                case 1:
                    ppos= Player.pos.eng; setTitle(R.string.Engine);
                    break;
                case 2:
                    ppos= Player.pos.team; setTitle(R.string.Team);
                    break;
                case 3:
                    ppos= Player.pos.lead; setTitle(R.string.TeamLeader);
                    break;
            }
        }
        else if (State.gameType == State.typeWinter)
        {
            switch (posIndex) {
                case 0:
                    ppos= Player.pos.nor; setTitle(R.string.NordicCombined);
                    break;
                case 1:
                    ppos= Player.pos.bia; setTitle(R.string.Biathlon);
                    break;
                case 2:
                    ppos= Player.pos.alp; setTitle(R.string.AlpineSkiing);
                    break;
                case 3:
                    ppos= Player.pos.ski; setTitle(R.string.SkiJumping);
                    break;
            }
        }
        else {
            switch (posIndex) {
                case 0:
                    ppos = Player.pos.str;
                    setTitle(R.string.Striker);
                    break;
                case 1:
                    ppos = Player.pos.mid;
                    setTitle(R.string.Midfielder);
                    break;
                case 2:
                    ppos = Player.pos.def;
                    setTitle(R.string.Defender);
                    break;
                case 3:
                    ppos = Player.pos.goal;
                    setTitle(R.string.Goalie);
                    break;
            }
        }
        // Finishing here without setResult reports the activity default, RESULT_CANCELED, to the
        // caller.
        if (State.ownTeam==null) {finish();return;}

        // first add current player...
        if (curid!=0)
        {
            // The result is used as an index into ownTeam, with -1 meaning the id was not found;
            // the occupant is then simply left out of the list.
            int pid=State.ContainsId(curid,State.ownTeam);
            if (pid!=-1)
            {
                Player p=State.ownTeam.get(pid);
                // The flag is set true only for the occupant and reset to false for each listed
                // candidate, so no listed player keeps a value from an earlier visit.
                p.clearchooselistitem=true;
                players.add(p);
                Logging.Write(TAG,"cur: "+p.name);
            }
        }

        for (int i=0;i<State.ownTeam.size();i++)
        {
            // if player is of the right position and not in the lineup yet, add it
            Player cur=State.ownTeam.get(i);
            // If the occupant is marked inlineup it is not added a second time here.
            if (ppos== cur.position && cur.inlineup==false) {
                if (cur.substitute==false) {
                    cur.clearchooselistitem = false;
                    players.add(cur);
                    Logging.Write(TAG,"add: "+cur.name);
                }
                else Logging.Write(TAG,"not: "+cur.name);
            }
            else Logging.Write(TAG,"not: "+cur.name);
        }

        PlayerItemAdapter pia=new PlayerItemAdapter(this,players);
        sv.setAdapter(pia);
        AdapterView.OnItemClickListener mListener;
        mListener = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // create return value intent
                Intent result = new Intent();

                // The list position indexes players directly because the adapter was given this
                // same list in the same order.
                result.putExtra("id", players.get(position).id);
                // oldid echoes curid, which is 0 when the slot had no occupant.
                result.putExtra("oldid",curid);
                result.putExtra("bid", bid);
                result.putExtra("lid", lid);
                result.putExtra("name",  players.get(position).name);
                setResult(RESULT_OK, result);
                finish();

            }
        };
        sv.setOnItemClickListener(mListener);
        AnalyticsWrapper.ActivityStart(this);
    }

    @Override
    public void onStop() {
        AnalyticsWrapper.ActivityStop(this);
        super.onStop();
    }

    /**
     * curid, lid and bid are fields rather than locals so the click listener can read them after
     * onCreate returns.
     */
    private static final String TAG="comactivitychooselineup";
    private int bid = 0;
    private  int lid = 0;
    private int curid=0;
    /**
     * Built once in onCreate; its order is the row order shown and clicked.
     */
    private ArrayList<Player> players=new ArrayList<Player>();
}
