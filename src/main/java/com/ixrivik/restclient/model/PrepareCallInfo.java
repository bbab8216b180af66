/*
 * Holds four call details that are set only through the constructor and read through getters, with
 * no setters. Each field maps to the JSON key of the same name.
 */
package com.ixrivik.restclient.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PrepareCallInfo implements Serializable
{
	@SerializedName("callId") private String callId;
	@SerializedName("phone") private String phone;
	@SerializedName("remoteNumber") private String remoteNumber;
	@SerializedName("remoteAddressable") private String remoteAddressable;
	
	public String getCallId()
	{
		return callId;
	}
	
	public String getPhone()
	{
		return phone;
	}
	
	public String getRemoteNumber()
	{
		return remoteNumber;
	}
	
	public String getRemoteAddressable()
	{
		return remoteAddressable;  
	}	

	public PrepareCallInfo(String callId, String phone, String remoteNumber, String remoteAddressable)
	{
		this.callId = callId;
		this.phone = phone;
		this.remoteNumber = remoteNumber;
		this.remoteAddressable = remoteAddressable;
	}

}
