/*
 * A variant row from the ERP, with the same key names as EcomItem so its JSON matches.
 * listItemAttributes isn't part of the row; it maps an attribute type to its descriptions in ERP
 * order.
 */
package com.service.ApplicationService.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.util.List;
import java.util.Map;

@Data
public class EcomItemInvariant {

    @JsonProperty("Item_No")
    private String Item_No;

    private String code;

    private String sku;

    private Double unitPriceHT;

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

    @JsonProperty("Last_modification_date_api")
    private String lastUpdateDate;

    private Map<String, List<String>> listItemAttributes;
}
