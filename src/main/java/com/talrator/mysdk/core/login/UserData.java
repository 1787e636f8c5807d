package com.talrator.mysdk.core.login;

/**
 * Age of the player (-1 when unknown) and the player id of the anti-addiction (government)
 * session the age came from.
 */
public class UserData {

    private final int age;
    private final String talraTorGovSesPlayerID;

    /**
     * The session player id is empty, never null, so identified players can be compared by it.
     */
    public UserData(int age) {
        this(age, "");
    }

    public UserData(int age, String talraTorGovSesPlayerID) {
        this.age = age;
        this.talraTorGovSesPlayerID = talraTorGovSesPlayerID;
    }

    public int getAge() {
        return age;
    }

    public String getTalraTorGovSesPlayerID() {
        return talraTorGovSesPlayerID;
    }

    @Override
    public String toString() {
        return "UserData{" +
                "age=" + age +
                ", talraTorGovSesPlayerID='" + talraTorGovSesPlayerID + '\'' +
                '}';
    }
}
