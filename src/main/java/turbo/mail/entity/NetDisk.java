/*
 * Holds one net disk file, filled field by field through setters. It extends NetDiskBase, so files
 * and NetDiskFolder entries can share one list typed by the parent class.
 */
package turbo.mail.entity;

/**
 * File on the net disk; curpath is the folder it lies in and openUrl the path to fetch it.
 */
public class NetDisk extends NetDiskBase
{
    private String id = "";
    private String name = "";
    /**
     * curpathname and curpath are separate fields whose setters do not touch each other, so moving
     * a file means setting both.
     */
    private String curpathname = "";
    private String curpath = "";
    private String desc = "";
    /**
     * The size is text, not a number, so sorting or summing files means parsing it first, and the
     * empty default will not parse.
     */
    private String length = "";
    private String modifytime = "";
    private String netdisktype = "";
    /**
     * Starts empty, so a file whose url was never set gives "" rather than null.
     */
    private String openUrl = "";
    /**
     * The share flag is also text, and its values are not checked here.
     */
    private String share = "";
    
    public String getId()
    {
        return id;
    }
    
    public void setId(String id)
    {
        this.id = id;
    }
    
    public String getName()
    {
        return name;
    }
    
    public void setName(String name)
    {
        this.name = name;
    }
    
    public String getCurpathname()
    {
        return curpathname;
    }
    
    public void setCurpathname(String curpathname)
    {
        this.curpathname = curpathname;
    }
    
    public String getCurpath()
    {
        return curpath;
    }
    
    public void setCurpath(String curpath)
    {
        this.curpath = curpath;
    }
    
    public String getDesc()
    {
        return desc;
    }
    
    public void setDesc(String desc)
    {
        this.desc = desc;
    }
    
    public String getLength()
    {
        return length;
    }
    
    public void setLength(String length)
    {
        this.length = length;
    }
    
    public String getModifytime()
    {
        return modifytime;
    }
    
    public void setModifytime(String modifytime)
    {
        this.modifytime = modifytime;
    }
    
    public String getNetdisktype()
    {
        return netdisktype;
    }
    
    public void setNetdisktype(String netdisktype)
    {
        this.netdisktype = netdisktype;
    }
    
    public String getOpenUrl()
    {
        return openUrl;
    }
    
    public void setOpenUrl(String openUrl)
    {
        this.openUrl = openUrl;
    }
    
    public String getShare()
    {
        return share;
    }
    
    public void setShare(String share)
    {
        this.share = share;
    }
    
}
