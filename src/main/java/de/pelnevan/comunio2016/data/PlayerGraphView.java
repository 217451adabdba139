/*
 * Draws an animated chart inside a fixed frame. In one mode it shows a player's market values as
 * dots joined by lines, with value and date labels. In the other it shows per-matchday points as
 * bars around a zero line. The data lists are handed over once in the constructor. onDraw picks
 * the chart from mode, grows its vertical scale from flat to full over several frames and requests
 * the next frame each time. A click switches the mode and restarts the growth.
 */
package de.pelnevan.comunio2016.data;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import java.text.DecimalFormat;
import java.util.ArrayList;

// Animated chart of a player's market values and points; a click toggles between the two views
public class PlayerGraphView extends View implements View.OnClickListener
{
	/**
	 * onDraw adds SWEEP_INC per frame until SWEEP_FULL, so the ratio mSweep/SWEEP_FULL reaches 1
	 * after ten frames. The square root of that ratio scales the height, e.g. mSweep 10 gives
	 * about 0.71 of full height.
	 */
	private static final float SWEEP_INC = 2f;
	private static final float SWEEP_FULL = 20f;

	/**
	 * Prints whole numbers with grouping separators and no decimals.
	 */
	private static DecimalFormat df = new DecimalFormat(",##0");
	
	/**
	 * Zero on the first frame and after each click, which makes the vertical scale zero so the
	 * chart starts flat.
	 */
	private float mSweep = 0f;
	/**
	 * Index 0 marks values at or above buyValue and non-negative points, index 1 marks values
	 * below it and negative bars.
	 */
	private Paint[] mPaints;
	/**
	 * Stays null until the first onDraw, which sizes it from the view and then reuses it.
	 */
	private RectF mBorder;
	private Paint mFramePaint;

	/**
	 * drawValue colors each value against this, and a purchase label is drawn only when it is
	 * above zero.
	 */
	private int buyValue = 1500000;
	private String buyDate = "01.02.";
	/**
	 * The constructor stores the caller's lists themselves. Entry i of dataValue and of dataDays
	 * share the same x slot.
	 */
	private ArrayList<Integer> dataValue = null;	// qvalues
	private ArrayList<String> dataDays = null;	// qdates
	private ArrayList<Integer> dataPoints = null;	// pointList
	private ArrayList<Integer> dataPointsDays = null;	// pointDaysList
	private viewmodetype mode;
	enum viewmodetype {
		showValue,
		showPoints
	}
	
	public PlayerGraphView(Context context, ArrayList<Integer> qvalues, 
						ArrayList<String> qdates,
						ArrayList<Integer> pointList,
						ArrayList<Integer> pointDaysList,
						int buyValue, String buyDate) 
	{
		super(context);
		setOnClickListener(this);
		setClickable(true);
		setMinimumHeight(200);

		this.dataValue = qvalues;
		this.dataDays = qdates;
		this.dataPoints = pointList;
		this.dataPointsDays = pointDaysList;
		this.buyValue = buyValue;
		this.buyDate = buyDate;

		this.mode = viewmodetype.showValue;

		mPaints = new Paint[2];
		mPaints[0] = new Paint();
		mPaints[0].setAntiAlias(true);
		mPaints[0].setStyle(Paint.Style.FILL);
		mPaints[0].setColor(0xff46893c);
		mPaints[1] = new Paint();
		mPaints[1].setAntiAlias(true);
		mPaints[1].setStyle(Paint.Style.FILL);
		mPaints[1].setColor(0xffdd6262);

		mBorder = null;
		mFramePaint = new Paint();
		mFramePaint.setAntiAlias(true);
		mFramePaint.setStyle(Paint.Style.STROKE);
		mFramePaint.setStrokeWidth(0);
		// This one paint draws the frame and every text label, and its text size matches the
		// 22-pixel offsets used for date labels below the frame.
		mFramePaint.setTextSize(22);
	}

	private void drawBorder(Canvas canvas, RectF border)
	{
		canvas.drawRect(border, mFramePaint);
	}
	
	/**
	 * Returns a paint index for mPaints: 0 when value is at least border, otherwise 1.
	 */
	private int choosePaint(int border, int value)
	{
		return (value >= border) ? 0 : 1;
	}

	private void drawValue(Canvas canvas, RectF border)
	{
		int mind = 90000000;
		int maxd = 0;
		float yoff;
		float xoff;
		float yscale;
		float xscale;

		for (int i = 0; i < dataValue.size(); i++) {
			if (dataValue.get(i) < mind) {
				mind = dataValue.get(i);
			}
			if (dataValue.get(i) > maxd) {
				maxd = dataValue.get(i);
			}
		}

		// Keeps the value range at least 100000 wide. For example, values 1200000 and 1250000 give
		// a range of only 50000, so mind becomes 250000, the range becomes 1000000, and the yscale
		// division never sees zero.
		if (maxd - 100000 < mind)
		{
			mind = maxd - 1000000;
		}

		// A value v is plotted at yoff - (v - mind) * yscale, which puts mind on the bottom edge
		// and maxd on the top edge at full sweep.
		yscale = (border.bottom-border.top) / (maxd - mind);
		// Uses at least five slots so a short list is not stretched across the whole width. xoff
		// then centres each dot in its slot.
		xscale = Math.max(5f,dataValue.size());
		xscale = (border.right - border.left) / xscale;
		xoff   = border.left + xscale / 2;
		yoff   = border.bottom;

		if (mSweep > 0) {
			yscale *= Math.pow(mSweep / SWEEP_FULL, .5);
		}
		else {
			yscale = 0;
		}

		for (int i = 0; i < dataValue.size(); i++)
		{
			int pt = choosePaint(buyValue, dataValue.get(i));
			canvas.drawCircle(xoff+i*xscale, yoff - dataValue.get(i)*yscale + mind*yscale, 5, mPaints[pt]);
		}
		// Each segment takes its color from its starting value.
		for (int i = 0; i < dataValue.size() - 1; i++)
		{
			int pt = choosePaint(buyValue, dataValue.get(i));
			canvas.drawLine(xoff+i*xscale, yoff - dataValue.get(i)*yscale + mind*yscale,
					xoff+(i+1)*xscale, mind*yscale + (yoff - dataValue.get(i+1)*yscale), mPaints[pt]);
		}

		for (int i = 0; i < dataValue.size(); i++)
		{
			// Each label runs up a vertical path from its dot toward the top of the frame. The
			// start is pushed down 12 pixels per character, but never below 4 pixels above the
			// frame bottom.
			int to = (df.format(dataValue.get(i)).length() * 12);
			Path p = new Path();
			p.moveTo(xoff+i*xscale, Math.min(border.bottom - 4, yoff - dataValue.get(i)*yscale + mind*yscale + to));
			p.lineTo(0+i*xscale+xoff, border.top);
			canvas.drawTextOnPath(df.format(dataValue.get(i)), p, 0, +25, mFramePaint);
		}

		for (int i = 0; i < dataDays.size(); i++)
		{
			// Roughly centres each date under its slot, 22 pixels below the frame.
			int to = ("" + dataDays.get(i)).length() * 2;
			canvas.drawText("" + dataDays.get(i), i*xscale+xoff-to , 22+yoff, mFramePaint);
		}

		// Purchase date and value go on a second text line, 48 pixels below the frame.
		if (buyValue > 0) {
			canvas.drawText(buyDate + ": " + df.format(buyValue), border.left+2, yoff + 48, mFramePaint);
		}
	}

	private void drawPoints(Canvas canvas, RectF border)
	{
		int mind = 100;
		int maxd = 0;
		float yoff;
		float zeroline;
		float xoff;
		float yscale;
		float xscale;

		for (int i = 0; i < dataPoints.size(); i++) {
			if (dataPoints.get(i) < mind) {
				mind = dataPoints.get(i);
			}
			if (dataPoints.get(i) > maxd) {
				maxd = dataPoints.get(i);
			}
		}

		// Adds 3 of headroom above the highest bar and keeps the range at least 4. The zero line
		// always stays inside the range. For example, points 2 and 5 give maxd 8 and mind 2, and
		// mind is then lowered to 0.
		maxd += 3;
		if (maxd - 4 < mind)
		{
			mind = maxd - 4;
		}
		if (mind > 0) {
			mind = 0;
		}

		xscale = Math.max(10f,dataPoints.size());
		xscale = (border.right - border.left) / xscale;
		yscale = (border.bottom-border.top) / (maxd - mind);
		xoff   = border.left + xscale / 2;
		yoff   = border.bottom;
		// Taken from the unscaled yscale, so the zero line stays fixed while the bars grow.
		zeroline = yoff + mind*yscale;

		if (mSweep > 0) {
			yscale *= Math.sqrt(mSweep / SWEEP_FULL);
		}
		else {
			yscale = 0;
		}

		// draw null line
		canvas.drawLine(border.left, zeroline, border.right, zeroline, mFramePaint);

		// draw bars
		for (int i = 0; i < dataPoints.size(); i++)
		{
			// Negative bars hang down from the zero line, and the rest rise up to it.
			if (dataPoints.get(i) < 0) {
				canvas.drawRect(xoff+i*xscale-4, zeroline, 4+xoff+i*xscale,
						mind*yscale + (yoff - dataPoints.get(i)*yscale), mPaints[1]);
			}
			else {
				canvas.drawRect(xoff+i*xscale-4, yoff - dataPoints.get(i)*yscale + mind*yscale,
						xoff+i*xscale+4,
						zeroline, mPaints[0]);
			}
		}

		// draw values
		for (int i = 0; i < dataPoints.size(); i++)
		{
			int to = ((String.valueOf(dataPoints.get(i))).length() * 5);
			// A negative value is labelled just above the zero line. A non-negative one is
			// labelled 8 pixels above its bar top.
			if (dataPoints.get(i) < 0)
				canvas.drawText(String.valueOf(dataPoints.get(i)), xoff+i*xscale - to, zeroline - 10, mFramePaint);

			else
				canvas.drawText(String.valueOf(dataPoints.get(i)), xoff+i*xscale - to, yoff - dataPoints.get(i)*yscale + mind*yscale - 8, mFramePaint);
		}

		// draw dates
		if (dataPointsDays.size() > 20)
		{
			// every second
			for (int i = 0; i < dataPointsDays.size(); i+=2)
			{
				// Above 20 dates only every second label is drawn, so long seasons stay readable.
				int to = ((String.valueOf(dataPointsDays.get(i))).length() * 4);
				canvas.drawText(String.valueOf(dataPointsDays.get(i)), xoff+i*xscale - to , 22+yoff, mFramePaint);
			}
		}
		else
		{
			// every dataPointsDays
			for (int i = 0; i < dataPointsDays.size(); i++)
			{
				int to = ((String.valueOf(dataPointsDays.get(i))).length() * 4);
				canvas.drawText(String.valueOf(dataPointsDays.get(i)), xoff+i*xscale - to , 22+yoff, mFramePaint);
			}
		}
	}
	
    @Override 
    protected void onDraw(Canvas canvas)
    {
       	canvas.drawColor(0xffe2f1e0);

       	if (mBorder == null)
       	{
       		// Leaves 50 pixels under the frame for the date and purchase labels.
       		mBorder = new RectF(5.0f, 5.0f, getWidth()-10, getHeight()-50);
       	}

    	if (this.mode == viewmodetype.showValue)
    	{
            drawBorder(canvas, mBorder);
            drawValue(canvas, mBorder);
    	}
    	else
    	{
            drawBorder(canvas, mBorder);
            drawPoints(canvas, mBorder);
    	}
    	
        // Sweep is capped at SWEEP_FULL, but invalidate still runs every frame, so drawing never
        // stops.
        mSweep += SWEEP_INC;
        if (mSweep > SWEEP_FULL) {
            mSweep = SWEEP_FULL;
        }
        invalidate();
    }

	@Override
	public void onClick(View v) 
	{
		// Resetting the sweep makes the newly chosen chart grow in from flat on the next frames.
		mSweep = 0f;
		if (this.mode == viewmodetype.showValue)
		{
			this.mode = viewmodetype.showPoints;
		}
		else
		{
			this.mode = viewmodetype.showValue;
		}
	}
}
