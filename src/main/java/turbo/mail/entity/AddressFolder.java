/*
 * Address-book folder record whose eight string fields match the columns of address_folder_table,
 * with fullid and parentfullid linking a folder to its parent. It redeclares type as
 * "addressFolder" instead of setting the inherited field. Code reading type through an AddressBase
 * reference therefore still sees the empty string, while code holding an AddressFolder sees
 * "addressFolder". Every field starts empty rather than null, and the setters store any value
 * unchanged, null included.
 */
package turbo.mail.entity;

public class AddressFolder extends AddressBase
{
    public String type = "addressFolder";
    
    private String curfoldertype = "";
    private String dataType = "";
    private String foldername = "";
    private String foldertype = "";
    private String fullid = "";
    private String parentfullid = "";
    private String fullname = "";
    /**
     * Kept as a string, like the haschildnodes text column, rather than as a boolean.
     */
    private String hasChildNodes = "";
    
    public String getCurfoldertype()
    {
        return curfoldertype;
    }
    
    public void setCurfoldertype(String curfoldertype)
    {
        this.curfoldertype = curfoldertype;
    }
    
    public String getDataType()
    {
        return dataType;
    }
    
    public void setDataType(String dataType)
    {
        this.dataType = dataType;
    }
    
    public String getFoldername()
    {
        return foldername;
    }
    
    public void setFoldername(String foldername)
    {
        this.foldername = foldername;
    }
    
    public String getFoldertype()
    {
        return foldertype;
    }
    
    public void setFoldertype(String foldertype)
    {
        this.foldertype = foldertype;
    }
    
    public String getFullid()
    {
        return fullid;
    }
    
    public void setFullid(String fullid)
    {
        this.fullid = fullid;
    }
    
    public String getParentfullid()
    {
        return parentfullid;
    }
    
    public void setParentfullid(String parentfullid)
    {
        this.parentfullid = parentfullid;
    }
    
    public String getFullname()
    {
        return fullname;
    }
    
    public void setFullname(String fullname)
    {
        this.fullname = fullname;
    }
    
    public String getHasChildNodes()
    {
        return hasChildNodes;
    }
    
    public void setHasChildNodes(String hasChildNodes)
    {
        this.hasChildNodes = hasChildNodes;
    }
    
}
