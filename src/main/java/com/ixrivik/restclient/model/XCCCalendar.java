/*
 * Calendar entity of type XCCCalendar that can point to the entity owning it; that owner is null
 * until setIsCalendarOf runs.
 */
package com.ixrivik.restclient.model;

public class XCCCalendar extends Entity {

    private Entity isCalendarOf;

	public XCCCalendar(String oid, String commonName) {
		super(oid, IxrivikObjectType.XCCCalendar, commonName);
	}

	public Entity getIsCalendarOf() {
		return isCalendarOf;
	}

	public void setIsCalendarOf(Entity isCalendarOf) {
		this.isCalendarOf = isCalendarOf;
	}
}
