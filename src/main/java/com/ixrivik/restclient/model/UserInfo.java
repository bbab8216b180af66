/*
 * Pairs a user's Person with their presence information. The references are final, but
 * setPresenceStatus changes the status inside the held presence object. That change reaches every
 * holder of the object and changes what equals and hashCode see.
 */
package com.ixrivik.restclient.model;

import com.ixrivik.restclient.util.Objects;
import com.ixrivik.restclient.validation.Validateable;

import java.io.Serializable;

public class UserInfo implements Serializable, Validateable {

    /**
     * Key names for the two fields in the JSON form.
     */
    public class JsonKey {
        public static final String PERSON = "person";
        public static final String PRESENCE_INFO = "presenceInfo";
    }

    private final Person person;

    private final AddressablePresenceInfo presenceInfo;

    public UserInfo(Person person, AddressablePresenceInfo presenceInfo) {
        this.person = person;
        this.presenceInfo = presenceInfo;
    }

    public AddressablePresenceInfo getPresenceInfo() {
        return presenceInfo;
    }

    public Person getPerson() {
        return person;
    }

    /**
     * Writes through to the presence object; a null presenceInfo makes this throw
     * NullPointerException.
     */
    public void setPresenceStatus(PresenceStatus status) {
        this.presenceInfo.setStatus(status);
    }

    @Override
    public String toString() {
        return "UserInfo{" +
                "person=" + person +
                ", presenceInfo=" + presenceInfo +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserInfo userInfo = (UserInfo) o;
        return Objects.equals(person, userInfo.person) &&
                Objects.equals(presenceInfo, userInfo.presenceInfo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(person, presenceInfo);
    }

}
