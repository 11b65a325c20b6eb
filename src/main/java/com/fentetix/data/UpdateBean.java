/*
 * JSON reply shape with status, msg and an update data block.
 */
package com.fentetix.data;

public class UpdateBean {

	public DataBean data;
	public String msg;
	public int status;

	public static class DataBean {

		public String number;
		public String name;
		public String downlink;
	}
}
