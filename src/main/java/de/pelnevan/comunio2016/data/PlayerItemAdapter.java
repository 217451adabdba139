/*
 * Supplies a list of Player objects to an Android list view. Each row comes from the player's own
 * layout fill. A player flagged clearchooselistitem shows the Clear string as its name, with the
 * player's name in the second field.
 */
package de.pelnevan.comunio2016.data;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.pelnevan.comunio2016.Player;
import de.pelnevan.comunio2016.R;

import java.util.List;

public class PlayerItemAdapter extends BaseAdapter
{
    List<Player> data = null;
    Activity activity = null;

    public PlayerItemAdapter(Activity parent, List<Player> objects)
    {
        super();
        activity = parent;
        data = objects;
    }

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The 1000 offset matches the view id set in getView, so item ids and row view ids agree.
		return data.get(position).id + 1000;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View vi;
        Player p = data.get(position);
        // A recycled row is filled anew too, as it still shows the player it showed before.
        vi = p.fillLinearLayout(activity, R.layout.playerselectitem);
        // Every other row has the second field emptied, as it may hold text from an earlier fill.
        if (p.clearchooselistitem)
        {
			TextView tv = (TextView)vi.findViewById(R.id.PlayerName);
			tv.setText(activity.getString(R.string.Clear));
			TextView tv1 = (TextView)vi.findViewById(R.id.PlayerClear);
			tv1.setText(p.name);
        }
        else
        {
        	TextView tv1 = (TextView)vi.findViewById(R.id.PlayerClear);
			tv1.setText("");
        }
        vi.setId(data.get(position).id + 1000);
        return vi;
	}
}
