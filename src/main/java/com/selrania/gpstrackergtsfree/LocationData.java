/*
 * Holds one display row of the daily location summary as ready-to-show strings: the formatted date
 * and three count lines, each with its label already prepended by
 * LocationDataFragment.loadLocations.
 */
package com.selrania.gpstrackergtsfree;

public class LocationData {
	/**
	 * Each field is null until its setter runs, and toString then prints null for it.
	 */
	private String date;
	private String total;
	private String sent;
	private String notSent;
	
	// constructors
	public LocationData() {
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getTotal() {
		return total;
	}

	public void setTotal(String total) {
		this.total = total;
	}

	public String getSent() {
		return sent;
	}

	public void setSent(String sent) {
		this.sent = sent;
	}
	
	public String getNotSent() {
		return notSent;
	}

	public void setNotSent(String notSent) {
		this.notSent = notSent;
	}

	public String toString() {
		return "[ date=" + date + ", total=" + total + ", sent=" + sent + ", notsent=" + notSent + "]";
	}

}
