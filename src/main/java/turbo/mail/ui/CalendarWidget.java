/*
 * Draws a month as a Sunday-first grid of 42 day cells under a week header and reports the tapped
 * day. setCalendar fills the cells from the shared static calendar, marking today, the selected
 * day, weekend days and days with events. onDraw recomputes the cell rectangles from the view's
 * current size through compute before drawing the header and the cells. onTouch moves the
 * selection on finger-up and passes it to the listener, which must be set for taps to do anything.
 */
package turbo.mail.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import turbo.mail.R;
import turbo.mail.entity.ScheduleEvent;

public class CalendarWidget extends View implements View.OnTouchListener
{
	/**
	 * The month on show, shared by every instance; setCalendar reads it and leaves it on day 1 of
	 * that month.
	 */
	public static Calendar calendar = Calendar.getInstance();
	public static CalendarWidget instance = null;
	/**
	 * Day number of the last selection, updated by setCalendar when given a nonzero day and by
	 * taps.
	 */
	public static int currentDay = 1;
	
	private Context context = null;
	private Rect canlendarRect = null;
	private Rect dayCellContextRect = null;
	private CalendarHeader header = null;
	
	/**
	 * Six rows of seven; the first day sits at most at index 6, and 6 + 31 stays under 42.
	 */
	private DayCell[] dayCells = new DayCell[42];
	private Calendar todayCalendar = Calendar.getInstance();
	private DayCell curDayCell = null;
	private OnCalendarSelectedListenter calendarSelectedListenter = null;
	
	public CalendarWidget(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context)
	{
		this.context = context;
		instance = CalendarWidget.this;
		if (calendar == null)
		{
			calendar = Calendar.getInstance();
		}
		if(todayCalendar == null)
		{
			todayCalendar = Calendar.getInstance();
		}
		currentDay = todayCalendar.get(Calendar.DATE);
		this.setOnTouchListener(this);
		this.setLongClickable(true);
		
		header = new CalendarHeader(this.context);
		
		for (int i = 0, len = dayCells.length; i < len; i++)
		{
			dayCells[i] = new DayCell();
		}
		// Fills the grid with no day selected and no events, since days start at 1 and 0 never
		// matches.
		setCalendar(0, null);
	}
	
	/**
	 * A dateofsetting of 0 keeps currentDay and selects nothing; a nonzero value becomes
	 * currentDay and selects the cell with that day number.
	 */
	public void setCalendar(int dateofsetting, ArrayList<ScheduleEvent> eventList)
	{
		for(int i = 0; i < 42; i++)
		{
			dayCells[i].clearState();
		}
		if(dateofsetting != 0)
		{
			currentDay = dateofsetting;
		}
		

		
		if(calendar != null)
		{
			calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1);
			int maxday = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
			// DAY_OF_WEEK counts Sunday as 1, so subtracting 1 gives the first cell's column; a
			// month starting on Wednesday (4) begins at cell 3 and, with 31 days, fills cells 3 to
			// 33.
			int dayofweek = calendar.get(Calendar.DAY_OF_WEEK) - 1;

			DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			for(int i = dayofweek; i < maxday + dayofweek; i++)
			{

				int day = calendar.get(Calendar.DAY_OF_MONTH);
				dayCells[i].setText(day + "");
				// 标记今天
				if(todayCalendar.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) 
				&& todayCalendar.get(Calendar.MONTH) == calendar.get(Calendar.MONTH)
				&& todayCalendar.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH))
				{
					dayCells[i].setToday(true);
					
				}
				if (day == dateofsetting)
				{
					dayCells[i].setSelected(true);
				}
				
				//是否有事件
				if(eventList != null)
				{
					for(ScheduleEvent se : eventList)
					{
						if(se.getDate().equals(sdf.format(calendar.getTime())))
						{
							dayCells[i].setHasevent(true);
							
						}
					}
				}
				
				
				if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
				{
					dayCells[i].setFontColor(getResources().getColor(R.color.color_red));
				}
				if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
				{
					dayCells[i].setFontColor(getResources().getColor(R.color.color_red));
				}
				

				
				dayCells[i].setYear(calendar.get(Calendar.YEAR));
				dayCells[i].setDay(calendar.get(Calendar.DAY_OF_MONTH));
				dayCells[i].setTimeinmillis(calendar.getTimeInMillis());
				
				
				calendar.add(Calendar.DAY_OF_MONTH, 1);
			}
			// After maxday steps the calendar sits on day 1 of the next month; going back one
			// month restores day 1 of the shown month.
			calendar.add(Calendar.MONTH, -1);
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent e)
	{
		if (e.getAction() == MotionEvent.ACTION_UP)
		{
			
			if (calendarSelectedListenter != null)
			{
				for (DayCell cell : dayCells)
				{
					cell.setSelected(false);
					// Every cell is deselected first; a cell counts as hit only if the point lies
					// in its rectangle and its text is non-null.
					if (cell.isClicked((int) e.getX(), (int) e.getY()) && cell.getText() != null)
					{
						if (curDayCell != null)
						{
							curDayCell.setSelected(false);
							invalidate(curDayCell.getRect().left, curDayCell.getRect().top, curDayCell.getRect().right,
									curDayCell.getRect().bottom);
						}
						cell.setSelected(true);
						invalidate(cell.getRect().left, cell.getRect().top, cell.getRect().right, cell.getRect().bottom);
						curDayCell = cell;
						currentDay = curDayCell.getDay();
						
					}
				}
				
				if(curDayCell != null)
				{
					// If the tap missed every day, the previously selected cell is reported again.
					calendarSelectedListenter.onSelected(curDayCell.getYear(), curDayCell.getTimeinmillis());
				}

			}
		}
		// Returning false leaves the event unconsumed, so long-click handling still runs.
		return false;
	}
	
	public void anycInvalidate()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				postInvalidate();
			}
		}).start();
	}
	
	@Override
	public void onDraw(Canvas canvas)
	{
		
		compute();
		header.drawWeekHeader(canvas, canlendarRect);
		drawDayCells(canvas);
	}
	
	private void drawDayCells(Canvas canvas)
	{
		for (DayCell cell : dayCells)
		{
			cell.drawDay(canvas);
		}
	}
	
	private void compute()
	{
		
		canlendarRect = new Rect(14, 35, getWidth() - 14, getHeight() - 14);
		header.setHeaderRect(canlendarRect);
		dayCellContextRect = header.computeDayCellRect();
		int cellWidth = dayCellContextRect.width() / 7;
		// Seven columns and six rows, with each row trimmed by 3 pixels; a 700-pixel-wide area
		// gives 100-pixel cells.
		int cellHeight = dayCellContextRect.height() / 6 - 3;
		
		int left = dayCellContextRect.left;
		int top = dayCellContextRect.top + 15;
		
		// count is the 1-based column being placed; after the seventh cell it resets, left returns
		// to the start and top drops a row, so cell 7 opens the second row.
		int count = 1;
		
		for (int i = 0, len = dayCells.length; i < len; i++)
		{
			
			Rect rect = new Rect(left, top, left + cellWidth, top + cellHeight);
			if (count % 7 != 0)
			{
				left += cellWidth;
			}
			else
			{
				count = 0;
				left = dayCellContextRect.left;
				top += cellHeight;
			}
			count++;
			
			DayCell dayCell = dayCells[i];
			dayCell.setRect(rect);
			
		}
	}
	
	public CalendarWidget(Context context)
	{
		this(context, null);
	}
	
	public void setCalendarSelectedListenter(OnCalendarSelectedListenter calendarSelectedListenter)
	{
		this.calendarSelectedListenter = calendarSelectedListenter;
	}
}
