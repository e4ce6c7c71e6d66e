/*
 * Holds the single continue URI that the offer dialog loads; it is set either through the
 * constructor or by Gson from the landing-page JSON.
 */
package com.talrerio.apps.android.coreg;

public final class CoRegLandingPages {

	private String continueURI;

	public CoRegLandingPages(String continueURI) {
		this.setContinueURI(continueURI);
	}

	//used by GSON for deserialization
	public CoRegLandingPages()
	{
		
	}
	
	public String getContinueURI() {
		return continueURI;
	}

	public void setContinueURI(String continueURI) {
		this.continueURI = continueURI;
	}

}
