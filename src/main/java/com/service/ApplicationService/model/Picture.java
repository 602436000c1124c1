/*
 * Read from the ERP's picture description; only url is rewritten afterwards, by
 * ArticleComponent.getPicture.
 */
package com.service.ApplicationService.model;

import lombok.Data;

/**
 * An item's picture as the ERP describes it, with the url at which this service serves its bytes.
 */
@Data
public class Picture {

    private String id;

    private String contentType;

    private String url;
}
