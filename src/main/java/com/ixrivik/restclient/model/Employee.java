/*
 * Models an employment record that links a name, job title and start and end date strings to an
 * Organisation, serialized by Gson under the keys in JsonKey. Every constructor chains to the
 * six-argument one, which hands the oid and the Employee object type to the relation base class;
 * forward() returns the organisation as the relation's target. Phone and email lookups merge the
 * employee's own telecom addresses with the organisation's, each filtered by TelecomHelper.
 * Equality and hashing cover the base class plus name, title, dates, organisation and telecom
 * addresses, but not orderNumber or departmentName.
 */
package com.ixrivik.restclient.model;

import com.google.gson.annotations.SerializedName;
import com.ixrivik.restclient.core.Conversions;
import com.ixrivik.restclient.interfaces.ITelecomAddressable;
import com.ixrivik.restclient.util.AddressTypeFilter;
import com.ixrivik.restclient.util.Objects;
import com.ixrivik.restclient.util.TelecomHelper;
import com.ixrivik.restclient.validation.Validateable;

import java.util.ArrayList;
import java.util.List;

/**
 * A Ixrivik employee.
 */
public class Employee extends IxrivikRelation<Organisation> implements ITelecomAddressable, Validateable {

	public static final String DEFAULT_COMMON_NAME = "";
	public static final String DEFAULT_JOB_TITLE = "";
	/**
	 * One Organisation instance is created once and shared by every Employee built with the
	 * no-argument constructor or given null through setOrganisation; Organisation has setters, so
	 * changing it through one employee changes it for all of them.
	 */
	public static final Organisation DEFAULT_ORGANISATION = Organisation.getDefault();
	/**
	 * Dates are kept as raw strings, with null meaning not set; nothing here parses them.
	 */
	public static final String DEFAULT_START_DATE = null;
	public static final String DEFAULT_END_DATE = null;

	public class JsonKey {
		/** String */
		public static final String COMMON_NAME = "commonName";
		/** String */
		public static final String JOB_TITLE = "jobTitle";
		/** String */
		public static final String START_DATE = "startDate";
		/** String */
		public static final String END_DATE = "endDate";
		/** Organisation */
		public static final String ORGANISATION = "organisation";
		/** String */
		public static final String DEPARTMENT_NAME = "departmentName";
		/** The user defined ordering number. */
		public static final String ORDER_NUMBER = "orderNumber";
		/** Array of TelecomAddress */
		public static final String TELECOM_ADDRESSES = "telecomAddresses";
	}

	@SerializedName(JsonKey.COMMON_NAME)
	private String commonName = DEFAULT_COMMON_NAME;

	@SerializedName(JsonKey.JOB_TITLE)
	private String jobTitle = DEFAULT_JOB_TITLE;

	@SerializedName(JsonKey.START_DATE)
	private String startDate = DEFAULT_START_DATE;

	@SerializedName(JsonKey.END_DATE)
	private String endDate = DEFAULT_END_DATE;

	@SerializedName(JsonKey.ORGANISATION)
	private Organisation organisation = DEFAULT_ORGANISATION;

	/**
	 * Defaults to 0. Neither this field nor departmentName (null by default) is set by any
	 * constructor or compared in equals and hashCode.
	 */
	@SerializedName(JsonKey.ORDER_NUMBER)
	private int orderNumber;

	@SerializedName(JsonKey.DEPARTMENT_NAME)
	private String departmentName;

	@SerializedName(JsonKey.TELECOM_ADDRESSES)
	private List<TelecomAddress> telecomAddresses = new ArrayList<TelecomAddress>();

	public Employee() {
		this(DEFAULT_ORGANISATION);
	}

	public Employee(Organisation organisation) {
		this(DEFAULT_OID, organisation, DEFAULT_COMMON_NAME);
	}

	public Employee(String oid, Organisation organisation, String commonName) {
		this(oid, organisation, commonName, DEFAULT_JOB_TITLE, DEFAULT_START_DATE, DEFAULT_END_DATE);
	}

	/**
	 * The organisation is stored as passed, without the null-to-default substitution that
	 * setOrganisation applies, so a null given here stays null; the null checks in the
	 * organisation helpers below handle that case.
	 */
	public Employee(String oid, Organisation organisation, String commonName, String jobTitle, String startDate, String endDate) {
		super(oid, IxrivikObjectType.Employee);
		this.commonName = commonName;
		this.jobTitle = jobTitle;
		this.startDate = startDate;
		this.endDate = endDate;
		this.organisation = organisation;
	}

	@Override
	public Organisation forward() {
		return organisation;
	}

	@Override
	public String label() {
		return getCommonName();
	}

	public String getCommonName() {
		return commonName;
	}

	public void setCommonName(String commonName) {
		this.commonName = commonName;
	}

	public String getJobTitle() {
		return jobTitle;
	}

	public void setJobTitle(String jobTitle) {
		this.jobTitle = jobTitle;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public Organisation getOrganisation() {
		return organisation;
	}

	public void setOrganisation(Organisation organisation) {
		// Null is replaced by the shared DEFAULT_ORGANISATION, so after this setter
		// getOrganisation does not return null.
		this.organisation = Conversions.nullToDefault(organisation, DEFAULT_ORGANISATION);
	}

	public boolean hasOrganisation() {
		// The default organisation counts as no organisation. isDefault compares by value, not
		// identity, so an organisation equal to a freshly built default also counts as absent.
		return (organisation != null) ? !organisation.isDefault() : false;
	}

	public int getOrderNumber() {
		return orderNumber;
	}

	public void setOrderNumber(int orderNumber) {
		this.orderNumber = orderNumber;
	}

	public String getDepartmentName() {
		return departmentName;
	}

	public void setDepartmentName(String departmentName) {
		this.departmentName = departmentName;
	}

	@Override
	public List<TelecomAddress> getTelecomAddresses() {
		return telecomAddresses;
	}

	@Override
	public void setTelecomAddresses(List<TelecomAddress> telecomAddresses) {
		// The list is stored by reference, so later calls to addTelecomAddress write into the
		// caller's list; a null list here makes those calls throw NullPointerException.
		this.telecomAddresses = telecomAddresses;
	}

	@Override
	public void addTelecomAddress(TelecomAddress address) {
		getTelecomAddresses().add(address);
	}

	public boolean hasEmploymentEnded() {
		// Only presence is tested: null or "" gives false, and any non-empty string, such as "x",
		// gives true, whatever its content.
		return getEndDate() != null && !getEndDate().isEmpty();
	}

	public DeliveryAddress getOrganisationAddress() {
		DeliveryAddress organisationAddress = null;
		if (organisation != null) {
			// The organisation's first delivery address stands in as its address; the result is
			// null when there is no organisation or its address list is empty.
			organisationAddress = organisation.getAddresses().isEmpty() ? null : organisation.getAddresses().get(0);
		}
		return organisationAddress;
	}

	public List<TelecomAddress> getBusinessPhoneNumbers() {
		// Employee-specific numbers come first, then the organisation's; duplicates are not
		// removed, so a number held in both lists appears twice.
		List<TelecomAddress> businessPhoneNumbers = new ArrayList<>();
		businessPhoneNumbers.addAll(getEmploymentPhoneNumbers());
		businessPhoneNumbers.addAll(getOrganisationPhoneNumbers());
		return businessPhoneNumbers;
	}

	public List<TelecomAddress> getEmploymentPhoneNumbers() {
		return TelecomHelper.filterTelecom(telecomAddresses, AddressTypeFilter.phone);
	}

	public List<TelecomAddress> getOrganisationPhoneNumbers() {
		return getOrganisationAddressesOfType(AddressTypeFilter.phone);
	}

	public List<TelecomAddress> getBusinessEmailAddresses() {
		List<TelecomAddress> emailAddresses = new ArrayList<TelecomAddress>();
		emailAddresses.addAll(getEmploymentEmailAddresses());
		emailAddresses.addAll(getOrganisationEmailAddresses());
		return emailAddresses;
	}

	public List<TelecomAddress> getEmploymentEmailAddresses() {
		return TelecomHelper.filterTelecom(telecomAddresses, AddressTypeFilter.email);
	}

	public List<TelecomAddress> getOrganisationEmailAddresses() {
		return getOrganisationAddressesOfType(AddressTypeFilter.email);
	}

	protected List<TelecomAddress> getOrganisationAddressesOfType(AddressTypeFilter type) {
		// Returns a new empty list rather than null when there is no organisation, so the addAll
		// calls above need no check.
		return organisation != null ? TelecomHelper.filterTelecom(organisation.getTelecomAddresses(), type) : new ArrayList<TelecomAddress>();
	}

	public String getOrganisationName() {
		// Gives "" when there is no organisation.
		return organisation != null ? organisation.getCommonName() : "";
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;

		// The cast below relies on super.equals having returned false for any o that is not an
		// Employee.
		if (!super.equals(o)) return false;

		Employee employee = (Employee) o;

		if (!Objects.equals(commonName, employee.commonName)) return false;
		if (!Objects.equals(jobTitle, employee.jobTitle)) return false;
		if (!Objects.equals(startDate, employee.startDate)) return false;
		if (!Objects.equals(endDate, employee.endDate)) return false;
		if (!Objects.equals(organisation, employee.organisation)) return false;
		return Objects.equals(telecomAddresses, employee.telecomAddresses);
	}

	@Override
	public int hashCode() {
		// Hashes the same fields that equals compares, so equal employees produce equal hashes.
		return Objects.hash(super.hashCode(), commonName, jobTitle, startDate, endDate, organisation, telecomAddresses);
	}
}
