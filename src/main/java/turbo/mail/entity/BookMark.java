/*
 * Holds five string fields of a bookmark with plain getters and setters, each starting as "" and
 * stored by the setters without checks. The class adds no logic of its own to what it inherits.
 */
package turbo.mail.entity;

/**
 * Bookmark inside a bookmark folder; content holds the url.
 */
public class BookMark extends BookMarkBase
{
    private String id = "";
    /**
     * Holds the id of the containing folder as text; nothing here checks that such a folder
     * exists.
     */
    private String folderid = "";
    private String name = "";
    /**
     * Kept as text; nothing in this class parses it as a date.
     */
    private String createdate = "";
    private String content = "";
    
    public String getId()
    {
        return id;
    }
    
    public void setId(String id)
    {
        this.id = id;
    }
    
    public String getFolderid()
    {
        return folderid;
    }
    
    public void setFolderid(String folderid)
    {
        this.folderid = folderid;
    }
    
    public String getName()
    {
        return name;
    }
    
    public void setName(String name)
    {
        this.name = name;
    }
    
    public String getCreatedate()
    {
        return createdate;
    }
    
    public void setCreatedate(String createdate)
    {
        this.createdate = createdate;
    }
    
    public String getContent()
    {
        return content;
    }
    
    public void setContent(String content)
    {
        this.content = content;
    }
    
}
