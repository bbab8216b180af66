/*
 * Checks an IxrivikConnectParameters object field by field and throws a ValidationException, typed
 * by the nested enum, at the first failure. It also normalises the web host in place by stripping
 * an http or https scheme prefix, so an object that passes may come back changed. The host is then
 * screened for a few characters and test-parsed as an https URL with OkHttp.
 */
package com.ixrivik.restclient.validation;

import com.ixrivik.restclient.IxrivikConnectParameters;

import okhttp3.Request;

import static com.ixrivik.restclient.validation.IxrivikConnectParametersValidator.IxrivikConnectParametersValidationErrorType.*;

public class IxrivikConnectParametersValidator extends Validator<IxrivikConnectParameters> {

	/**
	 * NULL_WEB_HOST also covers an empty host. INVALID_WEB_HOST is raised both by the character
	 * screen and by the URL parse.
	 */
	public enum IxrivikConnectParametersValidationErrorType implements ValidationException.ValidationErrorType {
		INVALID_TENANT,
		NULL_WEB_HOST,
		INVALID_PORT,
		NULL_DATABASE,
		NULL_IXRIVIK_HOST,
		INVALID_CONNECT_TIMEOUT,
		INVALID_SOCKET_TIMEOUT,
		INVALID_WEB_HOST
	}

	@Override
	protected void validateObject(IxrivikConnectParameters ixrivikConnectParameters) throws ValidationException {
		ValidatorHelper.validateStringNotNullOrEmpty(ixrivikConnectParameters.getTenant(),
				INVALID_TENANT);
		ValidatorHelper.validateStringNotNullOrEmpty(ixrivikConnectParameters.getWebHost(), NULL_WEB_HOST);
		validatePort(ixrivikConnectParameters.getWebPort());
		ValidatorHelper.validateNotNull(ixrivikConnectParameters.getDatabase(), NULL_DATABASE);
		ValidatorHelper.validateNotNull(ixrivikConnectParameters.getIxrivikHost(), NULL_IXRIVIK_HOST);
		ValidatorHelper.validateIntegerMinimum(ixrivikConnectParameters.getConnectTimeout(), 1,
				INVALID_CONNECT_TIMEOUT);
		ValidatorHelper.validateIntegerMinimum(ixrivikConnectParameters.getSocketTimeout(), 1,
				INVALID_SOCKET_TIMEOUT);

		String host = ixrivikConnectParameters.getWebHost();
		if (host.contains("https://")) {
			ixrivikConnectParameters.setWebHost(host.replace("https://", ""));
		} else if (host.contains("http://")) {
			ixrivikConnectParameters.setWebHost(host.replace("http://", ""));
		}
		// Hosts containing these characters are rejected before any URL is built, with the
		// host in the message.
		if (ixrivikConnectParameters.getWebHost().contains("<") ||
				ixrivikConnectParameters.getWebHost().contains(">") ||
				ixrivikConnectParameters.getWebHost().contains("%") ||
				ixrivikConnectParameters.getWebHost().contains("#") ||
				ixrivikConnectParameters.getWebHost().contains("/")) {
			throw new ValidationException(INVALID_WEB_HOST, "host=" + ixrivikConnectParameters.getWebHost());
		}
		try {
			//We only need to check if an https URL can be created
			String baseUrl = "https://" + ixrivikConnectParameters.getWebHost();
			// OkHttp's url(String) throws IllegalArgumentException on a URL it cannot parse; the
			// builder itself is discarded.
			new Request.Builder().url(baseUrl);
		} catch (Exception e) {
			throw new ValidationException(INVALID_WEB_HOST, "host=" + ixrivikConnectParameters.getWebHost());
		}
	}

	private void validatePort(int port) throws ValidationException {
		// Port 0 is accepted and skips the range check; any other value must be within 1 to 65535
		// inclusive.
		if (port != 0) {
			ValidatorHelper.validateNumberInRangeIncluding(port, 1, 65535, INVALID_PORT);
		}
	}
}
