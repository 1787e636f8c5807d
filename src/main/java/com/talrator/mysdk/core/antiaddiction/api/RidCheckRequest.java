/*
 * Immutable pair of a name and a RIN for an ID check. The offline service reads only the RIN,
 * which it parses for a birthday.
 */
package com.talrator.mysdk.core.antiaddiction.api;

public class RidCheckRequest {
    private final String name;
    private final String rin;

    public RidCheckRequest(String name, String rin) {
        this.name = name;
        this.rin = rin;
    }

    public String getName() {
        return name;
    }

    public String getRin() {
        return rin;
    }

    @Override
    public String toString() {
        return "RidCheckRequest{" +
                "name='" + name + '\'' +
                ", rin='" + rin + '\'' +
                '}';
    }
}
