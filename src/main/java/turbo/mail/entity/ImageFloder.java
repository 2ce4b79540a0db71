package turbo.mail.entity;

/**
 * Picture folder offered by the image picker: its path, first picture and number of pictures.
 */
public class ImageFloder
{
    /**
     * Absolute path; setDir also takes the folder name from its last segment.
     */
    private String dir = "";
    private String firstImagePath = "";
    private int count = 0;
    private String name = "";
    
    public String getDir()
    {
        return dir;
    }
    
    public void setDir(String dir)
    {
        this.dir = dir;
        // Example: "/sdcard/DCIM" gives "DCIM". Without a slash lastIndexOf is -1, so the name is
        // the whole string. A trailing slash leaves it empty, and null throws.
        this.name = dir.substring(dir.lastIndexOf("/") + 1);
    }
    
    public String getFirstImagePath()
    {
        return firstImagePath;
    }
    
    public void setFirstImagePath(String firstImagePath)
    {
        this.firstImagePath = firstImagePath;
    }
    
    public int getCount()
    {
        return count;
    }
    
    public void setCount(int count)
    {
        this.count = count;
    }
    
    public String getName()
    {
        return name;
    }
    
}
