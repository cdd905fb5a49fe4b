/*
 * Wraps a connected flag and renders it as an XML label. Any two ConnectionState objects count as
 * equal and similar whatever their flags, so comparisons never tell a connected state from a
 * disconnected one.
 */
package com.ralnevan.android.sdk;

class ConnectionState implements Comparer.Similar, Labeled 
{
	private Boolean connected = false;
	
	public Boolean getConnected() 
	{ 
		return connected; 
	}
	
	public void setConnected(Boolean connected) 
	{ 
		this.connected = connected; 
	}
	
	private boolean isSimilarTo(final ConnectionState other) 
	{
		return true;
	}
	
	private boolean isEqualTo(final ConnectionState other) 
	{
		return true;
	}
	
	@Override
	public String getLabel() 
	{
		// Only a true flag produces a connected element; false gives an empty label.
		return this.connected ? LocationData.xmlElement("connected", this.connected) : "";
	}

	@Override
	public boolean equals(Object obj) 
	{
		if (this == obj)
		{
			return true;
		}

		if (!(obj instanceof ConnectionState))
		{
			return false;
		}

		return isEqualTo((ConnectionState)obj);
	}	
	
   @Override
   public boolean isSimilar(Object obj) 
   {
		if (this == obj)
		{
			return true;
		}

		if (!(obj instanceof ConnectionState))
		{
			return false;
		}

		return isSimilarTo((ConnectionState)obj);		
   }
}
