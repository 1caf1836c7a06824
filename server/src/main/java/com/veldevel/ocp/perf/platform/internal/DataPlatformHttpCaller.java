/*
 * Calls a data platform service over HTTP and parses its JSON envelope, whose Success, Data and
 * Message fields the public methods inspect. The constructor builds a RestTemplate with optional
 * basic authentication, JSON Content-Type and Accept headers, connect and read timeouts, and an
 * interceptor that forwards the current trace id. Each public method goes through the private get
 * or post, which wrap any transport or conversion error in a RuntimeException. Each then checks
 * the Success flag, throwing BadRequestException with the URI when the flag is not true, and
 * finally converts Data into a typed object or list. setRestTemplate replaces the template built
 * by the constructor for all later calls.
 */
package com.veldevel.ocp.perf.platform.internal;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.trace.TraceUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.exception.BadRequestException;
import com.veldevel.ocp.core.i18n.ErrorCodes;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

@Slf4j
public class DataPlatformHttpCaller {
    final static int SUCCESS_CODE = 200;
    /**
     * The POST methods compare this value with the text of the Success field, ignoring case, so
     * "TRUE" also counts as success.
     */
    final static String SUCCESS_FLAG = "true";
    final static String SUCCESS_FIELD = "Success";
    final static String DATA_FIELD = "Data";
    final static String MESSAGE_FIELD = "Message";
    private RestTemplate restTemplate;

    private final static String HEADER_TRACE_ID = "x-trace-id";

    public DataPlatformHttpCaller(String username, String password, int connectTimeoutMs, int readTimeoutMs) {
        RestTemplateBuilder builder;
        // Basic authentication is added only when both values are non-empty. If either is missing,
        // requests carry no Authorization header.
        if (StringUtils.isNotEmpty(username) && StringUtils.isNotEmpty(password)) {
            builder = new RestTemplateBuilder().basicAuthentication(username, password);
        } else {
            builder = new RestTemplateBuilder();
        }
        RestTemplate restTemplate = builder
                .defaultHeader(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE)
                .defaultHeader(HttpHeaders.ACCEPT, MediaType.APPLICATION_JSON_VALUE)
                .requestFactory(
                        () -> {
                            // Both timeouts are in milliseconds. For
                            // SimpleClientHttpRequestFactory, a value of 0 means no timeout.
                            SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
                            requestFactory.setConnectTimeout(connectTimeoutMs);
                            requestFactory.setReadTimeout(readTimeoutMs);
                            return requestFactory;
                        }
                )
                .interceptors(Collections.singletonList(
                        (request, body, execution) -> {
                            // The interceptor runs for every request. The header is set only for a
                            // non-blank trace id, and set replaces any value already present.
                            if (StringUtils.isNotBlank(TraceUtils.getTraceId())) {
                                request.getHeaders().set(HEADER_TRACE_ID, TraceUtils.getTraceId());
                            }
                            return execution.execute(request, body);
                        }
                ))
                .build();
        // This replaces the converter at index 1, which is the String converter in RestTemplate's
        // default list, so String bodies are written and read as UTF-8.
        restTemplate.getMessageConverters().set(1, new StringHttpMessageConverter(StandardCharsets.UTF_8));
        this.restTemplate = restTemplate;
    }

    public void setRestTemplate(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    /**
     * A null response, a missing Success field or any value other than "true" in any case becomes
     * a failure. For example, {"Success":"false"} makes retFlag "false" and throws.
     */
    public <T> Optional<T> postForObject(URI uri, Object body, Class<T> clazz) {
        JsonNode resp = post(uri, body);
        String retFlag = Optional.ofNullable(resp)
                .map(jsonNode -> jsonNode.get(SUCCESS_FIELD))
                .map(jsonNode -> JsonUtils.<String>readValue(jsonNode, String.class))
                .orElse("false");
        if (!retFlag.equalsIgnoreCase(SUCCESS_FLAG)) {
            throw new BadRequestException(ErrorCodes.OAS_CLOUD_REQUEST_FAILED, uri.toString());
        }
        // resp cannot be null here, because a null response would have made retFlag "false" and
        // thrown above.
        JsonNode dataNode = resp.get(DATA_FIELD);
        // Treats a missing Data field, an empty object or array, and an empty string as no data.
        // For "Data":"", size is 0 and asText is "", so the result is empty. For "Data":0, asText
        // is "0", so the value is parsed.
        if (dataNode == null || (dataNode.size() == 0 && dataNode.asText().isEmpty())) {
            return Optional.empty();
        }
        return Optional.of(dataNode)
                .map(jsonNode -> JsonUtils.readValue(jsonNode, clazz));
    }

    /**
     * The success check is the same as in postForObject. On failure it also logs the Message
     * field, or null when the response body itself was null.
     */
    public <T> Optional<List<T>> postForList(URI uri, Object body, Class<T> clazz) {
        JsonNode resp = post(uri, body);
        String retFlag = Optional.ofNullable(resp)
                .map(jsonNode -> jsonNode.get(SUCCESS_FIELD))
                .map(jsonNode -> JsonUtils.<String>readValue(jsonNode, String.class))
                .orElse("false");
        if (!retFlag.equalsIgnoreCase(SUCCESS_FLAG)) {
            log.warn("Fail to post for list, error message is: {}, url is: {}",
                    resp == null ? null : resp.get(MESSAGE_FIELD), uri.toString());
            throw new BadRequestException(ErrorCodes.OAS_CLOUD_REQUEST_FAILED, uri.toString());
        }
        JsonNode dataNode = resp.get(DATA_FIELD);
        if (dataNode == null || (dataNode.size() == 0 && dataNode.asText().isEmpty())) {
            // No data gives a present Optional holding a new empty ArrayList, not Optional.empty.
            return Optional.of(new ArrayList<>());
        }
        // Data that is present but not a JSON array, such as an object, is rejected rather than
        // wrapped.
        if (!dataNode.isArray()) {
            log.warn("Fail to get for list, result should be array, url is: {}", uri.toString());
            throw new BadRequestException(ErrorCodes.OAS_CLOUD_REQUEST_FAILED, uri.toString());
        }
        return Optional.of(dataNode)
                .map(jsonNode -> JsonUtils.readValueList(jsonNode, clazz));
    }

    /**
     * Only the Success flag is checked here, and any Data in the response is ignored.
     */
    public void postForObject(URI uri, Object body) {
        JsonNode resp = post(uri, body);
        String retFlag = Optional.ofNullable(resp)
                .map(jsonNode -> jsonNode.get(SUCCESS_FIELD))
                .map(jsonNode -> JsonUtils.<String>readValue(jsonNode, String.class))
                .orElse("false");
        if (!retFlag.equalsIgnoreCase(SUCCESS_FLAG)) {
            throw new BadRequestException(ErrorCodes.OAS_CLOUD_REQUEST_FAILED, uri.toString());
        }
    }

    /**
     * get never returns null, so response is safe to dereference. A missing Success field throws
     * before the flag is read.
     */
    public <T> Optional<T> getForObject(URI uri, Class<T> clazz) {
        JsonNode response = get(uri);
        if (response.get(SUCCESS_FIELD) == null) {
            throw new BadRequestException(ErrorCodes.OAS_CLOUD_REQUEST_FAILED, uri.toString());
        }
        // asBoolean accepts a boolean true, the text "true" or a non-zero number. Anything else,
        // such as "yes", counts as failure.
        if (!response.get(SUCCESS_FIELD).asBoolean()) {
            log.warn("Fail to get for object, error message is: {}, url is: {}", response.get(MESSAGE_FIELD),
                    uri.toString());
            throw new BadRequestException(ErrorCodes.OAS_CLOUD_REQUEST_FAILED, uri.toString());
        }
        JsonNode dataNode = response.get(DATA_FIELD);
        // Uses the same "no data" rule as postForObject, returning Optional.empty for a missing,
        // empty or empty-string Data field.
        if (dataNode == null || (dataNode.size() == 0 && dataNode.asText().isEmpty())) {
            return Optional.empty();
        }
        return Optional.of(dataNode)
                .map(jsonNode -> JsonUtils.readValue(jsonNode, clazz));
    }

    public <T> Optional<List<T>> getForList(URI uri, Class<T> clazz) {
        JsonNode response = get(uri);
        if (response.get(SUCCESS_FIELD) == null) {
            throw new BadRequestException(ErrorCodes.OAS_CLOUD_REQUEST_FAILED, uri.toString());
        }
        if (!response.get(SUCCESS_FIELD).asBoolean()) {
            log.warn("Fail to get for list, error message is: {}, url is: {}", response.get(MESSAGE_FIELD),
                    uri.toString());
            throw new BadRequestException(ErrorCodes.OAS_CLOUD_REQUEST_FAILED, uri.toString());
        }
        // Only a missing Data field gives an empty list here. An empty string or an empty object
        // reaches the array check below and throws.
        if (response.get(DATA_FIELD) == null) {
            return Optional.of(new ArrayList<>());
        }
        JsonNode data = response.get(DATA_FIELD);
        if (!data.isArray()) {
            log.warn("Fail to get for list, result should be array, url is: {}", uri.toString());
            throw new BadRequestException(ErrorCodes.OAS_CLOUD_REQUEST_FAILED, uri.toString());
        }
        return Optional.of(data)
                .map(jsonNode -> JsonUtils.readValueList(jsonNode, clazz));
    }

    /**
     * requireNonNull turns a null body into a NullPointerException, which the catch below wraps in
     * a RuntimeException, so callers never see a null.
     */
    private JsonNode get(URI uri) {
        log.debug("Get entity from DataPlatform, {}", uri.toString());
        try {
            return Objects.requireNonNull(restTemplate.getForEntity(uri, JsonNode.class).getBody());
        } catch (Exception e) {
            log.error("Get for entity to DataPlatform Failed, url is {}", uri.toString());
            throw new RuntimeException(e);
        }
    }

    /**
     * Unlike get, a null body is returned as is. The public POST methods then treat it as a failed
     * call.
     */
    private JsonNode post(URI uri, Object body) {
        log.debug("Post entity to DataPlatform, {}", uri.toString());
        try {
            ResponseEntity<JsonNode> forEntity = restTemplate.postForEntity(uri, body, JsonNode.class);
            return forEntity.getBody();
        } catch (Exception e) {
            log.error("Post for entity to DataPlatform Failed, url is {}", uri.toString());
            throw new RuntimeException(e);
        }
    }

}
