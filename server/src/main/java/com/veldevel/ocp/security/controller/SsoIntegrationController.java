/*
 * Exposes the SSO integration admin API under /api/v2/sso-integration, and every handler forwards
 * its inputs to SsoIntegrationServiceDelegate, then wraps the result through ResponseBuilder.
 * Create, update, enable and delete need @Admin, while listing, reading and both login-test
 * endpoints need only @AdminViewer. The loginTest endpoint gives the delegate a config and the raw
 * servlet response. The testResult endpoint asks the delegate for a result by a testLoginId
 * string.
 */
package com.veldevel.ocp.security.controller;

import com.veldevel.ocp.core.common.annotation.AuditIgnore;
import com.veldevel.ocp.core.response.IterableResponse;
import com.veldevel.ocp.core.response.NoDataResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.core.security.authorization.Admin;
import com.veldevel.ocp.core.security.authorization.AdminViewer;
import com.veldevel.ocp.security.model.SetSsoEnabledRequest;
import com.veldevel.ocp.security.model.SsoIntegrationConfig;
import com.veldevel.ocp.security.model.SsoTestInfo;
import com.veldevel.ocp.security.model.SsoTestResult;
import com.veldevel.ocp.security.service.SsoIntegrationServiceDelegate;

import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v2/sso-integration")
@AuditIgnore
public class SsoIntegrationController {

    @Autowired
    private SsoIntegrationServiceDelegate ssoIntegrationServiceDelegate;

    @PostMapping
    @Admin
    public SuccessResponse<SsoIntegrationConfig> create(@RequestBody SsoIntegrationConfig config) {
        // The config is passed unchanged, so any validation or id assignment happens in the
        // delegate.
        return ResponseBuilder.single(ssoIntegrationServiceDelegate.create(config));
    }

    /**
     * The digits-only pattern means only numeric segments reach this handler, for example
     * /api/v2/sso-integration/12 but not /abc.
     */
    @PutMapping("/{id:[\\d]+}")
    @Admin
    public SuccessResponse<SsoIntegrationConfig> update(@PathVariable("id") Long id,
            @RequestBody SsoIntegrationConfig config) {
        return ResponseBuilder.single(ssoIntegrationServiceDelegate.update(id, config));
    }

    /**
     * Changes go through a dedicated SetSsoEnabledRequest body rather than a full config, and the
     * updated config is returned.
     */
    @PutMapping("/{id:[\\d]+}/enabled")
    @Admin
    public SuccessResponse<SsoIntegrationConfig> setEnabled(@PathVariable("id") Long id,
            @RequestBody SetSsoEnabledRequest enabledRequest) {
        return ResponseBuilder.single(ssoIntegrationServiceDelegate.setEnabled(id, enabledRequest));
    }

    @DeleteMapping("/{id:[\\d]+}")
    @Admin
    public NoDataResponse deleteSsoConfig(@PathVariable("id") Long id) {
        ssoIntegrationServiceDelegate.delete(id);
        // Deletion returns an empty success body instead of the removed config.
        return ResponseBuilder.noData();
    }

    @GetMapping("/")
    @AdminViewer
    public IterableResponse<SsoIntegrationConfig> listAll() {
        return ResponseBuilder.iterable(ssoIntegrationServiceDelegate.listAll());
    }

    /**
     * Because of the digit pattern, GET /testResult cannot be captured as an id here and routes to
     * getTestSsoResult instead.
     */
    @GetMapping("/{id:[\\d]+}")
    @AdminViewer
    public SuccessResponse<SsoIntegrationConfig> getOne(@PathVariable("id") Long id) {
        return ResponseBuilder.single(ssoIntegrationServiceDelegate.findOne(id));
    }

    @PostMapping("/loginTest")
    @AdminViewer
    public SuccessResponse<SsoTestInfo> testSso(@RequestBody SsoIntegrationConfig config, HttpServletResponse response) {
        return ResponseBuilder.single(ssoIntegrationServiceDelegate.storeTestSsoConfig(config, response));
    }

    @GetMapping("/testResult")
    @AdminViewer
    public SuccessResponse<SsoTestResult> getTestSsoResult(@RequestParam("testLoginId") String testLoginId) {
        return ResponseBuilder.single(ssoIntegrationServiceDelegate.getTestSsoInfo(testLoginId));
    }

}
