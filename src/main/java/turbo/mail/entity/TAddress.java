/*
 * Holds one address book contact: ids, several name and email forms, organisation details, and
 * postal and phone fields. All are strings that default to empty and are set one at a time, with
 * no setter deriving one field from another.
 */
package turbo.mail.entity;

/**
 * Personal address book contact (address_table).
 */
public class TAddress extends AddressBase
{
    private String id = "";
    /**
     * fullid and parentfullid are independent strings; nothing here checks that parentfullid names
     * an existing entry.
     */
    private String fullid = "";
    /**
     * The combined address-and-name text is its own field. setEmailAddress and setName do not
     * rebuild it, so a caller that changes either must set this one too.
     */
    private String emailAddressAndName = "";
    private String emailAddress = "";
    private String name = "";
    /**
     * jid is stored as given, with no format check.
     */
    private String jid = "";
    /**
     * First and last name are separate from name, and none of the three is built from the others.
     */
    private String firstName = "";
    private String lastName = "";
    /**
     * organization, department and employment are three separate free-text fields.
     */
    private String organization = "";
    private String department = "";
    private String address = "";
    private String city = "";
    /**
     * Postal code and phone numbers stay strings, so leading zeros and a "+" prefix are kept.
     */
    private String postalcode = "";
    private String telephone = "";
    private String mobile = "";
    /**
     * The region fields are free text, and their values are not checked.
     */
    private String stateProvince = "";
    private String country = "";
    private String employment = "";
    private String parentfullid = "";
    /**
     * addresstype is plain text, and its values are not restricted here.
     */
    private String addresstype = "";
    
    public String getId()
    {
        return id;
    }
    
    public void setId(String id)
    {
        this.id = id;
    }
    
    public String getFullid()
    {
        return fullid;
    }
    
    public void setFullid(String fullid)
    {
        this.fullid = fullid;
    }
    
    public String getEmailAddressAndName()
    {
        return emailAddressAndName;
    }
    
    public void setEmailAddressAndName(String emailAddressAndName)
    {
        this.emailAddressAndName = emailAddressAndName;
    }
    
    public String getEmailAddress()
    {
        return emailAddress;
    }
    
    public void setEmailAddress(String emailAddress)
    {
        this.emailAddress = emailAddress;
    }
    
    public String getName()
    {
        return name;
    }
    
    public void setName(String name)
    {
        this.name = name;
    }
    
    public String getJid()
    {
        return jid;
    }
    
    public void setJid(String jid)
    {
        this.jid = jid;
    }
    
    public String getFirstName()
    {
        return firstName;
    }
    
    public void setFirstName(String firstName)
    {
        this.firstName = firstName;
    }
    
    public String getLastName()
    {
        return lastName;
    }
    
    public void setLastName(String lastName)
    {
        this.lastName = lastName;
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
    
    public String getAddress()
    {
        return address;
    }
    
    public void setAddress(String address)
    {
        this.address = address;
    }
    
    public String getCity()
    {
        return city;
    }
    
    public void setCity(String city)
    {
        this.city = city;
    }
    
    public String getPostalcode()
    {
        return postalcode;
    }
    
    public void setPostalcode(String postalcode)
    {
        this.postalcode = postalcode;
    }
    
    public String getTelephone()
    {
        return telephone;
    }
    
    public void setTelephone(String telephone)
    {
        this.telephone = telephone;
    }
    
    public String getMobile()
    {
        return mobile;
    }
    
    public void setMobile(String mobile)
    {
        this.mobile = mobile;
    }
    
    public String getStateProvince()
    {
        return stateProvince;
    }
    
    public void setStateProvince(String stateProvince)
    {
        this.stateProvince = stateProvince;
    }
    
    public String getCountry()
    {
        return country;
    }
    
    public void setCountry(String country)
    {
        this.country = country;
    }
    
    public String getEmployment()
    {
        return employment;
    }
    
    public void setEmployment(String employment)
    {
        this.employment = employment;
    }
    
    public String getParentfullid()
    {
        return parentfullid;
    }
    
    public void setParentfullid(String parentfullid)
    {
        this.parentfullid = parentfullid;
    }
    
    public String getAddresstype()
    {
        return addresstype;
    }
    
    public void setAddresstype(String addresstype)
    {
        this.addresstype = addresstype;
    }
    
}
