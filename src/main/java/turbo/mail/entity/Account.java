/*
 * Holds six string fields of a stored login, each starting as an empty string, so a getter returns
 * "" until its setter runs. Setters store whatever they get without checks, so passing null makes
 * the getter return null.
 */
package turbo.mail.entity;

/**
 * Stored login of one user (account_table); uid holds the session id of the login that saved it.
 */
public class Account
{
    private String uid = "";
    /**
     * Kept exactly as given; this class does not encode or transform the password.
     */
    private String pwd = "";
    private String domain = "";
    private String name = "";
    private String department = "";
    /**
     * Kept as plain text; nothing here checks that it forms a valid URL.
     */
    private String serverURL = "";
    
    public String getUid()
    {
        return uid;
    }
    
    public void setUid(String uid)
    {
        this.uid = uid;
    }
    
    public String getPwd()
    {
        return pwd;
    }
    
    public void setPwd(String pwd)
    {
        this.pwd = pwd;
    }
    
    public String getDomain()
    {
        return domain;
    }
    
    public void setDomain(String domain)
    {
        this.domain = domain;
    }
    
    public String getName()
    {
        return name;
    }
    
    public void setName(String name)
    {
        this.name = name;
    }
    
    public String getDepartment()
    {
        return department;
    }
    
    public void setDepartment(String department)
    {
        this.department = department;
    }
    
    public String getServerURL()
    {
        return serverURL;
    }
    
    public void setServerURL(String serverURL)
    {
        this.serverURL = serverURL;
    }
    
}
