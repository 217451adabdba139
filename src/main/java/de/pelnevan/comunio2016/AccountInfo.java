/*
 * Holds one login account's stored fields together with community settings and user data, and
 * builds the header and account-list views that show it. AccountDatabase fills username, domain,
 * password, sqlid, lastlogin and the two notify fields, and the other fields start from the
 * defaults given here.
 */
package de.pelnevan.comunio2016;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;

public class AccountInfo {
    public String username=null;
    public String communityname;
    public String fullname;
    public String domain=null;
    public String password=null;
    
    public int notifylastoffer = 0;
    public int notifyid = 0;
    public long lastlogin = 0;
    
    /**
     * -1 until the account is stored; AccountDatabase.RemoveAccount skips accounts with -1.
     */
    public long sqlid = -1;
    
    public int comid = 0;
    public int balance = 0;
    
    public boolean proPlayer = false;
    public boolean isAdmin = false;
    public int playerType = 0;
    
    public int adservice    = State.ADS_BY_TAPPX;
    public int adservice_de = State.ADS_BY_GUJ;
    public int adservice_es = State.ADS_BY_MOBUSI;
    
    public int communityid = 0;
    public String language = "de_DE";
    public String communitypass;
    public boolean salaries = false;
    public boolean public_transaction_values = false;
    public int max_days_offers_are_pending = 0;
    public int max_days_offers_are_pending_users = 0;
    public int tradables_on_exchangemarket = 0;
    public int max_tradables_per_user = 0;
    public int injured_tradable_offer_factor = 0;
    public int sales_ban = 0;
    public boolean second_highest_offers = false;
    public int players_member_per_club = 0;
    public boolean tradablechange = false;
    public boolean locked = false;
    public String description = "";
    public int creditfactor = CREDIT_FACTOR_DYNAMIC;
    public static final int CREDIT_FACTOR_DYNAMIC = 0;
    public static final int CREDIT_FACTOR_STATIC = 1;
    public int new_members = NEW_MEMBERS_NO_TRADABLES;
    public static final int NEW_MEMBERS_NO_TRADABLES = 0;
    public static final int NEW_MEMBERS_40_MILLION = 1;
    public int nextseason = NEXT_SEASON_ANEW_COMPENSATION;
    public static final int NEXT_SEASON_ANEW_COMPENSATION = 0;

    
    /**
     * A comid of 0 means the account has not been validated, and any other value counts as valid.
     */
    public boolean getValid() {
        return (comid != 0);
    }

    /**
     * Groups thousands with the default locale's separator; for example, 1234567 becomes 1,234,567
     * in an English locale.
     */
    public String getBalanceAsString() {
        DecimalFormat df = new DecimalFormat(",##0");
        return df.format(balance);
    }

    @Override
    public String toString() {
        String ret = "Account Info:\n"
                +"Username: "+username+"\n"
                +"ID: "+comid +"\n"
                +"Balance: "+balance+"\n"
                +"Domain: "+domain+"\n";
        if(proPlayer) ret += "ProPlayer\n";
        return ret;
    }
    
    /**
     * A null buttonText makes the button INVISIBLE, so it keeps its space in the layout. Unlike
     * GetAsAccountItemLayout, this method expects ComunioParser.domainInfo to be set already.
     */
    public ViewGroup GetAsHeaderLayout(Context ctx, String buttonText) {
        ViewGroup rl = (ViewGroup)ViewGroup.inflate(ctx, R.layout.header, null);
        TextView tv = (TextView)rl.findViewById(R.id.HeaderUsername);
        tv.setText(username+"\n"+getBalanceAsString());
        ImageView iv = (ImageView)rl.findViewById(R.id.HeaderLogo);
        iv.setImageResource(ComunioParser.domainInfo.imageID(domain));
        Button bt = (Button)rl.findViewById(R.id.HeaderButton);
        if(buttonText == null)
            bt.setVisibility(View.INVISIBLE);
        else
            bt.setText(buttonText);
        return rl;
    }

    public ViewGroup GetAsAccountItemLayout(Context ctx) {
        ViewGroup rl = (ViewGroup)ViewGroup.inflate(ctx, R.layout.accountitem, null);
        TextView tv = (TextView)rl.findViewById(R.id.AccountName);
        tv.setText(username);

        ImageView iv = (ImageView)rl.findViewById(R.id.AccountDomainImage);
        // Starts the parser first when domainInfo is null, so that imageID can be called. A null
        // domain leaves the image unset.
        if(ComunioParser.domainInfo == null) {
            ComunioParser.Start(ctx);
        }
        if(domain != null) {
            iv.setImageResource(ComunioParser.domainInfo.imageID(domain));
        }
        return rl;
    }

    /**
     * Orders by domain and then by username, and needs both fields to be non-null on both
     * accounts.
     */
    int compareTo(AccountInfo other) {
        int val = domain.compareTo(other.domain);
        if(val==0) val = username.compareTo(other.username);
        return val;
    }

}
