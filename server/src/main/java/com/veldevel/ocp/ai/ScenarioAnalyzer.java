/*
 * Declares one analysis step that turns a PromptPayload into a stream of server-sent events with
 * String data.
 */
package com.veldevel.ocp.ai;

import com.veldevel.ocp.ai.model.analyze.PromptPayload;

import org.springframework.http.codec.ServerSentEvent;

import reactor.core.publisher.Flux;

public interface ScenarioAnalyzer {

    Flux<ServerSentEvent<String>> analyze(PromptPayload promptPayload);

}
