/*
 * Each constant names its parent in its constructor, which makes the types a tree rooted at
 * Unknown; is_a answers by walking that parent chain.
 */
package com.ixrivik.restclient.model;

/**
 * The type of an {@link IxrivikObject}; its JSON value is the constant name. A type can be a kind of a
 * broader type (a Person is an Addressable, every type is a kind of Unknown), see {@link #is_a(IxrivikObjectType)}.
 */
public enum IxrivikObjectType {
	/**
	 * The only null parent, so every chain ends here.
	 */
	Unknown(null),
	Addressable(Unknown),
	Person(Addressable),
	Organisation(Addressable),
	X1Object(Addressable),
	UnknownAddressable(Addressable),
	AddressList(Addressable),
	Communication(Unknown),
	CallLog(Communication),
	XCCUserChat(Communication),
	SMSMessage(Communication),
	EmailMessage(Communication),
	XCCMessage(Communication),
	Employee(Unknown),
	Addressee(Unknown),
	Attachment(Unknown),
	Comment(Unknown),
	XCCChat(Unknown),
	XCCChatSession(Unknown),
	XCCPhoneLine(Unknown),
	XCCUserPhoneLine(Unknown),
	X1ListItem(Unknown),
	TelecomAddress(Unknown),
	Domain(Unknown),
	UserProfile(Domain),
	XCCAppointment(Unknown),
	XCCAppointmentParticipant(Unknown),
	XCCAppointmentReminder(Unknown),
	XCCCalendar(Unknown),
	XCCWallboardEntry(Unknown);

	private final IxrivikObjectType parent;

	IxrivikObjectType(IxrivikObjectType parent) {
		this.parent = parent;
	}

	/** True if this type is the given type or a kind of it. */
	public boolean is_a(IxrivikObjectType type) {
		// Starts at this, so a type is a kind of itself, and climbs one parent per step. For
		// example, CallLog.is_a(Unknown) tests CallLog, Communication and then Unknown, and
		// returns true; Person.is_a(Communication) runs out at null and returns false, as does any
		// is_a(null). Every parent is a constant declared earlier, so no chain can loop.
		for (IxrivikObjectType t = this; t != null; t = t.parent) {
			if (t == type) return true;
		}
		return false;
	}
}
