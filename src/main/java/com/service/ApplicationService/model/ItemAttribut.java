/*
 * One row of the ERP's variant attribute collection, holding a type and its description.
 */
package com.service.ApplicationService.model;

import lombok.Data;

@Data
public class ItemAttribut {

    private String type;

    private String description;
}
