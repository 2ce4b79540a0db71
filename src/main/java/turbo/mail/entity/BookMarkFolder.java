/*
 * Bookmark folder record whose five string fields mirror the columns of bookmark_folder_table:
 * folder id and name, child-node flag, move flag and pid. Each field starts empty rather than
 * null. The getters and setters pass values through with no checks, so a setter can store null.
 */
package turbo.mail.entity;

public class BookMarkFolder extends BookMarkBase
{
    private String folderid = "";
    private String foldername = "";
    /**
     * Kept as a string, like its text column, rather than as a boolean.
     */
    private String hasChildNodes = "";
    private String moveflag = "";
    private String pid = "";
    
    public String getFolderid()
    {
        return folderid;
    }
    
    public void setFolderid(String folderid)
    {
        this.folderid = folderid;
    }
    
    public String getFoldername()
    {
        return foldername;
    }
    
    public void setFoldername(String foldername)
    {
        this.foldername = foldername;
    }
    
    public String getHasChildNodes()
    {
        return hasChildNodes;
    }
    
    public void setHasChildNodes(String hasChildNodes)
    {
        this.hasChildNodes = hasChildNodes;
    }
    
    public String getMoveflag()
    {
        return moveflag;
    }
    
    public void setMoveflag(String moveflag)
    {
        this.moveflag = moveflag;
    }
    
    public String getPid()
    {
        return pid;
    }
    
    public void setPid(String pid)
    {
        this.pid = pid;
    }
    
}
