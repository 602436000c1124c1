/*
 * Serialized as the PATCH body, so the ERP receives the key Ecom_Link and never ecomLink.
 */
package com.service.ApplicationService.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

/**
 * The item's e-shop link, written to the ERP by updateLinkArticle.
 */
@Data
public class PatchArticle {

    @JsonProperty("Ecom_Link")
    private String ecomLink;
}
