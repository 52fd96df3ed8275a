/*
 * Contract for items that hold a node id, a title and a preview image link.
 */
package com.velvavel.beercloud;

public interface ContentType {
	void setNidTitle(int nid, String title);
	int getNid();
	void setPreviewLink(String link);
	String getPreviewLink();
	
}
