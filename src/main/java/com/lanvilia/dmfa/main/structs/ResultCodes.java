package com.lanvilia.dmfa.main.structs;

/**
 * Consecutive codes starting at 10001. Each value must stay distinct so that one returned result
 * cannot be mistaken for another. A new code should take 10012.
 */
public class ResultCodes
{
	public final static int FILECHOOSER_RESULTCODE 		= 10001;
	public final static int LINKSHARE_RESULTCODE 		= 10002;
	public final static int OPENWITH_RESULTCODE			= 10003;
	public final static int DOWNLOADDIALOG_RESULTCODE 	= 10004;
	public final static int SPEECHSEARCH_RESULTCODE 	= 10005;
	public final static int FOLDERPICK_RESULTCODE 		= 10006;
	public final static int VIDEOPLAYBACK_RESULTCODE 	= 10007;
    public final static int SETIMAGE_RESULTCODE         = 10008;
    public final static int SHAREFILE_RESULTCODE        = 10009;
    public final static int OPTIONS_RESULTCODE          = 10010;
    public final static int GOOGLEPLAY_RESULTCODE       = 10011;
}
