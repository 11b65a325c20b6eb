/*
 * JSON reply shape for the banner request: status, msg and a data block, parsed through Gson in
 * ShowPicActivity.
 */
package com.fentetix.data;

public class SpreadTitleBean {

    public static int VISIBLE=1,INVISIBLE=0;
	public DataBean data;
	public String msg;
	public int status;

	public static class DataBean {

		public String content;
		public String title;
		public int time;
		public String downlink;
		public String picture_xt;
		public String picture_xc;
		public int tc;
		
	}
}
