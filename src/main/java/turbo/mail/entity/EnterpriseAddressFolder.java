/*
 * Folder node of the enterprise address tree, holding the six values stored in both
 * enterpriseaddressfolder_table and enterprisetreorgfolder_table. fullid identifies the node and
 * parentfullid its parent. It keeps the inherited type field, which stays empty unless set
 * directly, and hasChildNodes is a string, not a boolean. Each field starts empty, and the getters
 * and setters pass values through unchanged.
 */
package turbo.mail.entity;

public class EnterpriseAddressFolder extends AddressBase
{
    private String fullid = "";
    private String parentfullid = "";
    private String enterpriseid = "";
    private String name = "";
    private String hasChildNodes = "";
    private String emailAddress = "";
    
    public String getFullid()
    {
        return fullid;
    }
    
    public String getParentfullid()
    {
        return parentfullid;
    }
    
    public void setParentfullid(String parentfullid)
    {
        this.parentfullid = parentfullid;
    }
    
    public void setFullid(String fullid)
    {
        this.fullid = fullid;
    }
    
    public String getEnterpriseid()
    {
        return enterpriseid;
    }
    
    public void setEnterpriseid(String enterpriseid)
    {
        this.enterpriseid = enterpriseid;
    }
    
    public String getName()
    {
        return name;
    }
    
    public void setName(String name)
    {
        this.name = name;
    }
    
    public String getHasChildNodes()
    {
        return hasChildNodes;
    }
    
    public void setHasChildNodes(String hasChildNodes)
    {
        this.hasChildNodes = hasChildNodes;
    }
    
    public String getEmailAddress()
    {
        return emailAddress;
    }
    
    public void setEmailAddress(String emailAddress)
    {
        this.emailAddress = emailAddress;
    }
    
}
