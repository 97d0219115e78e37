/*
 * Immutable customer id and name that Jackson builds from JSON through the annotated constructor;
 * both fields are final and only read through getters.
 */
package com.valnevo.dtos;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A customer of the user's company where the worker may clock in.
 */
public class Customers {
    private final int companyCustomerId;
    private final String companyCustomerName;

    /**
     * Jackson calls this constructor, matching each JSON property to its parameter by name.
     */
    @JsonCreator
    public Customers(@JsonProperty("companyCustomerId") int companyCustomerId,
                     @JsonProperty("companyCustomerName") String companyCustomerName) {
        this.companyCustomerId = companyCustomerId;
        this.companyCustomerName = companyCustomerName;
    }

    public int getCompanyCustomerId() {
        return companyCustomerId;
    }

    public String getCompanyCustomerName() {
        return companyCustomerName;
    }
}
