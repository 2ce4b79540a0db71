/*
 * Holds one net disk folder with value semantics: two instances are equal when all eight string
 * fields match, which lets a comparison with a cached copy find folders that changed. hashCode
 * reads fullid, so changing fullid while the folder is a HashMap key or sits in a HashSet leaves
 * it in the wrong bucket.
 */
package turbo.mail.entity;

/**
 * Net disk folder; parentfullid links it to the folder above, pathtype tells which disk it is on.
 */
public class NetDiskFolder extends NetDiskBase
{
    private String fullid = "";
    private String parentfullid = "";
    private String foldername = "";
    private String fullname = "";
    /**
     * These three flags are strings, so equals compares their exact text; "true" and "1" count as
     * different values.
     */
    private String hasChildNodes = "";
    private String isShared = "";
    private String open = "";
    private String pathtype = "";
    
    /**
     * Equal when every stored column matches, so an unchanged cached folder is not rewritten.
     */
    @Override
    public boolean equals(Object o)
    {
        boolean result = false;
        if (o instanceof NetDiskFolder)
        {
            NetDiskFolder that = (NetDiskFolder)o;
            result = eq(fullid, that.fullid) && eq(parentfullid, that.parentfullid)
                && eq(foldername, that.foldername) && eq(fullname, that.fullname)
                && eq(hasChildNodes, that.hasChildNodes) && eq(isShared, that.isShared)
                && eq(open, that.open) && eq(pathtype, that.pathtype);
        }
        return result;
    }
    
    /**
     * Hashes only fullid, and a null fullid hashes to 0. This still meets the equals contract,
     * because equal folders always share fullid. Two versions of one folder that differ only in
     * name get the same hash but stay unequal.
     */
    @Override
    public int hashCode()
    {
        return fullid == null ? 0 : fullid.hashCode();
    }
    
    /**
     * Null-safe comparison: two nulls match, but null and "" do not, so eq(null, "") is false.
     */
    private static boolean eq(String a, String b)
    {
        return a == null ? b == null : a.equals(b);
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
    
    public String getFoldername()
    {
        return foldername;
    }
    
    public void setFoldername(String foldername)
    {
        this.foldername = foldername;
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
    
    public String getIsShared()
    {
        return isShared;
    }
    
    public void setIsShared(String isShared)
    {
        this.isShared = isShared;
    }
    
    public String getOpen()
    {
        return open;
    }
    
    public void setOpen(String open)
    {
        this.open = open;
    }
    
    public String getPathtype()
    {
        return pathtype;
    }
    
    public void setPathtype(String pathtype)
    {
        this.pathtype = pathtype;
    }
    
}
