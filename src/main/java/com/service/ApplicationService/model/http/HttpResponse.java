/*
 * Built by updateLinkArticle for success and error statuses alike, then written out as JSON.
 */
package com.service.ApplicationService.model.http;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The ERP's status code and the body it answered.
 */
@Data
@AllArgsConstructor
public class HttpResponse {

    private int status;

    private String body;
}
