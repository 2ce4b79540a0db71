package turbo.mail.entity;

/**
 * Common parent type for net disk list entries.
 */
public class NetDiskBase
{
    /**
     * Holds no state; all fields live in NetDisk and NetDiskFolder.
     */
    public NetDiskBase()
    {
    }
}
