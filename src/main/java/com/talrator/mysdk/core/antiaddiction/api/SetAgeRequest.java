/*
 * Immutable request that pairs a provider and that provider's player ID with an age. The age is a
 * plain int with no range check here, and toString prints all three fields.
 */
package com.talrator.mysdk.core.antiaddiction.api;

public class SetAgeRequest {
    private final String provider;
    private final String providerPlayerId;
    private final int age;

    public SetAgeRequest(String provider, String providerPlayerId, int age) {
        this.provider = provider;
        this.providerPlayerId = providerPlayerId;
        this.age = age;
    }

    public String getProvider() {
        return provider;
    }

    public String getProviderPlayerId() {
        return providerPlayerId;
    }

    public int getAge() {
        return age;
    }

    @Override
    public String toString() {
        return "SetAgeRequest{" +
                "provider='" + provider + '\'' +
                ", providerPlayerId='" + providerPlayerId + '\'' +
                ", age=" + age +
                '}';
    }
}
