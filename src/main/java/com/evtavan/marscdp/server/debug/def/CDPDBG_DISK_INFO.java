/*
 * Public-field record for one disk, tied to its group through DiskGroupGuid.
 */
package com.evtavan.marscdp.server.debug.def;

public class CDPDBG_DISK_INFO
{
    public String DiskGuid;
    public long DiskID;
    public String DiskName;
    public String DiskFileName;
    public long DiskSize;
    public String DiskGroupGuid;
}
