package turbo.mail.entity;

/**
 * Marks a day that has schedule entries; month groups the rows, date is yyyy-MM-dd.
 */
public class ScheduleEvent
{
    private String month = "";
    /**
     * The setter does not check the yyyy-MM-dd form, so callers have to supply it that way.
     */
    private String date = "";
    
    public String getMonth()
    {
        return month;
    }
    
    public void setMonth(String month)
    {
        this.month = month;
    }
    
    public String getDate()
    {
        return date;
    }
    
    public void setDate(String date)
    {
        this.date = date;
    }
    
}
