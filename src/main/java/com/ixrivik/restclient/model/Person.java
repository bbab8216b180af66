/*
 * Models a person as an Addressable of type PERSON that Gson maps to and from JSON. It holds name
 * parts, a title, gender, language, a communication count, and lists of employments, telecom
 * addresses and delivery addresses. Scalar fields start at empty strings or fixed enum defaults
 * rather than null. The list getters return the live field lists, which the add and new methods
 * append to, and the email helpers merge the person's own email entries with those found under
 * each employment.
 */
package com.ixrivik.restclient.model;

import com.google.gson.annotations.SerializedName;
import com.ixrivik.android.enums.AddressableType;
import com.ixrivik.restclient.interfaces.ITelecomAddressable;
import com.ixrivik.restclient.util.AddressTypeFilter;
import com.ixrivik.restclient.util.Objects;
import com.ixrivik.restclient.util.TelecomHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

public class Person extends Addressable implements ITelecomAddressable {

	/**
	 * All string fields start from this value, so a new person reads empty strings rather than
	 * null until a setter or JSON fills them.
	 */
	public static final String DEFAULT_STRING = "";
	
	public static final PersonTitle DEFAULT_TITLE = PersonTitle.BS;
	
	public static final Gender DEFAULT_GENDER = Gender.Unknown;
	public static final Language  DEFAULT_LANGUAGE = Language.Unknown;
	
	
	private PersonTitle title = DEFAULT_TITLE;
	
	private String initials = DEFAULT_STRING;
	private String givenName = DEFAULT_STRING;
	private String namePrefix = DEFAULT_STRING;
	private String familyName = DEFAULT_STRING;
	private String nameSuffix = DEFAULT_STRING;
	/**
	 * Without this annotation Gson would use the field name; here the JSON key is
	 * "additionalNames", which is plural unlike the field.
	 */
	@SerializedName(JsonKey.ADDITIONAL_NAME)
	private String additionalName = DEFAULT_STRING;
	private String dateOfBirth = DEFAULT_STRING;
	
	private Gender gender = DEFAULT_GENDER;
	private Language communicationLanguage = DEFAULT_LANGUAGE;
	/**
	 * Maps the field to the JSON key "nrCommunications"; the count is held as a string, not a
	 * number.
	 */
	@SerializedName(JsonKey.NR_COMMUNICATIONS)
	private String nrOfCommunicationsWithMe = DEFAULT_STRING;

	/**
	 * Each list starts empty, so the add methods and email helpers can append and iterate on a new
	 * person without null checks.
	 */
	private List<Employee> employments = new ArrayList<Employee>();
	private List<TelecomAddress> telecomAddresses = new ArrayList<TelecomAddress>();
	private List<DeliveryAddress> addresses = new ArrayList<DeliveryAddress>();
	

	/**
	 * Only ADDITIONAL_NAME and NR_COMMUNICATIONS are used by annotations in this class; every
	 * other field serializes under its own name, which the matching constant here equals.
	 */
	public class JsonKey {
		
		public static final String TITLE = "title";

		public static final String INITIALS = "initials";
		
		public static final String GIVEN_NAME = "givenName";
		
		public static final String ADDITIONAL_NAME = "additionalNames";

		public static final String FAMILY_NAME = "familyName";
		
		public static final String NAME_PREFIX = "namePrefix";
		public static final String NAME_SUFFIX = "nameSuffix";
		
		public static final String DATE_OF_BIRTH = "dateOfBirth";

		public static final String EMPLOYMENTS = "employments";
		
		public static final String ADDRESSES = "addresses";

		public static final String TELECOM_ADDRESSES = "telecomAddresses";
		
		public static final String GENDER = "gender";
		public static final String LANGUAGE = "communicationLanguage";

		public static final String NR_COMMUNICATIONS = "nrCommunications";
		
	}

	
	/**
	 * Each constant carries a display label given at construction and read through label(), while
	 * toString gives localized text and fromString parses the constant name.
	 */
	public enum PersonTitle implements LocalizableEnum {
		
		BS("BS"), 
		BSc("BSc"), 
		Dipl_Ing("Dipl. Ing."), 
		dr("dr."), 
		dr_ing("dr. ing."), 
		dr_ir("dr. ir."), 
		drs("drs."), 
		drs_ing("drs. ing."), 
		ing("ing."), 
		ir("ir."), 
		ir_ing("ir. ing."), 
		LL_M("LL.M"), 
		LL_M_MA("LL.M,MA"), 
		MA("MA"), 
		MA_BS("MA,BS"), 
		MA_BSc("MA,BSc"), 
		mr("mr."), 
		mr_drs("mr. drs."), 
		MS("MS"), 
		MSc("MSc"), 
		MSc_BSc("MSc,BSc"), 
		PhD("PhD"), 
		PhD_MS("PhD,MS"), 
		PhD_MSc("PhD,MSc"), 
		MS_BS("MS,BS"), 
		Prof("Prof."), 
		Prof_MS("Prof. , MS"), 
		Prof_MSc("Prof. , MSc"), 
		Prof_PhD("Prof. , PhD"), 
		Prof_PhD_MS("Prof. , PhD, MS"), 
		Prof_PhD_MSc("Prof. , PhD, MSc"), 
		Prof_dr("Prof. dr."), 
		Prof_dr_ir("Prof. dr. ir."), 
		Prof_ir("Prof. ir.");

		private String label;

		@Override
		public String toString()
		{
			try
			{
				// The bundle key is the constant name, not the label, so Dipl_Ing is looked up as
				// "Dipl_Ing" rather than "Dipl. Ing.".
				ResourceBundle res = ResourceBundle.getBundle(this.getResourceName());
				if (res == null)
					res = ResourceBundle.getBundle(this.getResourceName(), Locale.UK);
				return res.getString(this.name());
			}
			catch (Exception e)
			{
				// silently return the result of this.name() as last option
			}
	
			// Reached whenever the lookup throws, for example on a missing bundle or key, so the
			// caller still gets a text such as "Prof_dr".
			return this.name();
		}
		
		/**
		 * Filled in the static block and not in the constructor, because enum constants are built
		 * before static fields are initialized and the map would still be null there.
		 */
		private static final Map<String, PersonTitle> titles = new HashMap<String, Person.PersonTitle>();
		static {
			for (PersonTitle t : values()) {
				titles.put(t.name(), t);
			}
		}

		private PersonTitle(String label) {
			this.label = label;
		}

		public String label() {
			return label;
		}
		
		/**
		 *  This method parses the title from its constant name
		 */
		public static PersonTitle fromString(String val) {
			// Lookup is by exact constant name: "Prof_dr" returns Prof_dr, while the label "Prof.
			// dr.", any unknown text or null returns null.
			if (val == null)
				return null;
			return titles.get(val);
		}

		@Override
		public String getResourceName()
		{
			return "PersonTitle";
		}
	}

	
	public Person(String commonName) {
		this(DEFAULT_OID, commonName);
	}
	
	/**
	 * Fixes the addressable type to PERSON; the one-argument constructor passes DEFAULT_OID as the
	 * id.
	 */
	public Person(String oId, String commonName) {
		super(oId, AddressableType.PERSON, commonName);
	}
	
	
	public enum Gender implements LocalizableEnum {

		Male, 
		Female, 
		Unknown;

		@Override
		public String toString()
		{
			try
			{
				// A missing bundle is also caught here, so toString never throws.
				ResourceBundle res = ResourceBundle.getBundle(this.getResourceName());
				if (res == null)
					res = ResourceBundle.getBundle(this.getResourceName(), Locale.UK);
				return res.getString(this.name());
			}
			catch (Exception e)
			{
				// silently return the result of this.name() as last option
				return this.name();
			}
		}

		/**
		 * This method parses the gender from its constant name
		 */
		public static Gender fromString(String val) {
			// Matches the exact constant name, so "Female" gives Female but "female" gives null;
			// unmatched input gives null, not Unknown.
			if (val == null)
				return null;
			for (Gender l : values()) {
				if (val.contentEquals(l.name()))
					return l;
			}
			return null;
		}
		
		@Override
		public String getResourceName()
		{
			return "Gender";
		}
	}
	

	
	public PersonTitle getTitle() {
		return title;
	}

	public void setTitle(PersonTitle title) {
		this.title = title;
	}

	public String getInitials() {
		return initials;
	}

	public void setInitials(String initials) {
		this.initials = initials;
	}

	public String getGivenName() {
		return givenName;
	}

	public void setGivenName(String givenName) {
		this.givenName = givenName;
	}

	public String getNamePrefix() {
		return namePrefix;
	}

	public void setNamePrefix(String namePrefix) {
		this.namePrefix = namePrefix;
	}

	public String getFamilyName() {
		return familyName;
	}

	public void setFamilyName(String familyName) {
		this.familyName = familyName;
	}

	public String getNameSuffix() {
		return nameSuffix;
	}

	public void setNameSuffix(String nameSuffix) {
		this.nameSuffix = nameSuffix;
	}

	public String getAdditionalName() {
		return additionalName;
	}

	public void setAdditionalName(String additionalName) {
		this.additionalName = additionalName;
	}

	public String getDateOfBirth() {
		return dateOfBirth;
	}

	public void setDateOfBirth(String dob) {
		this.dateOfBirth = dob;
	}

	
	public Gender getGender() {
		return gender;
	}

	public void setGender(Gender gender) {
		this.gender = gender;
	}

	public Language getCommunicationLanguage() {
		return communicationLanguage;
	}

	public void setCommunicationLanguage(Language communicationLanguage) {
		this.communicationLanguage = communicationLanguage;
	}
	
 	public String getNrOfCommunicationsWithMe()
	{
		return nrOfCommunicationsWithMe;
	}

	public void setNrOfCommunicationsWithMe(String nr)
	{
		this.nrOfCommunicationsWithMe = nr;
	}

	/**
	 * Returns the live list, so a caller's changes alter this person; addEmployment and
	 * newEmployment append to whichever list was last set.
	 */
	public List<Employee> getEmployments() {
		return employments;
	}

	public void setEmployments(List<Employee> employments) {
		this.employments = employments;
	}

	public void addEmployment(Employee employee) {
		getEmployments().add(employee);
	}

	/**
	 * Creates the employment for the given organisation, appends it, and returns it so the caller
	 * can fill in its details.
	 */
	public Employee newEmployment(Organisation forOrg) {
		Employee employment = new Employee(forOrg);
		addEmployment(employment);
		return employment;
	}

	
	@Override
	public List<TelecomAddress> getTelecomAddresses() {
		return telecomAddresses;
	}

	@Override
	public void setTelecomAddresses(List<TelecomAddress> telecomAddresses) {
		this.telecomAddresses = telecomAddresses;
	}

	@Override
	public void addTelecomAddress(TelecomAddress telecomAddress) {
		getTelecomAddresses().add(telecomAddress);
	}

	
	public List<DeliveryAddress> getAddresses() {
		return addresses;
	}

	public void setAddresses(List<DeliveryAddress> addresses) {
		this.addresses = addresses;
	}

	public void addAddress(DeliveryAddress delistryAddress) {
		getAddresses().add(delistryAddress);
	}

	
	/**
	 * Filters only this person's own telecom list for phone entries; numbers held under
	 * employments are not included.
	 */
	public List<TelecomAddress> getPrivatePhoneNumbers() 
	{
		return TelecomHelper.filterTelecom(getTelecomAddresses(), AddressTypeFilter.phone);
	}

	public List<TelecomAddress> getPrivateEmailAddresses() 
	{
		return TelecomHelper.filterTelecom(getTelecomAddresses(), AddressTypeFilter.email);
	}

	
	/**
	 *  
	 * @return returns all email address which the person employment records
	 */
	public List<TelecomAddress> getEmployeeEmailAddresses()
	{
		// Walks the employments in order, keeps only their email entries, and skips any employment
		// whose telecom list is null.
		List<TelecomAddress> addresses = new ArrayList<TelecomAddress>();
		for (Employee employee : getEmployments())
		{
			if (employee.getTelecomAddresses() != null)
			{
				addresses.addAll(TelecomHelper.filterTelecom(employee.getTelecomAddresses(), AddressTypeFilter.email));
			}
		}
		
		return addresses;
	}

	/**
	 * Get all email addresses related to this person
	 */
	public List<TelecomAddress> getPersonEmailAddresses()
	{
		// Own email entries come first, then those from employments in employment order; an
		// address present in both places appears twice.
		List<TelecomAddress> addresses = new ArrayList<TelecomAddress>();
		addresses.addAll(getPrivateEmailAddresses());
		addresses.addAll(getEmployeeEmailAddresses());
		
		return addresses;
	}

	
	/**
	 * The first stored delivery address counts as the main one; an empty list gives null.
	 */
	public DeliveryAddress getDeliveryAddress() {
		List<DeliveryAddress> list = getAddresses();
		return (list.isEmpty()) 
				? null 
				: list.get(0);
	}

	
	/**
	 * Does not assemble a name from givenName, familyName or the other parts; it returns the
	 * superclass's common name.
	 */
	public String getFullName() {
		return getCommonName();
	}

	
	@Override
	public boolean equals(Object object) {
		if (this == object) return true;
		// The cast below depends on the superclass check having returned true for object; the
		// three enum fields compare by identity, the rest through Objects.equals.
		if (!super.equals(object)) return false;
		Person person = (Person) object;
		return title == person.title &&
				Objects.equals(initials, person.initials) &&
				Objects.equals(givenName, person.givenName) &&
				Objects.equals(namePrefix, person.namePrefix) &&
				Objects.equals(familyName, person.familyName) &&
				Objects.equals(nameSuffix, person.nameSuffix) &&
				Objects.equals(additionalName, person.additionalName) &&
				Objects.equals(dateOfBirth, person.dateOfBirth) &&
				gender == person.gender &&
				communicationLanguage == person.communicationLanguage &&
				Objects.equals(nrOfCommunicationsWithMe, person.nrOfCommunicationsWithMe) &&
				Objects.equals(employments, person.employments) &&
				Objects.equals(telecomAddresses, person.telecomAddresses) &&
				Objects.equals(addresses, person.addresses);
	}

	@Override
	public int hashCode() {
		// Combines the superclass hash with the same fields that equals compares, so equal persons
		// yield equal hashes.
		return Objects.hash(super.hashCode(), title, initials, givenName, namePrefix, familyName, nameSuffix, additionalName, dateOfBirth, gender, communicationLanguage, nrOfCommunicationsWithMe, employments, telecomAddresses, addresses);
	}
}
