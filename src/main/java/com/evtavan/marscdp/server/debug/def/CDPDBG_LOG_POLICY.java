package com.evtavan.marscdp.server.debug.def;

/**
 * Debug-side counterpart of CDP_LOG_POLICY with the same three fields.
 */
public class CDPDBG_LOG_POLICY
{
	//Maximum log file size
	public long LogSize;
	//Keeping time of log file
	public int LogKeepTime;
	//The option when log file reaches maximum size
	public int LogFullOption;
}
