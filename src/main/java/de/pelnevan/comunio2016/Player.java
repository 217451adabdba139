/*
 * Holds one fantasy-football player's market, offer, points and status data and renders it into
 * inflated Android layouts. Each getAs...Layout method inflates a different layout resource
 * through fillLinearLayout, which fills only the widgets that layout actually contains by
 * null-checking every findViewById result, then calls updateBatch to queue team and photo image
 * loads. The detailed variants also start GetAdditionalInfo, an AsyncTask that fetches statistics,
 * quotes and links off the UI thread and then rebuilds the status, points, hotnews, graph, link
 * and average-stat sections. compareTo orders players by the static sortMode and sortFromLineup
 * fields, which every instance shares, so they must be set before a sort.
 */
package de.pelnevan.comunio2016;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import de.pelnevan.comunio2016.compat.HttpGet;
import android.util.Pair;
import de.pelnevan.comunio2016.data.PlayerGraphView;

import java.net.HttpURLConnection;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Numeric fields start at the invalid sentinel when unknown, and the renderers hide the widget or
 * show "?" for them. clone is the shallow Object.clone, so a copy shares the lists and
 * asyncgetinfo with the original.
 */
public class Player implements Cloneable, Comparable<Player> {
	
	private static final String TAG = "complayer";
	
	/**
	 * Declaration order matters: compareTo sorts positions by ordinal, so goal comes before def,
	 * mid and str, and inv sorts last.
	 */
	enum pos {
		goal, def, mid, str, dri, eng, team, lead, nor, bia, alp, ski, inv
	}
	/**
	 * Only pending takes part in sorting; the other values only pick the text shown for an offer.
	 */
	enum tra {
		none, pending, canceled, accepted, declined, timeout, processed
	}
	/**
	 * nolicense is written into status by SetTextFromStatus whenever the status licence flag is
	 * off.
	 */
	enum sta {
		ok, injured, rehabilitation, weakened, yellow_banned, red_banned, yellow_red_banned, suspended, retired, away, unknown, nolicense
	}
	/**
	 * Selects the background and text of the last-points circle in fillLinearLayout and
	 * onPostExecute.
	 */
	enum scoretype {
		none, didnotscore, scoredbutnotinlineup, substitute, scored
	}
	
	static SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.");
	/**
	 * Sentinel for an unknown number; fields are compared to it with ==, so any field holding
	 * -10000 is rendered as missing.
	 */
	public static int invalid = -10000;
	
	public int id = 0;
	public int listnum = 0;
	public String name = "";
	public String vorname = "";
	public String sname = "";
	public String team = "";
	public int teamId = 0;
	public int price = invalid;
	public int value = invalid;
	public int purchaseprice = invalid;
	public String purchasedate = "";
	public String purchasedatefromdays = "";
	public int purchasedays = 0;
	public int offer = invalid;
	public int offerById = invalid;
	public String offerBy = "";
	public String dateOfOffer = "";
	public String dateofOfferChange = "";
	public String dateOfOfferLong = "";
	public String dateofOfferChangeLong = "";
	public long offerId = 0;
	public String offerStatusString = "";
	public int points = invalid;
	public int last_points = invalid;
	public scoretype scoreType = scoretype.none;
	public int last_goals = invalid;
	public int last_yellow = invalid;
	public int last_red = invalid;
	/**
	 * Day-and-month text such as "14.03.", parsed by SetDaysLeft; null means no market date and
	 * the date line falls back to dateOfOffer.
	 */
	public String date = null;
	/**
	 * Result of SetDaysLeft; stays 0 until that method runs and is the secondary sort key in
	 * compareTo.
	 */
	public int daysLeft = 0;
	public String owner = "";
	/**
	 * ownerId 1 selects the offer deadline in SetDaysLeft, and isOwnPlayer compares this against
	 * the account's comid.
	 */
	public int ownerId = -1;
	public String posString;
	public pos position = pos.inv;
	
	public sta status = sta.ok;
	public tra offerStatus = tra.none;
	public boolean inlineup = false;
	public boolean onmarket = false;
	public boolean fromsearch = false;
	public boolean substitute = false;
	public boolean isCurrent = false;
	public String status_info = "";
	public int numInList = 0;
	public boolean nextseason = false;
	
	public boolean clearchooselistitem = false;
	
	public String hotnewsdate = null;
	public String hotnews = null;
	/**
	 * AddQuoteDate and AddQuoteValue insert at index 0, so each list holds entries in reverse
	 * order of the calls; both are handed to PlayerGraphView.
	 */
	public ArrayList<String> qdates = null;
	public ArrayList<String> qvalues = null;
	
	/**
	 * Holds the most recently started detail task; a new detailed layout replaces the reference
	 * without cancelling the earlier task.
	 */
	public GetAdditionalInfo asyncgetinfo = null;
	
	public boolean informationFromOffer = false;
	
	/**
	 * Site label and URL pairs, turned into buttons two per row by onPostExecute.
	 */
	private ArrayList<Pair<String, String>> links = null;
	
	// stats
	public String avgGrade = "";
	public String avgPoints = "";
	public int sumGames = 0;
	public int sumGoals = 0;
	public int sumPenalties = 0;
	public int sumYellow = 0;
	public int sumYellowRed = 0;
	public int sumRed = 0;
	/**
	 * Indexed by game day minus one; null entries mark days without data and are read by the graph
	 * code in onPostExecute.
	 */
	public ArrayList<PlayerGameDayInfo> gamedayinfo = null;
	public boolean hasStats = false;
	
	/**
	 * Shallow copy: object fields such as the lists and asyncgetinfo are shared, not duplicated.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	/**
	 * Turns date into days remaining: it puts the parsed day and month on a Calendar for now,
	 * keeping the current year and time of day, takes whole days elapsed since then, and subtracts
	 * them from the account's pending limit plus one. Example: limit 3, date two days ago gives 2
	 * elapsed, so 3 - 2 + 1 = 2. Without accountInfo daysLeft keeps the elapsed count; unparsable
	 * numbers leave it unchanged.
	 */
	public void SetDaysLeft() {
		if (date != null) {
			Calendar cal = Calendar.getInstance();
			
			try {
				String[] spl = date.split("\\.");
				// Input with no dot splits into one part and leaves daysLeft untouched.
				if (spl.length >= 2) {
					int day = Integer.parseInt(spl[0]);
					// Calendar.MONTH is zero-based
					int month = Integer.parseInt(spl[1]) - 1;
					cal.set(Calendar.DAY_OF_MONTH, day);
					cal.set(Calendar.MONTH, month);
					// Millisecond difference divided down to whole days, truncated toward zero; a
					// date later this year yields zero or a negative count.
					daysLeft = (int)((Calendar.getInstance().getTimeInMillis() - cal.getTimeInMillis()) / 3600 / 24 / 1000);
					if (State.accountInfo != null) {
						// ownerId 1 uses the offer pending limit, every other owner the user
						// limit.
						if (ownerId == 1) {
							daysLeft = State.accountInfo.max_days_offers_are_pending - daysLeft + 1;
						} else {
							daysLeft = State.accountInfo.max_days_offers_are_pending_users - daysLeft + 1;
						}
					}
				}
			} catch (NumberFormatException nfe) {}
		}
	}
	
	/**
	 * Builds a market row and then adjusts it: names over ten characters are squeezed
	 * horizontally, the days-left text is appended to the date, and points wider than two digits,
	 * such as 100 or -10, get an 11sp font.
	 */
	public View getAsMarketLayout(Context ctx) {
		View ret = fillLinearLayout(ctx, R.layout.marketitem);
		
		TextView tv = (TextView)ret.findViewById(R.id.PlayerName);
		if (tv != null && tv.getText().length() > 10) {
			tv.setTextScaleX(0.75f);
		}
		
		tv = (TextView)ret.findViewById(R.id.PlayerDate);
		if (tv != null && date != null) {
			// The DaysLeft resource is used as a format string with daysLeft as its single
			// argument.
			String text = String.format(ctx.getResources().getString(R.string.DaysLeft), daysLeft);
			tv.setText(tv.getText() + " " + text);
			// Only 1 and 0 recolour the text; larger and negative counts keep the layout's colour.
			switch (daysLeft) {
				case 1:
					tv.setTextColor(ctx.getResources().getColor(R.color.cdarkyellow));
					break;
				case 0:
					tv.setTextColor(ctx.getResources().getColor(R.color.cdarkred));
					break;
			}
		}
		
		tv = (TextView)ret.findViewById(R.id.PlayerPoints);
		if (tv != null && (points > 99 || points < -9)) {
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		}
		tv = (TextView)ret.findViewById(R.id.PlayerLastPoints);
		if (tv != null && last_points < -9) {
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		}
		
		return ret;
	}
	
	/**
	 * Thin wrappers: each differs only in the layout resource handed to fillLinearLayout.
	 */
	public View getAsBatchLayout(Context ctx) {
		return fillLinearLayout(ctx, R.layout.playerbatch);
	}
	
	public View getAsPlayerListLayout(Context ctx) {
		return fillLinearLayout(ctx, R.layout.playerlistitem);
	}
	public View getAsPlayerListLayoutThin(Context ctx) {
		return fillLinearLayout(ctx, R.layout.playerlistitemthin);
	}
	
	public View getAsOfferLayout(Context ctx) {
		return fillLinearLayout(ctx, R.layout.offeritem);
	}
	
	/**
	 * Inflates the detailed view, optionally hides the price row, then starts the background fetch
	 * that writes into the same view; execute has to be called on the UI thread.
	 */
	public View getAsDetailedLayout(Context ctx, boolean hidePrice) {
		View ret = fillLinearLayout(ctx, R.layout.detailedplayer);
		if (hidePrice) {
			View hide = ret.findViewById(R.id.PriceLayout);
			if (hide != null) {
				hide.setVisibility(View.GONE);
			}
		}
		asyncgetinfo = new GetAdditionalInfo(ctx, ret, this);
		asyncgetinfo.execute();
		
		return ret;
	}
	
	/**
	 * If targetForAdditional contains a PlayerAdditionalInfo view, the task takes the
	 * average-stats and links sections from it instead of the new view; otherwise this falls back
	 * to the single-view variant.
	 */
	public View getAsDetailedLayout(Context ctx, View targetForAdditional, boolean hidePrice) {
		View ret;
		if (targetForAdditional.findViewById(R.id.PlayerAdditionalInfo) == null) {
			ret = getAsDetailedLayout(ctx, hidePrice);
		} else {
			ret = fillLinearLayout(ctx, R.layout.detailedplayer);
			asyncgetinfo = new GetAdditionalInfo(ctx, ret, targetForAdditional, this);
			asyncgetinfo.execute();
		}
		return ret;
	}
	
	/**
	 * Shared filler for all item layouts: every section looks up its widget and skips when the
	 * layout lacks it. Amounts use grouping, so 1234567 becomes 1,234,567 in an English locale.
	 */
	public View fillLinearLayout(Context ctx, int layout) {
		
		DecimalFormat df = new DecimalFormat(",##0");
		View ll = View.inflate(ctx, layout, null);
		
		TextView tv = (TextView)ll.findViewById(R.id.PlayerDate);
		if (tv != null) {
			// date wins over dateOfOffer; since dateOfOffer starts as an empty string, the GONE
			// branch is reached only if it has been set to null.
			if (date != null) {
				tv.setText(date);
			} else if (dateOfOffer != null) {
				tv.setText(dateOfOffer);
			} else {
				tv.setVisibility(View.GONE);
			}
		}
		tv = (TextView)ll.findViewById(R.id.PlayerName);
		if (tv != null) {
			tv.setText(name);
		}
		tv = (TextView)ll.findViewById(R.id.PlayerNameDetailed);
		if (tv != null) {
			tv.setText(vorname + " " + name);
			Logging.Write(TAG, "vorname:"+vorname+" "+name);
		}
		tv = (TextView)ll.findViewById(R.id.PlayerStatus);
		TextView detailedStatus = (TextView)ll.findViewById(R.id.PlayerStatusDetailed);
		SetTextFromStatus((ImageView)ll.findViewById(R.id.StatusImage), tv, detailedStatus, ll.findViewById(R.id.PlayerStatusText));
		
		tv = (TextView)ll.findViewById(R.id.PlayerOwner);
		if (tv != null) {
			// No owner hides the date-and-owner row and gives the price row the dark table
			// background instead.
			if (owner.length() == 0) {
				LinearLayout dummy = (LinearLayout)ll.findViewById(R.id.DateAndOwnerLayout);
				if (dummy != null) {
					dummy.setVisibility(View.GONE);
				}
				dummy = (LinearLayout)ll.findViewById(R.id.PriceAndPointsLayout);
				if (dummy != null) {
					dummy.setBackgroundResource(R.drawable.tabledark);
				}
			} else {
				tv.setText(owner);
			}
		}
		tv = (TextView)ll.findViewById(R.id.ActionView);
		if (tv != null) {
			String value = "";
			// timeout has no case here and processed shows text only off the market; an empty
			// value hides the view below.
			switch (offerStatus) {
				case none:
					value = offerStatusString;
					break;
					
				case pending:
					value = dateofOfferChange + ": " + df.format(offer);
					break;
				case canceled:
					value = ctx.getResources().getString(R.string.TransferCanceled);
					break;
				case accepted:
					value = ctx.getResources().getString(R.string.TransferAccepted);
					break;
				case declined:
					value = ctx.getResources().getString(R.string.TransferDeclined);
					break;
				case processed:
					if (!onmarket) {
						value = dateofOfferChange + ": " + ctx.getResources().getString(R.string.TransferProcessed);
					}
					break;
			}
			if (value.length() == 0) {
				tv.setVisibility(View.GONE);
			} else {
				tv.setText(value);
			}
		}
		
		tv = (TextView)ll.findViewById(R.id.PlayerPoints);
		if (tv != null) {
			// An unknown point total hides both the number and its static label.
			if (points == invalid) {
				tv.setVisibility(View.GONE);
				
				tv = (TextView)ll.findViewById(R.id.TextStaticPoints);
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			} else {
				tv.setText(Integer.toString(points));
			}
		}
		tv = (TextView)ll.findViewById(R.id.PlayerLastPoints);
		if (tv != null) {
			if (last_points == invalid) {
				tv.setText("?");
			} else {
				// Without the last-points licence the circle shows "?" instead of the value;
				// positive values get a "+" prefix, e.g. 5 becomes "+5".
				if (State.licensePlayerLastPoints) {
					String val = Integer.toString(last_points);
					if (last_points > 0) {
						val = "+" + val;
					}
					
					// further down: set background drawable for non-standard colouring
					boolean setBackground = false;
					// Only views that already carry a background get the coloured circle;
					// plain-text layouts keep their look.
					if (tv.getBackground() != null) {
						setBackground = true;
					}
					
					// didnotscore shows "-" on grey, scoredbutnotinlineup keeps the number on
					// yellow, substitute and scored use the normal circle for zero or more and the
					// red one below zero, e.g. -3; none falls to grey.
					switch (scoreType) {
						case didnotscore:
							if (setBackground) {
								tv.setBackgroundResource(R.drawable.shape_points_circle_grey);
							}
							val = "-";
							break;
						case scoredbutnotinlineup:
							if (setBackground) {
								tv.setBackgroundResource(R.drawable.shape_points_circle_yellow);
							}
							break;
						case substitute:
						case scored:
							if (last_points >= 0) {
								if (setBackground) {
									tv.setBackgroundResource(R.drawable.shape_points_circle);
								}
							} else {
								if (setBackground) {
									tv.setBackgroundResource(R.drawable.shape_points_circle_red);
								}
							}
							break;
						default:
							if (setBackground) {
								tv.setBackgroundResource(R.drawable.shape_points_circle_grey);
							}
							break;
							
					}
					tv.setText(val);
				} else {
					tv.setText("?");
				}
			}
		}
		TextView td = (TextView)ll.findViewById(R.id.PlayerPosition);
		if (td != null) {
			SetTextFromPosition(td);
		}
		tv = (TextView)ll.findViewById(R.id.PlayerPrice);
		if (tv != null) {
			// A zero or unknown price shows the offer instead and relabels the row "Offer"; when
			// the offer is missing too, the whole price row is hidden.
			if (price == invalid || price == 0) {
				if (offer == 0 || offer == invalid) {
					// no price and no offer -> hide static text
					LinearLayout dummy = (LinearLayout)ll.findViewById(R.id.PriceLayout);
					if (dummy != null) {
						dummy.setVisibility(View.GONE);
					}
					
					tv.setVisibility(View.GONE);
				} else {
					tv.setText(df.format(offer));
					tv = (TextView)ll.findViewById(R.id.TextMinimumPrice);
					if (tv != null) {
						tv.setText(ctx.getResources().getString(R.string.Offer));
					}
				}
			} else {
				tv.setText(df.format(price));
			}
		}
		tv = (TextView)ll.findViewById(R.id.PlayerValue);
		if (tv != null) {
			if (value == invalid) {
				tv.setVisibility(View.GONE);
			} else {
				tv.setText(df.format(value));
			}
		}
		
		// Refills name and team and queues the team logo and photo downloads into this view.
		updateBatch(ctx, ll);
		TextView tdPlayerTeam = (TextView)ll.findViewById(R.id.PlayerTeam);
		if (tdPlayerTeam != null) {
			tdPlayerTeam.setText(team);
		}
		
		// set values for the offer window
		
		if (offerId != 0) {
			// Reached only for a non-zero offerId; otherwise the offer-window fields keep their
			// layout defaults.
			TextView TDOfferBy = (TextView)ll.findViewById(R.id.OfferBy);
			if (TDOfferBy != null) {
				TDOfferBy.setText(offerBy);
			}
			TextView TDOfferDate = (TextView)ll.findViewById(R.id.OfferDate);
			if (TDOfferDate != null) {
				TDOfferDate.setText(dateOfOffer);
			}
			TextView TDOfferMoney = (TextView)ll.findViewById(R.id.OfferMoney);
			if (TDOfferMoney != null) {
				TDOfferMoney.setText(df.format(offer));
			}
			TextView TDOfferState = (TextView)ll.findViewById(R.id.OfferState);
			if (TDOfferState != null) {
				// Each non-empty state starts with a newline so it sits below the amount;
				// processed clears the text.
				String value = "";
				switch (offerStatus) {
					case none:
						value = "\n" + offerStatusString;
						break;
					case pending:
						value = "\n" + dateofOfferChange + ": " + df.format(offer);
						break;
					case canceled:
						value = "\n" + ctx.getResources().getString(R.string.TransferCanceled);
						break;
					case accepted:
						value = "\n" + ctx.getResources().getString(R.string.TransferAccepted);
						break;
					case declined:
						value = "\n" + ctx.getResources().getString(R.string.TransferDeclined);
						break;
					case timeout:
						value = "\n" + ctx.getResources().getString(R.string.TransferExpired);
						break;
					case processed:
						value = "";
						break;
				}
				TDOfferState.setText(value);
			}
		}
		
		tv = (TextView)ll.findViewById(R.id.PlayerPurchase);
		if (tv != null) {
			// Purchase price appears only when positive and either the player is the user's own or
			// the account makes transaction values public.
			if (purchaseprice > 0 && showPurchasePrice()) {
				tv.setText(purchasedatefromdays + ": " + df.format(purchaseprice));
			} else {
				tv.setVisibility(View.GONE);
			}
		}
		
		return ll;
	}
	
	/**
	 * Maps each position to its string resource; inv reaches the default, which hides the view.
	 */
	public void SetTextFromPosition(TextView tv) {
		switch (position) {
			case goal:
				tv.setText(R.string.Goalie);
				break;
			case def:
				tv.setText(R.string.Defender);
				break;
			case mid:
				tv.setText(R.string.Midfielder);
				break;
			case str:
				tv.setText(R.string.Striker);
				break;
			case dri:
				tv.setText(R.string.Driver);
				break;
			case eng:
				tv.setText(R.string.Engine);
				break;
			case team:
				tv.setText(R.string.Team);
				break;
			case lead:
				tv.setText(R.string.TeamLeader);
				break;
			case nor:
				tv.setText(R.string.NordicCombined);
				break;
			case bia:
				tv.setText(R.string.Biathlon);
				break;
			case alp:
				tv.setText(R.string.AlpineSkiing);
				break;
			case ski:
				tv.setText(R.string.SkiJumping);
				break;
			default:
				tv.setText("INV");
				tv.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Finds the four status views inside target and delegates; any of them may be absent.
	 */
	public void SetTextFromStatus(View target) {
		TextView tv = (TextView)target.findViewById(R.id.PlayerStatus);
		ImageView iv = (ImageView)target.findViewById(R.id.StatusImage);
		TextView detailedStatus = (TextView)target.findViewById(R.id.PlayerStatusDetailed);
		SetTextFromStatus(iv, tv, detailedStatus, target.findViewById(R.id.PlayerStatusText));
	}
	
	/**
	 * Without the status licence this writes nolicense into the status field, so the player keeps
	 * that value afterwards. Every argument may be null and is skipped then.
	 */
	public void SetTextFromStatus(ImageView iv, TextView tv, TextView td, View parentView) {
		if (!State.licensePlayerStatus) {
			status = sta.nolicense;
		}
		switch (status) {
			case away:
				if (tv != null) {
					tv.setText(R.string.StatusAway);
				}
				if (iv != null) {
					iv.setImageResource(R.drawable.flugzeug);
				}
				break;
			case ok:
				// ok sets no text and hides the detail line; the status block as a whole is hidden
				// further down.
				if (td != null) {
					td.setVisibility(View.GONE);
				}
				if (iv != null) {
					iv.setImageResource(R.drawable.status_active);
				}
				break;
			case unknown:
				if (tv != null) {
					tv.setText(R.string.StatusUnknown);
				}
				if (iv != null) {
					iv.setImageResource(R.drawable.status_active);
				}
				break;
			case nolicense:
				if (tv != null) {
					tv.setText(R.string.StatusUnknown);
				}
				if (iv != null) {
					iv.setImageResource(R.drawable.hsv);
				}
				break;
			case injured:
				if (tv != null) {
					tv.setText(R.string.StatusInjured);
				}
				if (iv != null) {
					iv.setImageResource(R.drawable.status_injured);
				}
				break;
			case rehabilitation:
				if (tv != null) {
					tv.setText(R.string.StatusRehabilitation);
				}
				if (iv != null) {
					iv.setImageResource(R.drawable.status_rehab);
				}
				break;
			case weakened:
				if (tv != null) {
					tv.setText(R.string.StatusWeakened);
				}
				if (iv != null) {
					iv.setImageResource(R.drawable.status_weakened);
				}
				break;
			case yellow_banned:
				if (tv != null) {
					tv.setText(R.string.StatusYellowBanned);
				}
				if (iv != null) {
					iv.setImageResource(R.drawable.status_yellow);
				}
				break;
			case red_banned:
				if (tv != null) {
					tv.setText(R.string.StatusRedBanned);
				}
				if (iv != null) {
					iv.setImageResource(R.drawable.status_red);
				}
				break;
			case yellow_red_banned:
				if (tv != null) {
					tv.setText(R.string.StatusYellowRedBanned);
				}
				if (iv != null) {
					iv.setImageResource(R.drawable.status_yellow_red);
				}
				break;
			case suspended:
				if (tv != null) {
					tv.setText(R.string.StatusSuspended);
				}
				if (iv != null) {
					iv.setImageResource(R.drawable.status_notconsidered);
				}
				break;
			case retired:
				if (tv != null) {
					tv.setText(R.string.StatusRetired);
				}
				if (iv != null) {
					iv.setImageResource(R.drawable.status_retired);
				}
				break;
			default:
				if (tv != null) {
					tv.setText("INV");
					tv.setVisibility(View.GONE);
				}
				break;
		}
		
		// The detail line and its parent block are handled only when a detail view exists.
		if (td != null) {
			if (status != sta.ok) {
				if (status_info.length() > 0 && State.licensePlayerStatus) {
					// Text longer than 50 characters is rebuilt with a newline after every seventh
					// word; setText runs on each pass, and the last call holds the full text.
					if (status_info.length() > 50) {
						// break text up in multiple lines
						String[] temp = status_info.split(" ");
						String theinfo = "";
						for (int i = 0; i < temp.length; i++) {
							theinfo += temp[i];
							if ((i+1) % 7 == 0) {
								theinfo += "\n";
							} else {
								theinfo += " ";
							}
							td.setText(theinfo);
						}
					} else {
						td.setText(status_info);
					}
					td.setVisibility(View.VISIBLE);
				} else {
					td.setVisibility(View.GONE);
				}
				// Any non-ok status shows the parent block, even when the detail line itself stays
				// hidden.
				if (parentView != null) {
					parentView.setVisibility(View.VISIBLE);
				}
			} else {
				if (parentView != null) {
					parentView.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * Shared by all instances; compareTo reads these, so they must be set before sorting a list.
	 */
	public static int sortMode = 0;
	public static boolean sortFromLineup = false;
	public static final int sortbypoints = 3;
	public static final int sortbynosort = 0;
	public static final int sortbyvalue = 2;
	public static final int sortbyposition = 1;
	
	/**
	 * Equal ids compare as 0 whatever the other fields. Outside lineups, players on the market or
	 * with a pending offer come first. Then sortMode picks position ascending or points or value
	 * descending; on a tie, non-lineup lists fall back to daysLeft descending, then position,
	 * points and value. Example in points mode: 12 against 8 returns -1, so 12 sorts first.
	 */
	public int compareTo(Player another) {
		if (id == another.id) {
			return 0;
		}
		
		if (!sortFromLineup) {
			boolean iamold = ((!onmarket) && (offerStatus != tra.pending));
			boolean youareold = ((another.onmarket == false) && (another.offerStatus != tra.pending));
			// players on the market or with a pending offer come first
			if (iamold && !youareold) {
				return 1;
			} else if (!iamold && youareold) {
				return -1;
			}
		}
		
		if (sortMode == sortbyposition && position.compareTo(another.position) != 0) {
			return position.compareTo(another.position);
		} else if (sortMode == sortbypoints && points != another.points) {
			return -Integer.valueOf(points).compareTo(Integer.valueOf(another.points));
		} else if (sortMode == sortbyvalue && value != another.value) {
			return -Integer.valueOf(value).compareTo(Integer.valueOf(another.value));
		} else if (!sortFromLineup && daysLeft != another.daysLeft) {
			// The larger daysLeft sorts first.
			if (daysLeft >= another.daysLeft) {
				return -1;
			} else {
				return 1;
			}
		} else {
			if (position.compareTo(another.position) != 0) {
				return position.compareTo(another.position);
			} else if (points != another.points) {
				return -Integer.valueOf(points).compareTo(Integer.valueOf(another.points));
			} else {
				return -Integer.valueOf(value).compareTo(Integer.valueOf(another.value));
			}
		}
	}
	
	public String toString() {
		return name;
	}
	
	public boolean isOwnPlayer() {
		return State.accountInfo != null && State.accountInfo.comid == ownerId;
	}
	/**
	 * True for the user's own player or when the account makes transaction values public; false
	 * while accountInfo is null.
	 */
	public boolean showPurchasePrice() {
		return(isOwnPlayer() || (State.accountInfo != null && State.accountInfo.public_transaction_values));
	}
	
	public void ClearLists() {
		qdates = null;
		qvalues = null;
	}
	/**
	 * Inserts at the front, so the latest call becomes index 0.
	 */
	public void AddQuoteValue(String value) {
		if (qvalues == null) {
			qvalues = new ArrayList<>();
		}
		qvalues.add(0, value);
	}
	public void AddQuoteDate(String value) {
		if (qdates == null) {
			qdates = new ArrayList<>();
		}
		qdates.add(0, value);
	}
	
	public void AddLink(String site, String link) {
		if (links == null) {
			links = new ArrayList<>();
		}
		links.add(new Pair<>(site, link));
		Logging.Write(TAG, "adding link: " + site);
	}
	
	/**
	 * Clears links and qdates before a refetch; qvalues is left as it is.
	 */
	public void DelAdditional() {
		Logging.Write(TAG, "del links");
		links = null;
		qdates = null;
	}
	
	/**
	 * Does nothing until accountInfo is set, because both image URLs depend on the account's
	 * domain.
	 */
	public void updateBatch(Context ctx, View ll) {
		if (State.accountInfo != null) {
			LoadImageScheduler loader = new LoadImageScheduler();
			TextView tv = (TextView)ll.findViewById(R.id.PlayerName);
			if (tv != null) {
				tv.setText(name);
			}
			tv = (TextView)ll.findViewById(R.id.PlayerTeamName);
			if (tv != null) {
				tv.setText(team);
			}
			ImageView iv = (ImageView)ll.findViewById(R.id.PlayerTeamImage);
			if (iv != null) {
				PendingRequest ig = new PendingRequest(ctx, iv, "http://" + State.accountInfo.domain + "/clubImg.phtml/" + teamId + ".gif?size=150");
				// The team logo cache lifetime is 24 * 30 * 3600 * 1000 ms, 30 days; the long
				// 1000L keeps the product of 2,592,000,000 from overflowing int.
				ig.SetCacheFile(teamId + ".dat", 24 * 30 * 3600 * 1000L);
				loader.AddImageRequest(ig);
			}
			iv = (ImageView)ll.findViewById(R.id.PlayerPhoto);
			if (iv != null) {
				String imgloc = ComunioParser.domainInfo.imageLocation(State.accountInfo.domain);
				PendingRequest ig = new PendingRequest(ctx, iv, imgloc, id);
				ig.SetCacheFile("p" + id + ".dat", 0);
				// Negative size constants such as MATCH_PARENT and WRAP_CONTENT also fall under
				// 75 and get factor 4.
				if (iv.getLayoutParams().width < 75) {
					// Widths under 75 px load at a quarter size, under 150 px at half, anything
					// larger at full size.
					ig.downsamplingfactor = 4;
				} else if (iv.getLayoutParams().width < 150) {
					ig.downsamplingfactor = 2;
				}
				loader.AddImageRequest(ig);
			}
			iv = (ImageView)ll.findViewById(R.id.PlayerPositionIcon);
			if (iv != null) {
				// The generic icon is set first so positions other than the four outfield ones
				// keep it.
				iv.setImageDrawable(ctx.getResources().getDrawable(R.drawable.shape_position_icon));
				switch (position) {
					case goal: iv.setImageDrawable(ctx.getResources().getDrawable(R.drawable.shape_position_icon_kee)); break;
					case def: iv.setImageDrawable(ctx.getResources().getDrawable(R.drawable.shape_position_icon_def)); break;
					case mid: iv.setImageDrawable(ctx.getResources().getDrawable(R.drawable.shape_position_icon_mid)); break;
					case str: iv.setImageDrawable(ctx.getResources().getDrawable(R.drawable.shape_position_icon_str)); break;
				}
			}
		}
	}
	
	/**
	 * Resets a reused view: the name view may be missing, but both image views must exist.
	 */
	public static void unsetBatch(Context ctx, View ll) {
		TextView tv = (TextView)ll.findViewById(R.id.PlayerName);
		if (tv != null) {
			tv.setText("");
		}
		ImageView iv = (ImageView)ll.findViewById(R.id.PlayerTeamImage);
		iv.setImageDrawable(ctx.getResources().getDrawable(R.drawable.hsv));
		ImageView iv1 = (ImageView)ll.findViewById(R.id.PlayerPhoto);
		iv1.setImageDrawable(ctx.getResources().getDrawable(R.drawable.noplayerphoto));
	}
	
	/**
	 * Non-static inner class, so onPostExecute reads the outer player's fields, such as
	 * last_points and the sums, directly as well as through player. onPreExecute prepares views,
	 * doInBackground fills player data from the network, and onPostExecute rebuilds the sections.
	 */
	private class GetAdditionalInfo extends AsyncTask<Void, Void, Void> {
		Context ctx;
		View target;
		View target2 = null;
		Player player;
		String source;
		LinearLayout hotnewslayout;
		LinearLayout quoteslayout;
		LinearLayout linkslayout;
		LinearLayout avgstatslayout;
		/**
		 * Spinner placed in the hotnews area until onPostExecute removes it.
		 */
		ProgressBar pd1 = null;
		
		TextView detailedName = null;
		
		public GetAdditionalInfo(Context ctx_, View target_, View target2_, Player player_) {
			ctx = ctx_;
			target = target_;
			target2 = target2_;
			player = player_;
			detailedName = (TextView)target_.findViewById(R.id.PlayerNameDetailed);
		}
		
		public GetAdditionalInfo(Context ctx_, View target_, Player player_) {
			ctx = ctx_;
			target = target_;
			player = player_;
			detailedName = (TextView)target_.findViewById(R.id.PlayerNameDetailed);
		}
		
		@Override
		protected void onPreExecute() {
			pd1 = new ProgressBar(ctx);
			
			avgstatslayout = (LinearLayout)target.findViewById(R.id.PlayerAvgStatsLayout);
			if (avgstatslayout != null) {
				avgstatslayout.setVisibility(View.GONE);
			}
			hotnewslayout = (LinearLayout)target.findViewById(R.id.PlayerHotnewsLayout);
			quoteslayout = (LinearLayout)target.findViewById(R.id.PlayerQuotesLayout);
			linkslayout = (LinearLayout)target.findViewById(R.id.PlayerExternalLinksLayout);
			
			hotnewslayout.removeAllViews();
			hotnewslayout.addView(pd1);
			
			quoteslayout.removeAllViews();
			
			if (target2 != null) {
				avgstatslayout = (LinearLayout)target2.findViewById(R.id.PlayerAvgStatsLayout);
				if (avgstatslayout != null) {
					avgstatslayout.setVisibility(View.GONE);
				}
				linkslayout = (LinearLayout)target2.findViewById(R.id.PlayerExternalLinksLayout);
			}
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				if (State.licensePlayerStatistics) {
					ComunioParser.GetPlayerInfo(player);
				}
				
				player.DelAdditional();
				
				if (State.accountInfo != null) {
					if (State.accountInfo.domain.compareTo("www.comunio.de") == 0 && State.licensePlayerStatistics) {
						HttpGet httpGet = new HttpGet("http://stats.example/dynamic/teaminfo/xplayer.php?id=" + player.id);
						int status = httpGet.execute();
						if (status != HttpURLConnection.HTTP_OK) {
							Logging.Write(TAG, "Response code: " + status);
						} else {
							source = httpGet.content();
							JSONParsePlayerInfo parser = new JSONParsePlayerInfo(player);
							parser.parse(source);
						}
					}
					
					if (State.licensePlayerStatistics) {
						ComunioParser.GetPlayerQuotes(player);
						Logging.Write(TAG, "get quotes" + player.qdates.size());
					}
				}
			} catch (Exception e) {
				Logging.Write(TAG, "conn error");
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			hotnewslayout.removeAllViews();
			
			target.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			SetTextFromStatus(target);
			
			TextView tv = (TextView)target.findViewById(R.id.PlayerLastPoints);
			if (tv != null) {
				if (last_points == invalid) {
					tv.setText("?");
				} else {
					if (State.licensePlayerLastPoints) {
						String val = Integer.toString(last_points);
						if (last_points > 0) {
							val = "+" + val;
						}
						
						// further down: set background drawable for non-standard colouring
						boolean setBackground = false;
						if (tv.getBackground() != null) {
							setBackground = true;
						}
						
						switch (scoreType) {
							case didnotscore:
								if (setBackground) {
									tv.setBackgroundResource(R.drawable.shape_points_circle_grey);
								}
								val = "-";
								break;
							case scoredbutnotinlineup:
								if (setBackground) {
									tv.setBackgroundResource(R.drawable.shape_points_circle_yellow);
								}
								break;
							case substitute:
							case scored:
								if (last_points >= 0) {
									if (setBackground) {
										tv.setBackgroundResource(R.drawable.shape_points_circle);
									}
								} else {
									if (setBackground) {
										tv.setBackgroundResource(R.drawable.shape_points_circle_red);
									}
								}
								break;
							default:
								if (setBackground) {
									tv.setBackgroundResource(R.drawable.shape_points_circle_grey);
								}
								break;
							
						}
						tv.setText(val);
					} else {
						tv.setText("?");
					}
				}
			}
			
			// null hotnews leaves the area empty, while an empty string collapses it to zero
			// height.
			if (player.hotnews != null) {
				if (player.hotnews.length() == 0) {
					hotnewslayout.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, 0));
				} else {
					String s = "<b>HotNews:</b><br/><i>" + player.hotnewsdate + "</i><br />" + player.hotnews;
					TextView news = new TextView(ctx);
					news.setTextColor(ctx.getResources().getColor(R.color.cstdtextcolor));
					news.setText(ComunioParser.htmlEntities(ctx, news, s));
					hotnewslayout.addView(news);
				}
			}
			
			quoteslayout.removeAllViews();
			// Without the statistics licence a buy prompt replaces the graph, and links, full name
			// and average stats are not refreshed.
			if (!State.licensePlayerStatistics) {
				LinearLayout ll = new LinearLayout(ctx);
				ll.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				TextView label = new TextView(ctx);
				label.setText(R.string.buyButtonStatistic);
				label.setTextSize(14);
				label.setTextColor(ctx.getResources().getColor(R.color.cstdtextcolor));
				ll.addView(label);
				Button b = new Button(ctx);
				b.setText(R.string.buy);
				b.setOnClickListener(new OnClickBuyLicense(ctx));
				ll.addView(b);
				quoteslayout.addView(ll);
			} else {
				TextView label = new TextView(ctx);
				label.setText(R.string.DevelopmentTapForMore);
				label.setTextSize(14);
				label.setTextColor(ctx.getResources().getColor(R.color.cstdtextcolor));
				quoteslayout.addView(label);
				
				quoteslayout.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				quoteslayout.setVisibility(View.VISIBLE);
				
				// Quote values are parsed to integers for the graph; without quote dates the
				// quotes section is hidden.
				if (player.qdates != null) {
					ArrayList<Integer> qvalues = new ArrayList<>();
					for (int i = 0; i < player.qvalues.size(); i++) {
						qvalues.add(Integer.parseInt(player.qvalues.get(i)));
					}
					
					// player graph: create list of points per game day
					ArrayList<Integer> qpoints = new ArrayList<>();
					ArrayList<Integer> qpdays = new ArrayList<>();
					boolean first = true;
					int last = 0;
					// Finds the last game day with data. Leading null days are skipped and later
					// gaps count as 0 points. Example: [null, A(5), null, B(3), null] gives last
					// 3, points [5, 0, 3] and days [2, 3, 4].
					for (int i = player.gamedayinfo.size() - 1; i >= 0; i--) {
						if (player.gamedayinfo.get(i) != null) {
							last = i;
							break;
						}
					}
					for (int i = 0; i <= last; i++) {
						if (player.gamedayinfo.get(i) == null) {
							if (!first) {
								qpoints.add(0);
								qpdays.add(i + 1);
							}
						} else {
							first = false;
							qpoints.add(player.gamedayinfo.get(i).points);
							qpdays.add(i + 1);
						}
					}
					
					// The purchase price is drawn only when showPurchasePrice allows it, otherwise
					// 0 is passed.
					PlayerGraphView graph = new PlayerGraphView(ctx, qvalues, player.qdates, qpoints, qpdays, showPurchasePrice() ? player.purchaseprice : 0, player.purchasedatefromdays);
					quoteslayout.addView(graph);
					
				} else {
					quoteslayout.setVisibility(View.GONE);
					Logging.Write("oh no");
				}
				
				// add links, two buttons per row
				linkslayout.removeAllViews();
				if (player.links != null) {
					LinearLayout ll = null;
					for (int i = 0; i < player.links.size(); i++) {
						// A new row starts at each even index and is added after each odd index; a
						// leftover single row is added after the loop. Entries with empty links
						// still count toward the pairing.
						if (i % 2 == 0) {
							ll = new LinearLayout(ctx);
						}
						String site = player.links.get(i).first;
						final String link = player.links.get(i).second;
						if (link != null && link.length() != 0) {
							Button b = new Button(ctx);
							b.setText(site);
							b.setBackgroundResource(android.R.drawable.btn_default);
							
							class OnClick implements View.OnClickListener {
								private String link;
								private Context ctx;
								
								public OnClick(String link, Context ctx) {
									// Appends the marker parameter with "&" or "?", e.g. "a.html"
									// becomes "a.html?comunioandroid".
									if (link.contains("?")) {
										this.link = link + "&comunioandroid";
									} else {
										this.link = link + "?comunioandroid";
									}
									this.ctx = ctx;
								}
								
								@Override
								public void onClick(View v) {
									// The click is logged only when the context is an Activity;
									// the browser intent is started in either case.
									if (ctx instanceof Activity) {
										Activity act = (Activity) ctx;
										AnalyticsWrapper.logExternalWebClick(act, link);
									}
									Intent i = new Intent(Intent.ACTION_VIEW);
									Logging.Write(TAG, link);
									i.setData(Uri.parse(link));
									ctx.startActivity(i);
								}
							}
							
							b.setOnClickListener(new OnClick(link, ctx));
							ll.addView(b);
							ll.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
						}
						if (i % 2 == 1) {
							linkslayout.addView(ll);
							ll = null;
						}
					}
					if (ll != null) {
						linkslayout.addView(ll);
					}
				}
				
				// The full name is refreshed once a first name has been fetched.
				if (detailedName != null && player.vorname.length() > 0) {
					detailedName.setText(player.vorname + " " + player.name);
				}
				
				// The stat fields are read from the outer instance, which the background task
				// filled.
				if (avgstatslayout != null) {
					TextView tv1 = (TextView)avgstatslayout.findViewById(R.id.PlayerGames);
					tv1.setText("" + sumGames);
					TextView tv2 = (TextView)avgstatslayout.findViewById(R.id.PlayerGoals);
					tv2.setText("" + sumGoals);
					TextView tv3 = (TextView)avgstatslayout.findViewById(R.id.PlayerPenalties);
					tv3.setText("" + sumPenalties);
					TextView tv4 = (TextView)avgstatslayout.findViewById(R.id.PlayerSumRed);
					tv4.setText("" + sumRed);
					TextView tv5 = (TextView)avgstatslayout.findViewById(R.id.PlayerSumYellow);
					tv5.setText("" + sumYellow);
					TextView tv6 = (TextView)avgstatslayout.findViewById(R.id.PlayerSumYellowRed);
					tv6.setText("" + sumYellowRed);
					TextView tv7 = (TextView)avgstatslayout.findViewById(R.id.PlayerAvgGrade);
					tv7.setText("" + avgGrade);
					TextView tv8 = (TextView)avgstatslayout.findViewById(R.id.PlayerAvgPoints);
					tv8.setText("" + avgPoints);
					
					avgstatslayout.setVisibility(View.VISIBLE);
				}
			}
		}
	}
}
