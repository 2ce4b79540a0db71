/*
 * Holds one bulletin as twenty-two string fields, each starting as an empty string, with a getter
 * and setter for each. Setters store the value without checks, so a null passed in comes back as
 * null. Paired fields such as a raw value and its display form are stored separately, and setting
 * one never changes the other.
 */
package turbo.mail.entity;

/**
 * Bulletin entry, fields in the column order of bulletin_table.
 */
public class Bulletin
{
    private String id = "";
    private String subject = "";
    private String subtitle = "";
    private String createdate = "";
    /**
     * Separate from createdate; updating one leaves the other as it was.
     */
    private String createdatelong = "";
    private String filesize = "";
    /**
     * Separate from filesize; nothing here derives one from the other.
     */
    private String filesizeshow = "";
    private String attach = "";
    /**
     * Flags are kept as strings, so callers compare text rather than booleans.
     */
    private String isNew = "";
    private String istop = "";
    private String publisher = "";
    private String publishtime = "";
    /**
     * Kept as text, so callers must parse it before counting or sorting numerically.
     */
    private String readnum = "";
    private String sender = "";
    private String subtype = "";
    /**
     * Stored independently of subtype; nothing here keeps the code and its name in step.
     */
    private String subtypename = "";
    private String type = "";
    /**
     * Stored independently of type; setting type does not refresh this text.
     */
    private String typeStr = "";
    /**
     * One string for all attachments; any list structure is encoded by whoever sets it.
     */
    private String attachlist = "";
    /**
     * Holds the full bulletin body as a single string of any length.
     */
    private String content = "";
    private String modifytime = "";
    /**
     * Kept as text, separate from istop and modifytime.
     */
    private String toptime = "";
    
    public String getId()
    {
        return id;
    }
    
    public void setId(String id)
    {
        this.id = id;
    }
    
    public String getSubject()
    {
        return subject;
    }
    
    public void setSubject(String subject)
    {
        this.subject = subject;
    }
    
    public String getSubtitle()
    {
        return subtitle;
    }
    
    public void setSubtitle(String subtitle)
    {
        this.subtitle = subtitle;
    }
    
    public String getCreatedate()
    {
        return createdate;
    }
    
    public void setCreatedate(String createdate)
    {
        this.createdate = createdate;
    }
    
    public String getCreatedatelong()
    {
        return createdatelong;
    }
    
    public void setCreatedatelong(String createdatelong)
    {
        this.createdatelong = createdatelong;
    }
    
    public String getFilesize()
    {
        return filesize;
    }
    
    public void setFilesize(String filesize)
    {
        this.filesize = filesize;
    }
    
    public String getFilesizeshow()
    {
        return filesizeshow;
    }
    
    public void setFilesizeshow(String filesizeshow)
    {
        this.filesizeshow = filesizeshow;
    }
    
    public String getAttach()
    {
        return attach;
    }
    
    public void setAttach(String attach)
    {
        this.attach = attach;
    }
    
    public String getIsNew()
    {
        return isNew;
    }
    
    public void setIsNew(String isNew)
    {
        this.isNew = isNew;
    }
    
    public String getIstop()
    {
        return istop;
    }
    
    public void setIstop(String istop)
    {
        this.istop = istop;
    }
    
    public String getPublisher()
    {
        return publisher;
    }
    
    public void setPublisher(String publisher)
    {
        this.publisher = publisher;
    }
    
    public String getPublishtime()
    {
        return publishtime;
    }
    
    public void setPublishtime(String publishtime)
    {
        this.publishtime = publishtime;
    }
    
    public String getReadnum()
    {
        return readnum;
    }
    
    public void setReadnum(String readnum)
    {
        this.readnum = readnum;
    }
    
    public String getSender()
    {
        return sender;
    }
    
    public void setSender(String sender)
    {
        this.sender = sender;
    }
    
    public String getSubtype()
    {
        return subtype;
    }
    
    public void setSubtype(String subtype)
    {
        this.subtype = subtype;
    }
    
    public String getSubtypename()
    {
        return subtypename;
    }
    
    public void setSubtypename(String subtypename)
    {
        this.subtypename = subtypename;
    }
    
    public String getType()
    {
        return type;
    }
    
    public void setType(String type)
    {
        this.type = type;
    }
    
    public String getTypeStr()
    {
        return typeStr;
    }
    
    public void setTypeStr(String typeStr)
    {
        this.typeStr = typeStr;
    }
    
    public String getAttachlist()
    {
        return attachlist;
    }
    
    public void setAttachlist(String attachlist)
    {
        this.attachlist = attachlist;
    }
    
    public String getContent()
    {
        return content;
    }
    
    public void setContent(String content)
    {
        this.content = content;
    }
    
    public String getModifytime()
    {
        return modifytime;
    }
    
    public void setModifytime(String modifytime)
    {
        this.modifytime = modifytime;
    }
    
    public String getToptime()
    {
        return toptime;
    }
    
    public void setToptime(String toptime)
    {
        this.toptime = toptime;
    }
    
}
