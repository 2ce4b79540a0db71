/*
 * Receives the year and time in milliseconds of a chosen calendar day.
 */
package turbo.mail.ui;

public interface OnCalendarSelectedListenter
{
	public void onSelected(int year,long timeInMillis);
}
