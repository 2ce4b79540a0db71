/*
 * Holds one note; every field is a string that defaults to empty, including the creation time,
 * which is kept as text rather than as a date type.
 */
package turbo.mail.entity;

/**
 * Note entry; the fields map to the type, createdate and content columns of note_table.
 */
public class Note
{
    private String id = "";
    private String notetype = "";
    /**
     * Nothing parses this string, so its format is whatever the caller sets.
     */
    private String note_createtime = "";
    private String notecontent = "";
    
    public String getId()
    {
        return id;
    }
    
    public void setId(String id)
    {
        this.id = id;
    }
    
    public String getNotetype()
    {
        return notetype;
    }
    
    public void setNotetype(String notetype)
    {
        this.notetype = notetype;
    }
    
    public String getNote_createtime()
    {
        return note_createtime;
    }
    
    public void setNote_createtime(String note_createtime)
    {
        this.note_createtime = note_createtime;
    }
    
    public String getNotecontent()
    {
        return notecontent;
    }
    
    public void setNotecontent(String notecontent)
    {
        this.notecontent = notecontent;
    }
    
}
