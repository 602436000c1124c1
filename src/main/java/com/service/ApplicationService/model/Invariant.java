/*
 * Keeps the JsonProperty keys used on EcomItem and EcomItemInvariant, so a value has one name
 * whichever shape carries it. Without them, getters such as getItem_No would give Jackson other
 * names.
 */
package com.service.ApplicationService.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

/**
 * One stock and price row of an item or of one of its variants.
 */
@Data
public class Invariant {

    @JsonProperty("Item_No")
    private String Item_No;

    private String sku;

    private Integer stock;

    @JsonProperty("Last_modification_date_api")
    private String lastUpdateDate;

    @JsonProperty("VATRate")
    private Double VATRate;

    private Double unitPriceHT;

    private Double unitPriceTTC;

    private Integer maxAllowedQuantity;

    private String restriction;

    @JsonProperty("VATCode")
    private String VATCode;
}
