/*
 * Holds one calendar entry: its time span, text, reminder settings, and creator, owner and sharing
 * details. Fields are set one at a time through setters, and nothing here checks them against each
 * other.
 */
package turbo.mail.entity;

/**
 * Schedule entry (schedule_table); start and end are times in milliseconds.
 */
public class Schedule
{
    private String id = "";
    /**
     * Both times default to 0, so an entry whose times were never set reads as zero, and no setter
     * keeps endTime at or after startTime.
     */
    private long startTime = 0L;
    private long endTime = 0L;
    /**
     * Kept in the createdate column, which the day lookup of the calendar matches.
     */
    private String createtime = "";
    /**
     * Subject, place and content default to "", so a view can show them without null checks.
     */
    private String subject = "";
    private String place = "";
    private String content = "";
    /**
     * The reminder is split between this text type and the int notifyTime; this class does not fix
     * how notifyTime is counted.
     */
    private String notifyType = "";
    /**
     * Both ints default to 0, so an unset repeat type and an unset reminder time both read as 0.
     */
    private int repeatType = 0;
    private int notifyTime = 0;
    /**
     * The start hour is a separate string and is not derived from startTime, so changing startTime
     * leaves it unchanged unless it is set again.
     */
    private String startHour = "";
    /**
     * Stored as 1 or 0.
     */
    private boolean isCreator = false;
    /**
     * Creator and owner each have a flag and a name. The flag setters do not touch the creator or
     * owner strings, so a caller must set each pair to keep it consistent.
     */
    private boolean isOwner = false;
    /**
     * Rights are held as one free-text string that nothing here parses.
     */
    private String rightDetail = "";
    private String creator = "";
    private String owner = "";
    /**
     * eventId is independent of id, and both default to empty.
     */
    private String eventId = "";
    /**
     * share and shareUserName are plain strings, set separately.
     */
    private String share = "";
    private String shareUserName = "";
    
    public String getId()
    {
        return id;
    }
    
    public void setId(String id)
    {
        this.id = id;
    }
    
    public long getStartTime()
    {
        return startTime;
    }
    
    public void setStartTime(long startTime)
    {
        this.startTime = startTime;
    }
    
    public long getEndTime()
    {
        return endTime;
    }
    
    public void setEndTime(long endTime)
    {
        this.endTime = endTime;
    }
    
    public String getCreatetime()
    {
        return createtime;
    }
    
    public void setCreatetime(String createtime)
    {
        this.createtime = createtime;
    }
    
    public String getSubject()
    {
        return subject;
    }
    
    public void setSubject(String subject)
    {
        this.subject = subject;
    }
    
    public String getPlace()
    {
        return place;
    }
    
    public void setPlace(String place)
    {
        this.place = place;
    }
    
    public String getContent()
    {
        return content;
    }
    
    public void setContent(String content)
    {
        this.content = content;
    }
    
    public String getNotifyType()
    {
        return notifyType;
    }
    
    public void setNotifyType(String notifyType)
    {
        this.notifyType = notifyType;
    }
    
    public int getRepeatType()
    {
        return repeatType;
    }
    
    public void setRepeatType(int repeatType)
    {
        this.repeatType = repeatType;
    }
    
    public int getNotifyTime()
    {
        return notifyTime;
    }
    
    public void setNotifyTime(int notifyTime)
    {
        this.notifyTime = notifyTime;
    }
    
    public String getStartHour()
    {
        return startHour;
    }
    
    public void setStartHour(String startHour)
    {
        this.startHour = startHour;
    }
    
    public boolean isCreator()
    {
        return isCreator;
    }
    
    public void setIsCreator(boolean isCreator)
    {
        this.isCreator = isCreator;
    }
    
    public boolean isOwner()
    {
        return isOwner;
    }
    
    public void setIsOwner(boolean isOwner)
    {
        this.isOwner = isOwner;
    }
    
    public String getRightDetail()
    {
        return rightDetail;
    }
    
    public void setRightDetail(String rightDetail)
    {
        this.rightDetail = rightDetail;
    }
    
    public String getCreator()
    {
        return creator;
    }
    
    public void setCreator(String creator)
    {
        this.creator = creator;
    }
    
    public String getOwner()
    {
        return owner;
    }
    
    public void setOwner(String owner)
    {
        this.owner = owner;
    }
    
    public String getEventId()
    {
        return eventId;
    }
    
    public void setEventId(String eventId)
    {
        this.eventId = eventId;
    }
    
    public String getShare()
    {
        return share;
    }
    
    public void setShare(String share)
    {
        this.share = share;
    }
    
    public String getShareUserName()
    {
        return shareUserName;
    }
    
    public void setShareUserName(String shareUserName)
    {
        this.shareUserName = shareUserName;
    }
    
}
