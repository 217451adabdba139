/*
 * Stores login accounts, a single device-settings row and in-app purchase records in one SQLite
 * database, and turns the stored purchases into license flags on State. The constructor opens a
 * writable handle through the inner SQLiteOpenHelper, which builds the tables on a fresh install
 * and walks older schemas forward step by step. The account and settings methods then query and
 * update that shared handle directly. Billing results are written through updatePurchase, and
 * CheckLicense reads the purchase table back to set the flags. The purchase manager callbacks
 * query inventory after setup and then pass a list to Consume for each stored purchase.
 */
package de.pelnevan.comunio2016;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.Pair;

import de.pelnevan.comunio2016.billing.PurchaseManager;
import de.pelnevan.comunio2016.billing.PurchaseManagerListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class AccountDatabase implements PurchaseManagerListener {
    
    /**
     * Stays null unless CheckLicense builds it. The setup callback checks for null before using
     * it.
     */
    private PurchaseManager pmanager = null;
    
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version, so each bump
     * needs a matching step in the chain there, whose last step starts from version 9.
     */
    private static final int DB_VERSION = 10;
    private static final String DBNAME = "COMDROID";
    private static final String DBUNIQUETABLE = "UNIQUEID";
    private static final String DBACCOUNTTABLE = "ACCOUNTS";


    /**
     * Every query goes through db. close() closes it through this helper, and only ReOpen replaces
     * it afterwards.
     */
    private DatabaseHelper mDatabaseHelper;
    private SQLiteDatabase db;

    private static final String TAG = "comaccountdatabase";

    // Application context.
    private Context ctx = null;


    // Table name.
    private static final String PURCHASE_TABLE_NAME = "purchases";
    // Column names.
    static final String PURCHASED_PRODUCT_ID_COL = "_id";
    static final String PURCHASED_QUANTITY_COL = "quantity";
    static final String PURCHASED_TIME_COL = "purchaseTime";
    
    /**
     * Shared projection for updatePurchase and queryAllPurchasedItems; CheckLicense and the
     * inventory callback look columns up by name, not by position.
     */
    private static final String[] PURCHASED_COLUMNS = {
                                 PURCHASED_PRODUCT_ID_COL, PURCHASED_QUANTITY_COL, PURCHASED_TIME_COL };


    /**
     * Opening a writable database here runs onCreate or onUpgrade on the calling thread the first
     * time, and later methods assume db is already usable.
     */
    public AccountDatabase(Context ctx) {
        this.ctx = ctx;
        mDatabaseHelper = new DatabaseHelper(ctx);
        db = mDatabaseHelper.getWritableDatabase();
    }

    // ---reopens the database if it was closed---
    public void ReOpen() {
        // Only a closed handle is replaced, so calling this before each purchase access costs
        // little when the database is already open. A new helper is built because the old one was
        // closed.
        if(db.isOpen() == false) {
            mDatabaseHelper = new DatabaseHelper(ctx);
            db = mDatabaseHelper.getWritableDatabase();
        }
    }

    // ---closes the database---
    public void close() {
        mDatabaseHelper.close();
    }

    /**
     * Does the same as close(). After either call, the account and settings methods use a closed
     * handle, because only the purchase methods call ReOpen.
     */
    public void Close() {
        mDatabaseHelper.close();        
    }

    /**
     * UNIQUEID is used as a one-row table. The first call generates a random UUID and inserts it,
     * with the other columns taking their schema defaults, and later calls read the first row.
     * GetAutoLoginId and GetINFOnline need this row to exist.
     */
    public String GetOrCreateUniqueID() {
        // try to get from SQL db
        Cursor c = db.query(DBUNIQUETABLE, new String[] {"id"},
                null, null, null, null, null);
        int numRows = c.getCount();
        String deviceid;
        if(numRows == 0) {
            // create the device id
            deviceid = UUID.randomUUID().toString();
            Logging.Write(TAG, "new id:"+deviceid);
            // put into DB
            ContentValues initialValues = new ContentValues();
            initialValues.put("id", deviceid);
            db.insert(DBUNIQUETABLE, null, initialValues);
        }
        else {
            c.moveToFirst();
            deviceid = c.getString(0);
            Logging.Write(TAG, "from db: "+deviceid);
        }
        c.close();
        return deviceid;
    }
    
    /**
     * Returns null rather than an empty list when there are no rows, so callers must check. Values
     * are read by position in the projection: lastoffer goes to notifylastoffer and userid goes to
     * notifyid.
     */
    public ArrayList<AccountInfo> GetAccounts() {
        // get the accounts
        ArrayList<AccountInfo> ret = new ArrayList<AccountInfo>();
        Cursor c = db.query(DBACCOUNTTABLE, new String[] {"_id", "domain","username","password","lastoffer","userid","lastlogin"},
                null, null, null, null, null);
        int numRows = c.getCount();
        if(c.getCount() == 0) {
            c.close();
            ret = null;
        }
        else {
            c.moveToFirst();
            // Reads exactly getCount rows, moving the cursor forward after each one.
            for(int i = 0; i<numRows; i++) {
                // create accountinfo
                AccountInfo ai = new AccountInfo();
                ai.sqlid = c.getLong(0);
                ai.domain = c.getString(1);
                ai.username = c.getString(2);
                ai.password = c.getString(3);
                ai.notifylastoffer = c.getInt(4);
                ai.notifyid = c.getInt(5);
                ai.lastlogin = c.getLong(6);
                c.moveToNext();
                ret.add(ai);
            }
            c.close();
        }
        return ret;
    }

    /**
     * Returns null when no row has this id, and otherwise fills the fields with the same column
     * mapping as GetAccounts.
     */
    public AccountInfo GetAccountBySqlId(long sqlId) {
        Cursor c = db.query(DBACCOUNTTABLE, new String[] {"_id", "domain","username","password","lastoffer","userid","lastlogin"},
                "_id = '" + sqlId +"'", null, null, null, null);
        AccountInfo ai = null;
        if(c.getCount() != 0) {
            c.moveToFirst();
            ai = new AccountInfo();
            ai.sqlid = c.getLong(0);
            ai.domain = c.getString(1);
            ai.username = c.getString(2);
            ai.password = c.getString(3);
            ai.notifylastoffer = c.getInt(4);
            ai.notifyid = c.getInt(5);
            ai.lastlogin = c.getLong(6);
        }
        c.close();
        return ai;
    }

    
    /**
     * Matches on domain, username and password together, so the same user with a changed password
     * gets a new row. String.valueOf turns a null field into the text "null". For example, a null
     * domain finds no match, AddAccount then returns -1, and ai.sqlid becomes -1.
     */
    public AccountInfo FindOrAddAccount(AccountInfo ai) {
        // get the accounts with the following parameters
        Cursor c = db.query(DBACCOUNTTABLE, new String[] {"_id", "domain","username","password"},
                "domain = ? AND username = ? AND password = ?",
                new String[] {String.valueOf(ai.domain), String.valueOf(ai.username), String.valueOf(ai.password)},
                null, null, null);
        
        if(c.getCount() == 0) {
            // create the account
            Logging.Write(TAG, "ADD ACCOUNT " + ai.username);
            ai.sqlid = AddAccount(ai.domain, ai.username, ai.password);
        }
        else {
            // we have a valid account info...update its sqlid
            c.moveToFirst();
            // If several rows match, the id of the first one is used.
            ai.sqlid = c.getLong(0);
        }
        c.close();
        return ai;
    }

    /**
     * Returns the new row id, or -1 when domain is null. SQLiteDatabase.insert also returns -1 on
     * failure, such as a null username or password in these NOT NULL columns.
     */
    public long AddAccount(String domain, String username, String password) {
        long rowId = -1;
        if(domain == null) return rowId;
        
        ContentValues initialValues = new ContentValues();
        initialValues.put("domain", domain);
        initialValues.put("username", username);
        initialValues.put("password", password);
        rowId = db.insert(DBACCOUNTTABLE, null, initialValues);
        return rowId;
    }
    
    public void RemoveAccount(AccountInfo ai) {
        // An sqlid of -1 marks an account that was never stored, so there is no row to delete.
        if(ai!=null && ai.sqlid != -1)
            db.delete(DBACCOUNTTABLE, "_id = '" + ai.sqlid +"'", null);
    }


    /**
     * Declaration order matters: valueOf(int) maps a state index onto it, so 0 is purchased, 1 is
     * canceled and 2 is refunded.
     */
    public enum PurchaseState {
        PURCHASED, CANCELED, REFUNDED;

        // maps an index to a state, unknown indices count as canceled
        public static PurchaseState valueOf(int state) {
            PurchaseState[] values = values();
            return (state < 0 || state >= values.length) ? CANCELED : values[state];
        }
    }

    /**
     * Updates the state of a previously purchased in-app item.
     */
    private void updatePurchasedItem(String orderId, int quantity, long time) {
        
        // Quantity 0 deletes the row. Any other quantity replaces the whole row keyed by the id
        // column, so a repeat call overwrites quantity and time instead of adding a second row.
        if (quantity == 0) {
            db.delete(PURCHASE_TABLE_NAME, PURCHASED_PRODUCT_ID_COL+"=?", new String[] { orderId });
            Logging.Write(TAG, "delete order+ "+orderId);
        } else {
            ContentValues values = new ContentValues();
            values.put(PURCHASED_PRODUCT_ID_COL, orderId);
            values.put(PURCHASED_QUANTITY_COL, quantity);
            values.put(PURCHASED_TIME_COL, time);
            db.replace(PURCHASE_TABLE_NAME, null /* nullColumnHack */, values);
            Logging.Write(TAG, "update order+ "+orderId);
        }
    }
    

    /**
     * Looks up the stored row by itemId and returns the resulting quantity: 1 when the item counts
     * as owned, 0 otherwise. Synchronized so that concurrent callers cannot interleave the read
     * with the write. Any exception is swallowed, and the quantity reached so far is returned.
     */
    public synchronized int updatePurchase(String orderId, String itemId, int purchaseState,
            int consumptionState, long purchaseTime, String developerPayload) {
        ReOpen();
        int quantity = 0;
        boolean handled = false;
        
        Cursor cursor;
        try {
            cursor = db.query(PURCHASE_TABLE_NAME,
                    PURCHASED_COLUMNS, PURCHASED_PRODUCT_ID_COL+"=?", new String[] { itemId },
                    null, null, null,
                    null);
            if (cursor == null) {
                return 0;
            }
            // The id column is the primary key, so at most one row matches and the loop body runs
            // once or not at all.
            while(cursor.moveToNext()) {
                handled = true;
                // determine the number from the database
                Logging.Write(TAG, itemId + " is already in DB");
                PurchaseState ps = PurchaseState.valueOf(purchaseState);
                // consumption state 1 means consumed
                if(consumptionState == 1) {
                    // A consumed item is removed whatever its purchase state.
                    quantity = 0;
                    updatePurchasedItem(itemId, quantity, purchaseTime);
                    Logging.Write(TAG, itemId+" consumed");
                }
                else {
                    // An item that is already stored keeps its row when purchased and loses it
                    // when refunded. When canceled, the method returns 0 but leaves the row in
                    // place.
                    if(ps == PurchaseState.PURCHASED) {
                        quantity = 1;
                        Logging.Write(TAG, itemId+" not adding to DB (already in)");
                        // nothing to be done
                    }
                    if(ps == PurchaseState.REFUNDED) {
                        Logging.Write(TAG, itemId+" removing from DB (refund)");
                        quantity = 0;
                        updatePurchasedItem(itemId, quantity, purchaseTime);
                    }
                }
            }
            // For an item not yet stored, only the PURCHASED state writes a row; canceled and
            // refunded return 0 without writing.
            if(handled == false) {
                Logging.Write(TAG, itemId + " not in DB");
                // A zero time is replaced by the current time in milliseconds, which the next step
                // scales down.
                if(purchaseTime == 0){
                    Date df = new java.util.Date();
                    purchaseTime = df.getTime();
                }
                // check if time in msec
                if(purchaseTime > 14016248880L) {
                    purchaseTime = purchaseTime/1000;
                }
                PurchaseState ps = PurchaseState.valueOf(purchaseState);
                if(ps == PurchaseState.PURCHASED) {
                    quantity = 1;
                    Logging.Write(TAG, itemId+" adding to DB " + purchaseTime);
                    updatePurchasedItem(itemId, quantity, purchaseTime);
                }
                if(ps == PurchaseState.REFUNDED) {
                    quantity = 0;
                    Logging.Write(TAG, itemId+" not adding to DB (refund)");
                }
            }
        }
        catch(Exception e) {
            // errors are ignored
        }
        return quantity;
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor queryAllPurchasedItems() {
        ReOpen();
        return db.query(PURCHASE_TABLE_NAME,PURCHASED_COLUMNS, null, null, null,null, null);
    }

    /**
     * A fresh install gets its tables from the create statements in onCreate. An existing database
     * is migrated in onUpgrade instead.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DBNAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            
            // The upgrade steps do not run here, so a new UNIQUEID table has only id, infonline
            // and autologinid. An upgraded one also carries notify and onlywifi.
            Logging.Write(TAG, "createdb");

            // create the tables
            createUserTable(db);        
            createPurchaseTable(db);

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (newVersion != DB_VERSION) {
                Log.w(TAG, "Database upgrade from old: " + oldVersion 
                        + " to: " + newVersion);
                Logging.Write(TAG, "upgrade");

            }
            else {
                Logging.Write(TAG, "no upgrade neaded " + DB_VERSION);
            }
            // The steps are chained: each one sets oldVersion to the next value, so the following
            // if runs too. For example, a version 6 database deletes the accounts, adds infonline,
            // rebuilds the purchase tables and adds autologinid, in that order.
            if(oldVersion == 1) {
                db.execSQL("alter table ACCOUNTS add lastoffer integer default 0 not null;");
                Log.w(TAG, "Database upgrade from old: " + oldVersion 
                        + " to: " + newVersion);
                oldVersion = 2;
            }
            if(oldVersion == 2) {
                db.execSQL("alter table ACCOUNTS add userid integer default 0 not null;");
                Log.w(TAG, "Database upgrade from old: " + oldVersion 
                        + " to: " + newVersion);
                oldVersion = 3;
            }
            if(oldVersion == 3) {
                db.execSQL("alter table ACCOUNTS add lastlogin integer default 0 not null;");
                Log.w(TAG, "Database upgrade from old: " + oldVersion 
                        + " to: " + newVersion);
                oldVersion = 4;
            }
            if(oldVersion==4) {
                db.execSQL("alter table UNIQUEID add notify integer default 1 not null;");
                db.execSQL("alter table UNIQUEID add onlywifi integer default 0 not null;");
                Log.w(TAG, "Database upgrade from old: " + oldVersion 
                        + " to: " + newVersion);
                oldVersion = 5;
            }
            // This step changes no schema; it only clears the cache through State.trimCache.
            if(oldVersion == 5) {
                oldVersion = 6;
                State.trimCache();
            }
            if(oldVersion == 6) {
                oldVersion = 7;
                db.execSQL("delete from ACCOUNTS where domain == 'www.comunio2012.com';");
            }
            if(oldVersion == 7) {
                db.execSQL("alter table UNIQUEID add infonline integer default 2 not null;");
                oldVersion = 8;
            }
            if(oldVersion == 8) {
                // A drop fails when the table does not exist. The error is logged and the step
                // continues, so the new purchases table is still created.
                try {
                    db.execSQL("drop table history;");
                    db.execSQL("drop table purchased;");
                } catch (SQLException e) {
                    Logging.Write(TAG, e.getMessage());
                }
                oldVersion = 9;
                // create new purchase table
                createPurchaseTable(db);
            }
            // Nothing follows this step, so oldVersion is not bumped. A failure, such as the
            // column already existing, is logged and ignored.
            if(oldVersion == 9) {
                try {
                    db.execSQL("alter table UNIQUEID add autologinid integer default -1 not null;");
                } catch (SQLException e) {
                    Logging.Write(TAG, e.getMessage());
                }
            }            
        }

        private void createUserTable(SQLiteDatabase db) {
            try {
                // Failures are logged rather than rethrown, so onCreate still goes on to create
                // the purchase table.
                db.execSQL("create table "+DBUNIQUETABLE+"(id text primary key not null, infonline integer default 2 not null, autologinid integer default -1 not null);");
                db.execSQL("create table "+DBACCOUNTTABLE+"(_id integer primary key autoincrement, domain text not null,username text not null,password text not null,lastoffer integer default 0 not null,userid integer default 0 not null,lastlogin integer default 0 not null);");
            } catch (SQLException e) {
                Logging.Write(TAG, e.getMessage());
            }
        }

        private void createPurchaseTable(SQLiteDatabase db) {
            try {
                // The product id is the primary key, which lets updatePurchasedItem use replace to
                // insert or overwrite a row.
                db.execSQL("CREATE TABLE " + PURCHASE_TABLE_NAME + "(" +
                        PURCHASED_PRODUCT_ID_COL + " TEXT PRIMARY KEY, " +
                        PURCHASED_QUANTITY_COL + " INTEGER, " +
                        PURCHASED_TIME_COL + " INTEGER)");
            } catch (SQLException e) {
                Logging.Write(TAG, e.getMessage());
            }
        }
    }
    
    // server time used for the expiration checks
    private long nowtime = 0;
    /**
     * Sets the State license flags for each stored product: the bundle sets all three, and the
     * test product sets only last points. Flags are only ever set to true here, never cleared, and
     * the method returns true in every case.
     */
    public boolean CheckLicense(String currentSeason) {
        
        // check the time from the server because devices might not be reliable
        boolean timeisvalid = false;
        try {
            // A non-numeric value, or one outside int range, throws and leaves timeisvalid false.
            nowtime = Integer.parseInt(currentSeason);
            Logging.Write(TAG, "nowtime good: "+currentSeason);
            timeisvalid = true;
        }
        catch(Exception e) {
            Logging.Write(TAG, "nowtime bad: "+currentSeason);
        }
        
        // The cursor is closed in finally even when a column lookup throws.
        Cursor c = queryAllPurchasedItems();

        ArrayList<Pair<String, Long>> ownedItems = new ArrayList<Pair<String, Long>>();
        try {
            int productIdCol = c
                    .getColumnIndexOrThrow(AccountDatabase.PURCHASED_PRODUCT_ID_COL);
            int productTimeCol = c
                    .getColumnIndexOrThrow(AccountDatabase.PURCHASED_TIME_COL);
            while (c.moveToNext()) {
                String productId = c.getString(productIdCol);
                long productTime = c.getLong(productTimeCol);
                ownedItems.add(new Pair<String, Long>(productId, productTime));
            }
        } finally {
            c.close();
        }

        Logging.Write(TAG, "products:");
        // Combined with OR across all products, so once any product is past its limit the flag
        // stays true. For example, a purchase at 1000000000 plus 33 days of 86400 seconds is past
        // its limit once nowtime exceeds 1002851200.
        boolean checkExpiration = false;
        for (int i = 0; i < ownedItems.size(); i++) {
            String product = ownedItems.get(i).first;
            long datepurchase = ownedItems.get(i).second;
            Logging.Write(TAG, product+" "+datepurchase);
            long inminute = datepurchase + 1*60; // ONE MINUTE
            long inamonth = datepurchase + 33*24*3600; // 33 days

            if(product.contentEquals("comunio2016_playerstatus")) {
                State.licensePlayerStatus = true;
                checkExpiration |= nowtime > inamonth;
            }
            if(product.contentEquals("comunio2016_player_stats")) {
                State.licensePlayerStatistics = true;
                checkExpiration |= nowtime > inamonth;
            }
            if(product.contentEquals("comunio2016_player_lastpoints")) {
                State.licensePlayerLastPoints = true;
                checkExpiration |= nowtime > inamonth;
            }
            if(product.contentEquals("comunio2016_bundle")) {
                State.licensePlayerStatus = true;
                State.licensePlayerStatistics = true;
                State.licensePlayerLastPoints = true;
                checkExpiration |= nowtime > inamonth;
            }
            if(product.contentEquals("android.test.purchased")) {
                State.licensePlayerLastPoints = true;
                checkExpiration |= nowtime > inminute;
                if(checkExpiration) {
                    Logging.Write(TAG, "test purchased is expired");
                }
                else {
                    Logging.Write(TAG, "test purchased is not expired " + nowtime);
                }
            }
        }
        // expiration handling is disabled
        checkExpiration = false;
        if(checkExpiration && timeisvalid) {
            pmanager = new PurchaseManager(ctx, this, this);
            Logging.Write(TAG, "creating pmanager");
        }
        Logging.Write(TAG, "CurrentSeason: "+currentSeason);
        return true;
    }

    /**
     * Writes comid into the userid column, which GetAccounts reads back into notifyid.
     */
    public void SetNotifyId(long sqlid, int comid) {
        String strFilter = "_id="+sqlid;
        ContentValues args = new ContentValues();
        args.put("userid", comid);
        db.update(DBACCOUNTTABLE, args, strFilter, null);
    }

    /**
     * Writes the lastoffer column, which GetAccounts reads back into notifylastoffer.
     */
    public void SetLastOfferId(long sqlid, long offerId) {
        String strFilter = "_id="+sqlid;
        ContentValues args = new ContentValues();
        args.put("lastoffer", offerId);
        db.update(DBACCOUNTTABLE, args, strFilter, null);
    }

    /**
     * Stores the current time in milliseconds both on ai and in its row. For an unsaved account
     * with sqlid -1 no row matches, so only ai changes.
     */
    public void SetLastLogin(AccountInfo ai) {
        Calendar cal = Calendar.getInstance();
        String strFilter = "_id="+ai.sqlid;
        ai.lastlogin = cal.getTimeInMillis();
        ContentValues args = new ContentValues();
        args.put("lastlogin", ai.lastlogin);
        db.update(DBACCOUNTTABLE, args, strFilter, null);
    }

    /**
     * Reads the first UNIQUEID row, so GetOrCreateUniqueID must have inserted it already. A value
     * of -1, the column default, means no auto-login account is set.
     */
    public int GetAutoLoginId() {
        int autoLoginId = -1;
        Cursor c = db.query(DBUNIQUETABLE, new String[] {"autologinid"},
                null, null, null, null, null);
        c.moveToFirst();
        autoLoginId = c.getInt(0);
        Logging.Write(TAG, "AutoLoginId: "+autoLoginId);
        c.close();

        return autoLoginId;
    }

    /**
     * With no where clause this updates every UNIQUEID row, which is the single row from
     * GetOrCreateUniqueID. Before that row exists, nothing changes.
     */
    public void SetAutoLoginId(int val) {
        ContentValues args = new ContentValues();
        args.put("autologinid", val);
        db.update(DBUNIQUETABLE, args, null, null);
    }
    /**
     * Writes -1, the same value as the column default, which GetAutoLoginId reports as no
     * auto-login account.
     */
    public void DeleteAutoLoginId() {
        ContentValues args = new ContentValues();
        args.put("autologinid", -1);
        db.update(DBUNIQUETABLE, args, null, null);
    }

    
    /**
     * Needs the row from GetOrCreateUniqueID. A freshly created row holds the default of 2.
     */
    public int GetINFOnline() {
        int val;
        Cursor c = db.query(DBUNIQUETABLE, new String[] {"infonline"},
                null, null, null, null, null);
        c.moveToFirst();
        val = c.getInt(0);
        Logging.Write(TAG, "infonline: "+val);
        c.close();

        return val;
    }

    public void SetINFOnline(int val) {
        ContentValues args = new ContentValues();
        args.put("infonline", val);
        db.update(DBUNIQUETABLE, args, null, null);
    }
    
    class UniqueID {
        public String id;
    }


    

    /**
     * Ignores success and starts the inventory query, whose result arrives in
     * PurchaseManagerQueryInventoryFinished.
     */
    @Override
    public void PurchaseManagerSetupFinished(boolean success, String message) {
        if(pmanager == null) {
            Logging.Write(TAG, "how can this be null here??");
        }
        else {
            pmanager.QueryInventory();
        }
    }

    /**
     * Re-reads every stored purchase and calls Consume once for each row, building a new list each
     * time. The one-minute and 33-day limits are checked against nowtime from the last successful
     * CheckLicense parse.
     */
    @Override
    public void PurchaseManagerQueryInventoryFinished(boolean success, String message) {
        Cursor c = queryAllPurchasedItems();

        ArrayList<Pair<String, Long>> ownedItems = new ArrayList<Pair<String, Long>>();
        try {
            int productIdCol = c
                    .getColumnIndexOrThrow(AccountDatabase.PURCHASED_PRODUCT_ID_COL);
            int productTimeCol = c
                    .getColumnIndexOrThrow(AccountDatabase.PURCHASED_TIME_COL);
            while (c.moveToNext()) {
                String productId = c.getString(productIdCol);
                long productTime = c.getLong(productTimeCol);
                ownedItems.add(new Pair<String, Long>(productId, productTime));
            }
        } finally {
            c.close();
        }
        {
            Logging.Write(TAG, "products:");
            for (int i = 0; i < ownedItems.size(); i++) {
                String product = ownedItems.get(i).first;
                long datepurchase = ownedItems.get(i).second;
                Logging.Write(TAG, product+" "+datepurchase+" "+nowtime);
                {
                    long inamonth = datepurchase + 33*24*3600; // 33 days
                    long inminute = datepurchase + 1*60; // ONE MINUTE
                    
                    List<String> expired = new ArrayList<String>();
                    if(product.contentEquals("comunio_injurystatus_one_month")) {
                        if(nowtime > inamonth)
                        {
                        }
                    }
                    if(product.contentEquals("comunio_statistics_one_month")) {
                        if(nowtime > inamonth)
                        {
                        }
                    }
                    if(product.contentEquals("comunio_lastpoints_one_month")) {
                        if(nowtime > inamonth)
                        {
                        }
                        else {
                            Logging.Write(TAG, "not yet consumed: comunio_player_lastpoints_week");
                        }
                    }
                    if(product.contentEquals("comunio_bundle_one_month")) {
                        if(nowtime > inamonth)
                        {
                        }
                    }
                    if(product.contentEquals("android.test.purchased")) {
                        if(nowtime > inminute)
                        {
                            Logging.Write(TAG,"consuming");
                        }
                        else {
                            Logging.Write(TAG,"not consuming");
                        }
                    }
                    pmanager.Consume(expired);

                }
            }

        }
    }

    @Override
    public void PurchaseFinished(boolean success, String message) {
    }
}
