/*
 * An item as JSON in both directions: each JsonProperty name holds for reading and writing, so
 * clients see the ERP's keys. picture and variants come from separate ERP calls.
 */
package com.service.ApplicationService.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.util.List;

@Data
public class EcomItem {

    @JsonProperty("itemNo")
    private String no;

    private String referenceItem;

    @JsonProperty("Last_DateTime_Modified")
    private String lastDateTimeModified;

    @JsonProperty("Last_modification_date_api")
    private String lastUpdateDate;

    private Boolean perishableProduct;

    private Double unitPriceHT;

    /**
     * Lombok's getVATRate would give Jackson the name vatrate; the annotation keeps VATRate.
     */
    @JsonProperty("VATRate")
    private Double VATRate;

    private Double unitPriceTTC;

    private Double percentAlcoholLabel;

    private Integer stock;

    private String yearCode;

    private Integer maxAllowedQuantity;

    private String restriction;

    @JsonProperty("VATCode")
    private String VATCode;

    private Picture picture;

    private List<EcomItemInvariant> variants;

    /**
     * Adds the is-form beside Lombok's getPerishableProduct and returns null when the ERP sent no
     * flag.
     */
    public Boolean isPerishableProduct() {
        return perishableProduct;
    }
}
