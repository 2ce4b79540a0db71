package turbo.mail.ui;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import turbo.mail.R;

/**
 * One cell of the month grid: the day number inside its rectangle, a filled background when
 * selected, a ring for today and a dot under the number when the day has events. A cell with no
 * text is a blank before the 1st or after the last day and draws nothing.
 */
public class DayCell
{
	/**
	 * A null text marks a blank cell before the 1st or after the last day; drawDay skips it.
	 */
	private String text = null;
	private boolean today = false;
	private boolean selected = false;
	private boolean hasevent = false;
	private int fontColor = Color.BLACK;
	private int year = 0;
	private int day = 0;
	private long timeinmillis = 0;
	private Rect rect = null;
	
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	public DayCell()
	{
		textPaint.setTextAlign(Paint.Align.CENTER);
	}
	
	/**
	 * Makes the cell blank again; setCalendar calls this on all 42 cells before filling the month.
	 */
	public void clearState()
	{
		text = null;
		today = false;
		selected = false;
		hasevent = false;
		fontColor = Color.BLACK;
		year = 0;
		day = 0;
		// rect is left as it was, so the cell keeps its place in the grid and isClicked still
		// works after clearing.
		timeinmillis = 0;
	}
	
	/**
	 * The cell has no Context of its own, so colours come from the widget that owns it; the
	 * number is sized from the cell height, so it follows the widget size.
	 */
	public void drawDay(Canvas canvas)
	{
		// Nothing is drawn before setRect has been called, or while no CalendarWidget instance
		// exists to supply the colours.
		if (text == null || rect == null || CalendarWidget.instance == null)
		{
			return;
		}
		Resources res = CalendarWidget.instance.getResources();
		float cx = rect.exactCenterX();
		float cy = rect.exactCenterY();
		// Half the shorter side less 2 px, so the square mark fits inside a cell that is not
		// square. For example, a 60x48 cell gives radius 22, a 44x44 square.
		float radius = Math.min(rect.width(), rect.height()) / 2f - 2;
		
		if (selected)
		{
			markPaint.setStyle(Paint.Style.FILL);
			markPaint.setColor(res.getColor(R.color.selected_color));
			canvas.drawRoundRect(new RectF(cx - radius, cy - radius, cx + radius, cy + radius), 6, 6, markPaint);
		}
		// Drawn after the selection fill, so a selected today shows the ring over the fill.
		if (today)
		{
			markPaint.setStyle(Paint.Style.STROKE);
			markPaint.setStrokeWidth(3);
			markPaint.setColor(res.getColor(R.color.istoday_color));
			canvas.drawRoundRect(new RectF(cx - radius, cy - radius, cx + radius, cy + radius), 6, 6, markPaint);
		}
		
		// Digits are 40% of the cell height. For example, a 50 px cell gives 20 px text.
		textPaint.setTextSize(rect.height() * 0.4f);
		textPaint.setFakeBoldText(today);
		// White on the selection fill, whatever fontColor says.
		textPaint.setColor(selected ? Color.WHITE : fontColor);
		// Baseline placed so the digits are centred vertically in the cell.
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		float baseline = cy - (fm.ascent + fm.descent) / 2;
		canvas.drawText(text, cx, baseline, textPaint);
		
		if (hasevent)
		{
			markPaint.setStyle(Paint.Style.FILL);
			markPaint.setColor(res.getColor(R.color.color_green));
			// A sixteenth of the cell height, never under 2 px. For example, a 48 px cell gives a
			// 3 px dot.
			float dotRadius = Math.max(rect.height() / 16f, 2);
			// The dot sits 1 px below the lowest point of the digits, so it never overlaps them.
			canvas.drawCircle(cx, baseline + fm.descent + dotRadius + 1, dotRadius, markPaint);
		}
	}
	
	public boolean isClicked(int x, int y)
	{
		// False until setRect has given the cell a rectangle.
		return rect != null && rect.contains(x, y);
	}
	
	public String getText()
	{
		return text;
	}
	
	public void setText(String text)
	{
		this.text = text;
	}
	
	public void setToday(boolean today)
	{
		this.today = today;
	}
	
	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}
	
	public void setHasevent(boolean hasevent)
	{
		this.hasevent = hasevent;
	}
	
	public void setFontColor(int fontColor)
	{
		this.fontColor = fontColor;
	}
	
	public int getYear()
	{
		return year;
	}
	
	public void setYear(int year)
	{
		this.year = year;
	}
	
	public int getDay()
	{
		return day;
	}
	
	public void setDay(int day)
	{
		this.day = day;
	}
	
	public long getTimeinmillis()
	{
		return timeinmillis;
	}
	
	public void setTimeinmillis(long timeinmillis)
	{
		this.timeinmillis = timeinmillis;
	}
	
	public Rect getRect()
	{
		return rect;
	}
	
	public void setRect(Rect rect)
	{
		this.rect = rect;
	}
}
