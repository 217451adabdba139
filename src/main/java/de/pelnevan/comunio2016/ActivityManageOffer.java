/*
 * Screen for one player's transfer action: placing a bid, changing or deleting a pending bid,
 * putting an own player on the market or taking it off. onCreate picks the player from a State
 * list by the "arrayid" extra, choosing the list from the fromMarket, fromSearch, fromLineup and
 * fromOtherTeam flags, then calls at most one of PlaceOffer, ChangeOffer, AddToMarket or
 * RemoveFromMarket. Each of these inflates its layout into ScrollContentWrapper, adds the player's
 * detailed view and wires buttons. Those buttons start an AsyncUserAction with an action code and
 * the amount text with its dots removed. Cancel finishes the activity, and onResume finishes it
 * once the session is logged out.
 */
package de.pelnevan.comunio2016;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.pelnevan.comunio2016.compat.ActivityBaseNoTab;
import de.pelnevan.comunio2016.data.IntegerThousandSeparator;

import java.text.DecimalFormat;

public class ActivityManageOffer extends ActivityBaseNoTab {
	private Button placeofferbutton, cancelbutton, changeofferbutton, deleteofferbutton;
	private View fastRecommended=null, fastMarketValue=null, fastMarketValuePlus10=null;
	private Player player=null;

	/** Called when the activity is first created. */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set ahead of super.onCreate, so they already hold while the base class sets up.
		showNav=false;
		showNavTablet=false;
		showAd=false;
		execBackgroundThread=false;
		super.onCreate(savedInstanceState);

		// Retrieve offer values
		int arrayid=this.getIntent().getIntExtra("arrayid",-1); // this is the position in the market or own lineup
		boolean fromMarket=this.getIntent().getBooleanExtra("fromMarket", false); // are we coming from the market? if so it should adress the correct array
		boolean fromSearch=this.getIntent().getBooleanExtra("fromSearch", false);
		boolean fromLineup=this.getIntent().getBooleanExtra("fromLineup", false); // this one is needed for changing the on market status if we are coming from lineup
		boolean fromOtherTeam=this.getIntent().getBooleanExtra("fromOtherTeam", false); // this one is needed because the click is handled different if it comes from a players detailed view

		// Keeps the keyboard closed when the screen opens, until the amount field is tapped.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// On fail an error dialog is shown, but the activity stays open.
		boolean fail=false;
		if(fromMarket) { // retrieve player ref
			if(fromSearch) {
				player = State.comSearchPlayers.get(arrayid);
				player.fromsearch=true;
			} else {
				if (State.comMarketPlayers==null) {
					fail=true;
					player=null;
				} else player = State.comMarketPlayers.get(arrayid);
			}
			if(player!=null) {
				// Someone else's player with no pending bid opens PlaceOffer; a pending bid opens
				// ChangeOffer; an own player opens RemoveFromMarket.
				if (player.ownerId != State.accountInfo.comid && player.offerStatus != Player.tra.pending) PlaceOffer();
				else if (player.offerStatus == Player.tra.pending) ChangeOffer();
				else if (player.ownerId == State.accountInfo.comid) RemoveFromMarket();
			}
		} else {
			if(fromOtherTeam) { // do otherTeam stuff
				if(State.otherTeam!=null) {
					player = State.otherTeam.get(arrayid);
					if (player.offerStatus == Player.tra.pending) ChangeOffer();
					else PlaceOffer();
				} else fail=true;
			} else if (fromLineup) {
				if(State.ownTeam!=null) {
					player = State.ownTeam.get(arrayid);
					if(player.onmarket) RemoveFromMarket();
					else AddToMarket();
				} else fail = true;
			} else {
				if (!fromOtherTeam) {
					// With neither lineup nor other-team flag, the player comes from
					// State.otherTeam and its market state decides between removing and adding.
					if(State.otherTeam!=null) {
						player = State.otherTeam.get(arrayid);
						if(player.onmarket) RemoveFromMarket();
						else AddToMarket();
					} else fail = true;
				} else {
					Logging.Write("ActivityManageOffer", "should not happen" );
					fail=true;
				}

			}
		}
		if(fail) {
			DialogAlert.showDialogServerMessage(this, "there has been communication error, please restart application.");
		}
		// Paired with onActivityStop in onStop.
		analytics.onActivityStart();
	}

	@Override
	public void onStop() {
		analytics.onActivityStop();
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Leaves the screen once the session is no longer logged in.
		if(!ComunioParser.isLoggedIn) finish();
	}

	@Override
	public boolean LoadInBackground() {
		// Nothing is loaded here; execBackgroundThread is false for this screen.
		return true;
	}


	private void PlaceOffer() {
		// With a non-null root, inflate attaches the offer layout inside ScrollContentWrapper and
		// returns that root, so v is the wrapper.
		View v=getLayoutInflater().inflate(R.layout.offerplace, (ViewGroup)findViewById(R.id.ScrollContentWrapper));
		LinearLayout container = (LinearLayout)findViewById(R.id.PlayerWrapper);
		ScrollView cur = (ScrollView)player.getAsDetailedLayout(this, v, false);
		container.addView(cur);

		placeofferbutton = (Button)findViewById(R.id.ButtonPlaceOffer);
		cancelbutton = (Button)findViewById(R.id.ButtonCancel);
		// The fast-select buttons are looked up only when the layout has a FastSelect group.
		boolean showFastSelect = findViewById(R.id.FastSelect)!=null;
		if(showFastSelect) {
			fastMarketValue = findViewById(R.id.ButtonMarketValue);
			fastMarketValuePlus10 = findViewById(R.id.ButtonMarketValuePlus10Perc);
			fastRecommended = findViewById(R.id.ButtonRecommendedPrice);
		}
		// Accounts without proPlayer cannot bid on a player that is off the market: the place
		// button and amount area are hidden, leaving details and cancel.
		if(!State.accountInfo.proPlayer && !player.onmarket) {
			placeofferbutton.setVisibility(View.GONE);
			findViewById(R.id.OfferLayout).setVisibility(View.GONE);
		}

		((EditText)findViewById(R.id.OfferMoney)).addTextChangedListener(new IntegerThousandSeparator());

		class OnClickPlaceOffer implements View.OnClickListener {
			private TextView price;
			private Player player;

			OnClickPlaceOffer(TextView p, Player player) {
				this.price=p;
				this.player=player;
			}

			public void onClick(View v) {
				// Example: "1.500.000" becomes "1500000".
				String soffer=price.getText().toString().replace(".", "");
				int offer;
				// Empty text, letters or a number above the int range make parseInt fail, which
				// shows OnlyNumbers.
				try {
					offer=Integer.parseInt(soffer);
				} catch (Exception e) {
					DialogAlert.showDialog(ActivityManageOffer.this, R.string.OnlyNumbers);
					return;
				}
				// The bid passes if it reaches the smaller of value and price, or if ownerId is
				// anything but 1. With value 1,000,000 and price 900,000, a bid of 850,000 is
				// refused as OfferTooLow.
				if(offer>=Math.min(player.value, player.price) || player.ownerId!=1) {
					// Players on the market get AC_PLACEOFFER, others AC_DIRECTOFFER; both send
					// the dot-free text.
					if(player.onmarket) {
						AsyncUserAction am = new AsyncUserAction(ActivityManageOffer.this, AsyncUserAction.AC_PLACEOFFER, player, soffer);
						am.execute();
					} else {
						AsyncUserAction am = new AsyncUserAction(ActivityManageOffer.this, AsyncUserAction.AC_DIRECTOFFER, player, soffer);
						am.execute();
					}
				} else {
					DialogAlert.showDialog(ActivityManageOffer.this, R.string.OfferTooLow);
				}
			}
		}

		placeofferbutton.setOnClickListener(new OnClickPlaceOffer((TextView)findViewById(R.id.OfferMoney), player));
		cancelbutton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				ActivityManageOffer.this.finish();
			}
		});

		if(showFastSelect) {
			TextView textField = (TextView)findViewById(R.id.OfferMoney);
			class OnClickFastSelect implements View.OnClickListener {
				private TextView price;
				private int offer;
				/**
				 * The amount is fixed when the listener is built; plus10perc adds value/10 by
				 * integer division, so 1,234,567 becomes 1,358,023.
				 */
				OnClickFastSelect(TextView p, int value, boolean plus10perc) {
					this.price = p;
					this.offer=value;
					if(plus10perc) {
						offer = offer+(value / 10); // add 10%
					}
				}

				public void onClick(View v) {
					price.setText(""+offer);
				}
			}
			// The three buttons fill in the market value, market value plus 10% and the
			// recommended price (player.price).
			fastMarketValue.setOnClickListener(new OnClickFastSelect(textField, player.value, false));
			fastMarketValuePlus10.setOnClickListener(new OnClickFastSelect(textField, player.value, true));
			fastRecommended.setOnClickListener(new OnClickFastSelect(textField, player.price, false));
		}

		if(State.accountInfo!=null && player.fromsearch) {

		}
	}


	private void AddToMarket() {
		View v = getLayoutInflater().inflate(R.layout.offerplace, (ViewGroup) findViewById(R.id.ScrollContentWrapper));
		LinearLayout container = (LinearLayout) findViewById(R.id.PlayerWrapper);
		ScrollView cur = (ScrollView) player.getAsDetailedLayout(this, v, true);
		container.addView(cur);
		((TextView) findViewById(R.id.TextOffer)).setText(R.string.RecommendedPrice);

		placeofferbutton = (Button) findViewById(R.id.ButtonPlaceOffer);
		placeofferbutton.setText(R.string.AddToMarket);
		cancelbutton = (Button) findViewById(R.id.ButtonCancel);

		boolean showFastSelect=findViewById(R.id.FastSelect)!=null;
		if(showFastSelect) {
			fastMarketValue = findViewById(R.id.ButtonMarketValue);
			fastMarketValuePlus10 = findViewById(R.id.ButtonMarketValuePlus10Perc);
			fastRecommended = findViewById(R.id.ButtonRecommendedPrice);
		}

		((EditText) findViewById(R.id.OfferMoney)).addTextChangedListener(new IntegerThousandSeparator());

		class OnClickPlaceOffer implements View.OnClickListener {
			private EditText	price;
			private Player player;

			OnClickPlaceOffer(EditText p, Player player) {
				this.price = p;
				this.player = player;
			}

			public void onClick(View v) {
				// No parse or minimum check runs before AC_MARKETADD starts; the text is passed
				// with its dots removed.
				String value = price.getText().toString().replace(".", "");
				AsyncUserAction am = new AsyncUserAction(ActivityManageOffer.this, AsyncUserAction.AC_MARKETADD, player, value);
				am.execute();
			}
		}
		placeofferbutton.setOnClickListener(new OnClickPlaceOffer((EditText) findViewById(R.id.OfferMoney), this.player));

		cancelbutton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				ActivityManageOffer.this.finish();
			}
		});

		if(showFastSelect) {
			TextView textField = (TextView)findViewById(R.id.OfferMoney);
			class OnClickFastSelect implements View.OnClickListener {
				private TextView price;
				private int offer;
				OnClickFastSelect(TextView p, int value, boolean plus10perc) {
					this.price = p;
					this.offer=value;
					if(plus10perc) {
						offer = offer+(value / 10); // add 10%
					}
				}

				public void onClick(View v) {
					price.setText(""+offer);
				}
			}
			fastMarketValue.setOnClickListener(new OnClickFastSelect(textField, player.value, false));
			fastMarketValuePlus10.setOnClickListener(new OnClickFastSelect(textField, player.value, true));
			// Listing has no recommended-price shortcut, so that button is hidden.
			fastRecommended.setVisibility(View.GONE);
		}
	}

	private void RemoveFromMarket() {
		View v=getLayoutInflater().inflate(R.layout.offerplace, (ViewGroup)findViewById(R.id.ScrollContentWrapper));
		LinearLayout container = (LinearLayout)findViewById(R.id.PlayerWrapper);
		ScrollView cur = (ScrollView)player.getAsDetailedLayout(this, v, true);
		container.addView(cur);

		// Removal needs no amount, so the amount field, its label and fast select are hidden and
		// an empty string is sent.
		View fastsel = findViewById(R.id.FastSelect);
		if(fastsel!=null) fastsel.setVisibility(View.GONE);
		findViewById(R.id.OfferMoney).setVisibility(View.GONE);
		findViewById(R.id.TextOffer).setVisibility(View.GONE);

		placeofferbutton = (Button)findViewById(R.id.ButtonPlaceOffer);
		// The place button is reused as the remove button.
		placeofferbutton.setText(R.string.RemoveFromMarket);
		cancelbutton = (Button)findViewById(R.id.ButtonCancel);

		class OnClickPlaceOffer implements View.OnClickListener {
			private Player player;
			OnClickPlaceOffer(Player p) {
				player=p;
			}

			public void onClick(View v) {
				AsyncUserAction am = new AsyncUserAction(ActivityManageOffer.this, AsyncUserAction.AC_MARKETREMOVE, player, "");
				am.execute();
			}
		}
		placeofferbutton.setOnClickListener(new OnClickPlaceOffer(player));

		cancelbutton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				ActivityManageOffer.this.finish();
			}
		});
	}

	private void ChangeOffer() {
		View v=getLayoutInflater().inflate(R.layout.offerchange, (ViewGroup)findViewById(R.id.ScrollContentWrapper));
		LinearLayout container = (LinearLayout)findViewById(R.id.PlayerWrapper);
		ScrollView cur = (ScrollView)player.getAsDetailedLayout(this, v, false);

		TextView tv=(TextView)findViewById(R.id.TextMyOffer);
		if(tv!=null) {
			// Groups digits with the default locale's separator: 1500000 shows as "1,500,000" in
			// English and as "1.500.000" in German.
			DecimalFormat df = new DecimalFormat(",##0");
			tv.setText(df.format(player.offer));
		}

		// The detailed view is added only after TextMyOffer has been filled.
		container.addView(cur);

		boolean showFastSelect = findViewById(R.id.FastSelect)!=null;
		if(showFastSelect) {
			fastMarketValue = findViewById(R.id.ButtonMarketValue);
			fastMarketValuePlus10 = findViewById(R.id.ButtonMarketValuePlus10Perc);
			fastRecommended = findViewById(R.id.ButtonRecommendedPrice);
		}

		changeofferbutton = (Button)findViewById(R.id.ButtonChangeOffer);
		deleteofferbutton = (Button)findViewById(R.id.ButtonDeleteOffer);
		cancelbutton = (Button)findViewById(R.id.ButtonCancel);

		((EditText)findViewById(R.id.OfferMoney)).addTextChangedListener(new IntegerThousandSeparator());

		class OnClickChangeOffer implements View.OnClickListener {
			private EditText price;
			private Player player; // holds player object reference
			private boolean dele;

			OnClickChangeOffer(EditText p, Player player, boolean delete) {
				this.price=p;
				this.player=player;
				this.dele=delete;
			}

			public void onClick(View v) {
				// One class serves both buttons; dele picks deleting the bid over changing it.
				if(dele) {
					AsyncUserAction am = new AsyncUserAction(ActivityManageOffer.this, AsyncUserAction.AC_OFFERDELETE, player, "");
					am.execute();
				} else {
					String soffer=price.getText().toString().replace(".", "");
					// Unparsable text shows OnlyNumbers, as when placing an offer.
					int offer=0;
					try {
						offer=Integer.parseInt(soffer);
					} catch (NumberFormatException e) {
						DialogAlert.showDialog(ActivityManageOffer.this, R.string.OnlyNumbers);
						return;
					}
					// Same threshold as for a new bid.
					if(offer>=Math.min(player.value,player.price)  || player.ownerId!=1) {
						AsyncUserAction am = new AsyncUserAction(ActivityManageOffer.this, AsyncUserAction.AC_OFFERCHANGE, player, soffer);
						am.execute();
					} else {
						DialogAlert.showDialog(ActivityManageOffer.this, R.string.OfferTooLow);
					}
				}
			}
		}

		changeofferbutton.setOnClickListener(new OnClickChangeOffer((EditText)findViewById(R.id.OfferMoney), player, false));
		deleteofferbutton.setOnClickListener(new OnClickChangeOffer((EditText)findViewById(R.id.OfferMoney), player, true));

		cancelbutton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				ActivityManageOffer.this.finish();
			}
		});

		if(showFastSelect) {
			TextView textField = (TextView)findViewById(R.id.OfferMoney);
			class OnClickFastSelect implements View.OnClickListener {
				private TextView price;
				private int offer;
				OnClickFastSelect(TextView p, int value, boolean plus10perc) {
					this.price = p;
					this.offer=value;
					if(plus10perc) {
						offer = offer+(value / 10); // add 10%
					}
				}

				public void onClick(View v) {
					price.setText(""+offer);
				}
			}
			fastMarketValue.setOnClickListener(new OnClickFastSelect(textField, player.value, false));
			fastMarketValuePlus10.setOnClickListener(new OnClickFastSelect(textField, player.value, true));
			// As when listing, the recommended-price shortcut is hidden here.
			fastRecommended.setVisibility(View.GONE);
		}
	}
}
