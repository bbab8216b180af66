/*
 * An immutable snapshot of which services and call features are available, plus an optional
 * maximum attachment size. The constructor fixes every value, and a matching getter reads each one
 * back. There is no equals or hashCode override, so two instances compare by identity.
 */
package com.ixrivik.restclient.model;

public class Capabilities
{
	/**
	 * Ten flags, each returned unchanged by its is-getter.
	 */
	private final boolean smsServiceAvailable;
	private final boolean videoServiceAvailable;
	private final boolean emailServiceAvailable;
	private final boolean chatServiceAvailable;
	private final boolean calendarServiceAvailable;
	private final boolean queryBuilderServiceAvailable;
	private final boolean reportingServiceAvailable;
	private final boolean espaServiceAvailable;
	private final boolean callThroughEnabled;
	private final boolean pbxCallInitiationEnabled;
	/**
	 * Boxed, so it may be null, and unboxing a null value into an int throws NullPointerException.
	 */
	private final Integer maxAttachmentSize;

	/**
	 * The first ten arguments are all boolean and are taken by position, so swapping two of them
	 * still compiles. Keep call sites in the field order shown.
	 */
	public Capabilities(boolean smsServiceAvailable,
	                    boolean videoServiceAvailable,
	                    boolean emailServiceAvailable,
	                    boolean chatServiceAvailable,
	                    boolean calendarServiceAvailable,
	                    boolean queryBuilderServiceAvailable,
	                    boolean reportingServiceAvailable,
	                    boolean espaServiceAvailable,
	                    boolean callThroughEnabled,
	                    boolean pbxCallInitiationEnabled,
	                    Integer maxAttachmentSize)
	{
		this.smsServiceAvailable = smsServiceAvailable;
		this.videoServiceAvailable = videoServiceAvailable;
		this.emailServiceAvailable = emailServiceAvailable;
		this.chatServiceAvailable = chatServiceAvailable;
		this.calendarServiceAvailable = calendarServiceAvailable;
		this.queryBuilderServiceAvailable = queryBuilderServiceAvailable;
		this.reportingServiceAvailable = reportingServiceAvailable;
		this.espaServiceAvailable = espaServiceAvailable;
		this.callThroughEnabled = callThroughEnabled;
		this.pbxCallInitiationEnabled = pbxCallInitiationEnabled;
		this.maxAttachmentSize = maxAttachmentSize;
	}

	public boolean isSmsServiceAvailable()
	{
		return smsServiceAvailable;
	}

	public boolean isVideoServiceAvailable()
	{
		return videoServiceAvailable;
	}

	public boolean isEmailServiceAvailable()
	{
		return emailServiceAvailable;
	}

	public boolean isChatServiceAvailable()
	{
		return chatServiceAvailable;
	}

	public boolean isCalendarServiceAvailable()
	{
		return calendarServiceAvailable;
	}

	public boolean isQueryBuilderServiceAvailable()
	{
		return queryBuilderServiceAvailable;
	}

	public boolean isReportingServiceAvailable()
	{
		return reportingServiceAvailable;
	}

	public boolean isEspaServiceAvailable()
	{
		return espaServiceAvailable;
	}

	public boolean isCallThroughEnabled()
	{
		return callThroughEnabled;
	}

	public boolean isPbxCallInitiationEnabled()
	{
		return pbxCallInitiationEnabled;
	}

	/**
	 * Returns the stored boxed value as it is, including null.
	 */
	public Integer getMaxAttachmentSize()
	{
		return maxAttachmentSize;
	}

	@Override
	public String toString()
	{
		// maxAttachmentSize is left out of this text, so two instances that print the same may
		// still differ in that limit.
		return "Capabilities{" +
				"smsServiceAvailable=" + smsServiceAvailable +
				", videoServiceAvailable=" + videoServiceAvailable +
				", emailServiceAvailable=" + emailServiceAvailable +
				", chatServiceAvailable=" + chatServiceAvailable +
				", calendarServiceAvailable=" + calendarServiceAvailable +
				", queryBuilderServiceAvailable=" + queryBuilderServiceAvailable +
				", reportingServiceAvailable=" + reportingServiceAvailable +
				", espaServiceAvailable=" + espaServiceAvailable +
				", callThroughEnabled=" + callThroughEnabled +
				", pbxCallInitiationEnabled=" + pbxCallInitiationEnabled +
				'}';
	}
}
