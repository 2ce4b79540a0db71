/*
 * Holds one enterprise contact as sixteen string fields, each starting as an empty string, with a
 * getter and setter for each. Setters store the value without checks, so null passed in comes back
 * as null. Related fields are independent: setting name does not change firstname or lastname, and
 * the address parts are not combined into address. The class adds no logic of its own to what it
 * inherits.
 */
package turbo.mail.entity;

/**
 * Enterprise address book contact; fullid is the folder it belongs to.
 */
public class EnterpriseAddress extends AddressBase
{
    private String fullid = "";
    /**
     * Stored separately from fullid; nothing here links the two values.
     */
    private String enterpriseid = "";
    /**
     * Independent of firstname and lastname; this class does not build one from the others.
     */
    private String name = "";
    private String email = "";
    private String firstname = "";
    private String lastname = "";
    /**
     * Phone numbers are kept as strings, so leading zeros and a leading "+" survive unchanged.
     */
    private String mobile = "";
    private String telephone = "";
    /**
     * Kept as text, so codes with letters or leading zeros are stored as given.
     */
    private String postalcode = "";
    private String country = "";
    /**
     * Stored in the stateProvince column of enterpriseaddress_table.
     */
    private String province = "";
    private String city = "";
    private String organization = "";
    private String department = "";
    private String employment = "";
    /**
     * A single free-text field, not built from country, province, city or postalcode.
     */
    private String address = "";
    
    public String getFullid()
    {
        return fullid;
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
    
    public String getEmail()
    {
        return email;
    }
    
    public void setEmail(String email)
    {
        this.email = email;
    }
    
    public String getFirstname()
    {
        return firstname;
    }
    
    public void setFirstname(String firstname)
    {
        this.firstname = firstname;
    }
    
    public String getLastname()
    {
        return lastname;
    }
    
    public void setLastname(String lastname)
    {
        this.lastname = lastname;
    }
    
    public String getMobile()
    {
        return mobile;
    }
    
    public void setMobile(String mobile)
    {
        this.mobile = mobile;
    }
    
    public String getTelephone()
    {
        return telephone;
    }
    
    public void setTelephone(String telephone)
    {
        this.telephone = telephone;
    }
    
    public String getPostalcode()
    {
        return postalcode;
    }
    
    public void setPostalcode(String postalcode)
    {
        this.postalcode = postalcode;
    }
    
    public String getCountry()
    {
        return country;
    }
    
    public void setCountry(String country)
    {
        this.country = country;
    }
    
    public String getProvince()
    {
        return province;
    }
    
    public void setProvince(String province)
    {
        this.province = province;
    }
    
    public String getCity()
    {
        return city;
    }
    
    public void setCity(String city)
    {
        this.city = city;
    }
    
    public String getOrganization()
    {
        return organization;
    }
    
    public void setOrganization(String organization)
    {
        this.organization = organization;
    }
    
    public String getDepartment()
    {
        return department;
    }
    
    public void setDepartment(String department)
    {
        this.department = department;
    }
    
    public String getEmployment()
    {
        return employment;
    }
    
    public void setEmployment(String employment)
    {
        this.employment = employment;
    }
    
    public String getAddress()
    {
        return address;
    }
    
    public void setAddress(String address)
    {
        this.address = address;
    }
    
}
