/*
 * Holds one mail folder's name, description and three message counts; every field starts as an
 * empty string or zero, so an object that has only been constructed never returns null.
 */
package turbo.mail.entity;

/**
 * Mail folder with its message counters, as kept in message_folder_table.
 */
public class MessageFolder
{
    private String foldername = "";
    private String folderdesc = "";
    /**
     * The three counters are set separately, and nothing here keeps totalmsg equal to newmsg plus
     * readmsg, so a caller that changes one count must update the others itself.
     */
    private int totalmsg = 0;
    private int newmsg = 0;
    private int readmsg = 0;
    
    public String getFoldername()
    {
        return foldername;
    }
    
    public void setFoldername(String foldername)
    {
        this.foldername = foldername;
    }
    
    public String getFolderdesc()
    {
        return folderdesc;
    }
    
    public void setFolderdesc(String folderdesc)
    {
        this.folderdesc = folderdesc;
    }
    
    public int getTotalmsg()
    {
        return totalmsg;
    }
    
    public void setTotalmsg(int totalmsg)
    {
        this.totalmsg = totalmsg;
    }
    
    public int getNewmsg()
    {
        return newmsg;
    }
    
    public void setNewmsg(int newmsg)
    {
        this.newmsg = newmsg;
    }
    
    public int getReadmsg()
    {
        return readmsg;
    }
    
    public void setReadmsg(int readmsg)
    {
        this.readmsg = readmsg;
    }
    
}
