/*
 * Binds api.username and api.password at startup; neither has a default, so a missing property
 * stops the context from starting.
 */
package com.service.ApplicationService.config;

import lombok.Getter;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

/**
 * The ERP credentials, sent as HTTP Basic auth on every call to the ERP.
 */
@Configuration
@Getter
public class AuthConfiguration {

    @Value("${api.username}")
    private String username;

    @Value("${api.password}")
    private String password;
}
