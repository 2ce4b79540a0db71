package turbo.mail.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

import turbo.mail.R;

/**
 * Row of weekday names, Sunday first like the day grid, drawn at the top of the calendar; the
 * day cells get the area below it.
 */
public class CalendarHeader
{
	/**
	 * Calendar constants in the order the grid's columns use (CalendarWidget counts from Sunday).
	 */
	private static final int[] WEEK_DAYS = { Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
			Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY };
	
	private Context context = null;
	private Rect headerRect = null;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String[] weekNames = null;
	private int headerHeight = 0;
	
	public CalendarHeader(Context context)
	{
		this.context = context;
		// Short names in the device language, e.g. "Sun" or "周日"; no string resource lists them.
		weekNames = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
		
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
				context.getResources().getDisplayMetrics());
		// 14 sp scaled by the display metrics, so the header height follows the user's font scale.
		paint.setTextSize(textSize);
		paint.setTextAlign(Paint.Align.CENTER);
		Paint.FontMetrics fm = paint.getFontMetrics();
		// Text height plus the same again as padding.
		headerHeight = (int) ((fm.descent - fm.ascent) * 2);
	}
	
	public void setHeaderRect(Rect headerRect)
	{
		this.headerRect = headerRect;
	}
	
	/**
	 * The part of the header rectangle below the weekday row, where the day cells go.
	 */
	public Rect computeDayCellRect()
	{
		// setHeaderRect must be called first, or headerRect is null and this throws.
		return new Rect(headerRect.left, headerRect.top + headerHeight, headerRect.right, headerRect.bottom);
	}
	
	/**
	 * Draws the seven names centred over the seven columns of rect; Saturday and Sunday use the
	 * same red as their day numbers.
	 */
	public void drawWeekHeader(Canvas canvas, Rect rect)
	{
		// Integer division: a 1000 px width gives 142 px columns, leaving 6 px unused on the
		// right.
		int columnWidth = rect.width() / 7;
		Paint.FontMetrics fm = paint.getFontMetrics();
		// ascent is negative, so this puts the text's vertical middle at the middle of the header
		// band.
		float baseline = rect.top + headerHeight / 2f - (fm.ascent + fm.descent) / 2;
		for (int i = 0; i < WEEK_DAYS.length; i++)
		{
			int weekDay = WEEK_DAYS[i];
			if (weekDay == Calendar.SATURDAY || weekDay == Calendar.SUNDAY)
			{
				paint.setColor(context.getResources().getColor(R.color.color_red));
			}
			else
			{
				paint.setColor(Color.BLACK);
			}
			float x = rect.left + columnWidth * i + columnWidth / 2f;
			// getShortWeekdays is indexed by the Calendar constants 1 to 7, with slot 0 unused, so
			// the lookup uses weekDay, not i.
			canvas.drawText(weekNames[weekDay], x, baseline, paint);
		}
	}
}
