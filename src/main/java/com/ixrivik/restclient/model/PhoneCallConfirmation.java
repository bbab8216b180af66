/*
 * Carries the answer to the confirmation named by confirmationId, which the constructor fixes. The
 * status starts as DENY until setStatus changes it, and Gson writes it as "allow" or "deny".
 */
package com.ixrivik.restclient.model;

import com.google.gson.annotations.SerializedName;
import com.ixrivik.restclient.validation.Validateable;

import java.io.Serializable;

public class PhoneCallConfirmation implements Serializable, Validateable {

	public enum DialConfirmation {
		@SerializedName("allow") ALLOW,
		
		@SerializedName("deny") DENY
	}
	
	private final String confirmationId;
	private DialConfirmation status = DialConfirmation.DENY;
	

	public PhoneCallConfirmation(String confirmationId) {
		super();
		this.confirmationId = confirmationId;
	}

	
	public String getConfirmationId() {
		return confirmationId;
	}

	public DialConfirmation getStatus() {
		return status;
	}

	public void setStatus(DialConfirmation status) {
		this.status = status;
	}


	@Override
	public String toString() {
		return "PhoneCallConfirmation[confirmationId=" + confirmationId + ", status=" + status + "]";
	}

}
